package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.logging.log4j.Logger;

/**
 * Custom socket factory used to setup LDAPS connections. 
 * 
 * <p>
 * 		The <code>TortenexLdapSSLSocketFactory</code> enables us to
 * 		reuse the configuration and still satisfy the contract of JNDI
 * 		that expects an empty constructor. Furthermore, the factory
 * 		is based on a <code>javax.net.ssl.SSLSocketFactory</code>, which 
 * 		removes the need for implementing it ourselves.
 * </p>
 * 
 */
public final class TortenexLdapSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Only traces and debug output of the configured protocols and cipher suites are logged here.
	 */
	private static final Logger s_log = LogManager.getLogger(TortenexLdapSSLSocketFactory.class.getName());

	/**
	 * This socket factory is not thread-safe, thus we use thread-local storage 
	 * to maintain the thread securely, circumventing the thread-safety issue. 
	 */
	private static final ThreadLocal<LdapConfig> t_ldapConfig = new ThreadLocal<LdapConfig>();
	
	/**
	 * The default SSL socket factory used to create all sockets.
	 */
	private final SSLSocketFactory m_defaultSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
	
	/**
	 * Array of the enabled protocols, used for all sockets created from this factory, in decreasing 
	 * priority order. 
	 */
	private final String[] m_enabledProtocols;
	
	/**
	 * Array of the enabled cipher suites, used for all sockets created from 
	 * this factory. A cipher suite name consists of four parts:
	 * <p><ol>
	 * 	<li>the Secure Socket Layer (SSL) or Transport Layer Security (TLS) protocol (<code>SSL</code> or <code>TLS</code>).
	 * 	<li>the type of authentication (<code>RSA</code>, <code>DH</code>, <code>DSS</code> or <code>KRB5</code>). 
	 * 	<li>the cipher-encryption method (<code>NULL</code>, <code>RC4</code>, <code>3DES_EDE_CBC</code>, <code>3DES_EDE</code>, 
	 * 		<code>RC2_CBC_40</code>, <code>IDEA_CBC</code>, <code>DES_CBC</code>, <code>DES_CBC_40</code>, <code>DES_EDE3_CBC</code> etc).
	 * 	<li>MD5 or SHA used for the Message Authentication Code and Digital Signature Algorithm (DSA) algorithm. 
	 * </ol>
	 */
	private final String[] m_enabledCipherSuites;

	/**
	 * Constructor.
	 * 
	 * <p>There must be an existing <code>LdapConfig</code> associated with
	 * this thread. Thus, before using this factory, all ThreadLocal variables
	 * must be initialized. See {@link #setLdapConfig(LdapConfig)} for more
	 * information.
	 * 
	 * @throws IllegalStateException If the there is no associated 
	 * 		<code>LdapConfig</code> for this thread.
	 */
	private TortenexLdapSSLSocketFactory() {
		// JNDI creates the factory through the no-argument getDefault(), so the config can only
		// arrive through the thread-local. setLdapConfig must run on the same thread before the
		// connection is opened.
		LdapConfig ldapConfig = t_ldapConfig.get();
		if (ldapConfig == null) {
			throw new IllegalStateException("No LdapConfig set for this thread");
		}
		// Protocols and suites are copied at construction. Later changes to the config do not
		// reach sockets from this factory.
		m_enabledProtocols = getEnabledProtocols(ldapConfig);
		m_enabledCipherSuites = getEnabledCipherSuites(ldapConfig);
	}
	
	@Override
	public String[] getDefaultCipherSuites() {
		// Reports the default factory's suites, not the configured subset applied in configure.
		return m_defaultSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return m_defaultSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// Every createSocket variant goes through configure, so each socket gets the configured
		// protocols and suites.
		return configure((SSLSocket) m_defaultSocketFactory.createSocket());
	}

	@Override
	public Socket createSocket(
		InetAddress address, 
		int port, 
		InetAddress localAddress, 
		int localPort) throws IOException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(address, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(Socket s, InputStream consumed, boolean autoClose) throws IOException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(s, consumed, autoClose));
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return configure((SSLSocket) m_defaultSocketFactory.createSocket(host, port));
	}

	/**
	 * Sets the current <code>LdapConfig</code> associated with the 
	 * current running thread. 
	 * 
	 * <p>Note! that the socket factory is not thread-safe, thus sharing
	 * the same factory instance is dangerous (unless thread-safe access).
	 * To circumvent this shortcoming of the socket factory, we use a 
	 * {@link ThreadLocal} for the attributes. Remember to {@link #removeLdapConfig()}
	 * after using the factory.
	 * 
	 * @param ldapConfig The <code>LdapConfig</code> to associate the current
	 * thread with.
	 */
	public static void setLdapConfig(LdapConfig ldapConfig) {
		// The value stays on this thread until removeLdapConfig. On pooled threads, pair the two
		// calls in try/finally so later work does not pick up this config.
		t_ldapConfig.set(ldapConfig);
	}
	
	/**
	 * Removes any 	result from {@link #setLdapConfig(LdapConfig)} associated with
	 * the current running thread from the thread-local storage.
	 */
	public static void removeLdapConfig() {
		t_ldapConfig.remove();
	}
	
	/**
	 * Returns the factory.
	 *
	 * @return the factory.
	 */
	public static synchronized TortenexLdapSSLSocketFactory getDefault() {
		// Each call builds a new factory, so it reads the calling thread's current config. Nothing
		// is cached between calls.
		return new TortenexLdapSSLSocketFactory();
	}

	/**
	 * Configure the given <code>SSLSocket</code> with enabled protocols
	 * and cipher suites.
	 * 
	 * <p>Only the protocols and cipher suites specified by the effective
	 * LDAP config are enabled.
	 *  
	 * @param socket The <code>SSLSocket</code> to configure.
	 * 
	 * @return The given <code>socket</code>.
	 */
	private SSLSocket configure(SSLSocket socket) { 

		// Null means nothing was configured, and the socket keeps the JVM default protocols.
		if (m_enabledProtocols != null) {
			s_log.trace("Setting enabled protocols");
			socket.setEnabledProtocols(m_enabledProtocols);
		}
		
		// A cipher suite name consists of four parts: 
		// * "SSL" or "TLS" as the  Secure Socket Layer (SSL) or Transport Layer Security (TLS) protocol.  
		// * "RSA", "DH", "DSS" or "KRB5" to indicate the type of authentication. 
		// * "NULL", "RC4", "3DES_EDE_CBC", "3DES_EDE", "RC2_CBC_40", "IDEA_CBC",  
		//   "DES_CBC", "DES_CBC_40", "DES_EDE3_CBC"  etc for the  cipher-encryption method. 
		// * "MD5" or "SHA" for the Message Authentication Code (MAC) and Digital Signature Algorithm (DSA) .
		if (m_enabledCipherSuites != null) {
			s_log.trace("Setting enabled cipher suites");
			// JSSE throws IllegalArgumentException for unsupported suite names, so a bad config
			// fails at socket creation.
			socket.setEnabledCipherSuites(m_enabledCipherSuites);
		}
		
		return socket;
	}

	/**
	 * Extracts the <code>ldapConfig.enabledTLSProtocols</code> and 
	 * builds an array of strings from the enabled protocols.
	 * 
	 * @param ldapConfig The LDAP config to look for the enabled TLS protocols.
	 * 
	 * @return The enabled TLS protocols defined by the <code>ldapConfig</code>
	 * or <code>null</code> if no TLS protocols are defined.
	 */
	private static String[] getEnabledProtocols(LdapConfig ldapConfig) {
		List<String> list = ldapConfig.getEnabledTLSProtocols();
		
		// A null or empty list both map to null. An empty list therefore never disables all
		// protocols.
		if (CollectionUtil.isEmpty(list)) {
			return null;
		}
		
		// The list order is kept, which is the priority order the socket receives.
		String[] enabledProtocols = list.toArray(new String[list.size()]);
		if (s_log.isDebugEnabled()) {
			s_log.debug("Enabled TLS protocols: " + Arrays.toString(enabledProtocols));
		}
		
		return enabledProtocols;
	}
	
	/**
	 * Extracts the <code>ldapConfig.enabledTLSCipherSuites</code> and 
	 * builds an array of strings from the enabled cipher suites.
	 * 
	 * @param ldapConfig The LDAP config to look for the enabled cipher suites.
	 * 
	 * @return The enabled cipher suites defined by the <code>ldapConfig</code>
	 * or <code>null</code> if no cipher suites are defined.
	 */
	private static String[] getEnabledCipherSuites(LdapConfig ldapConfig) {
		List<String> list = ldapConfig.getEnabledTLSCipherSuites();

		if (CollectionUtil.isEmpty(list)) {
			return null;
		}

		String[] enabledCipherSuites = list.toArray(new String[list.size()]);

		if (s_log.isDebugEnabled()) {
			s_log.debug("Enabled TLS cipher suites: " + Arrays.toString(enabledCipherSuites));
		}

		return enabledCipherSuites;
	}
}
