/*
 * When JMX over RMI is enabled in the configuration, this class registers Spring bean definitions
 * for an RMI registry, an authorizing MBean server forwarder and a JSR-160 connector server, then
 * creates the connector at once. postProcessBeanFactory runs while the context starts and hands
 * off to createRMIConnector. That method reads the ports and the TLS, authentication and
 * authorization settings from the JmxRmiConfiguration taken in the constructor. A single pair of
 * SSL socket factories, built only when TLS is on, is shared by the registry and the connector.
 */
package com.tortenex.server.monitoring;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.util.Robustness;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.apache.logging.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.jmx.support.ConnectorServerFactoryBean;
import org.springframework.remoting.rmi.RmiRegistryFactoryBean;

public class RMIConnectorFactoryBean implements BeanFactoryPostProcessor {

	private static Logger s_log = LogManager.getLogger(RMIConnectorFactoryBean.class.getName());

	// Configuration
	private final JmxRmiConfiguration m_configuration;

	public RMIConnectorFactoryBean(ConfigurationProperties configurationProperties) {
		Robustness.validateArgumentNotNull("configurationProperties", configurationProperties);
		// Settings under the "jmx.rmi" prefix are read once here; this instance does not see later
		// changes to the properties.
		m_configuration = configurationProperties.getValue("jmx.rmi", JmxRmiConfiguration.class);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.springframework.beans.factory.config.BeanFactoryPostProcessor#postProcessBeanFactory(org.springframework.beans.factory.config.ConfigurableListableBeanFactory)
	 */
	public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {

		if (m_configuration.getEnabled()) {
			s_log.debug("Creating a JSR-160 JMXConnectorServer");
			// assumption: we are using a DefaultListableBeanFactory so we can successfully register bean definitions at this point.
			DefaultListableBeanFactory defaultBeanFactory = (DefaultListableBeanFactory)beanFactory;
			createRMIConnector(defaultBeanFactory);
		}
		else {
			s_log.debug("JMX RMI connector disabled");
		}
	}

	private void createRMIConnector(DefaultListableBeanFactory beanFactory) {

		int registryPort = m_configuration.getRegistryPort();
		int connectorPort = m_configuration.getConnectorPort();

		// TLS config
		SslRMIServerSocketFactory ssf = null;
		SslRMIClientSocketFactory csf = null;

		// Both factories stay null when TLS is off, and are then neither set on the registry nor
		// put into the connector environment.
		if (m_configuration.getTlsEnabled()) {
			boolean needClientAuth = m_configuration.getNeedClientAuth();

			if (needClientAuth) {
				s_log.debug("JMX: TLS client authentication enabled");
			}

			String[] enabledCipherSuites = getEnabledCipherSuites();
			String[] enabledProtocols = getEnabledProtocols();

			// A null suite or protocol array makes the SSL server socket factory keep the socket's
			// default set; needClientAuth makes the server require a client certificate.
			ssf = new SslRMIServerSocketFactory(enabledCipherSuites, enabledProtocols, needClientAuth);
			csf = new SslRMIClientSocketFactory();
		}

		// Start a RMI Registry
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(RmiRegistryFactoryBean.class);

		// Registry TLS needs both flags; with TLS off, the registry flag alone has no effect
		// because the factories are null.
		if (m_configuration.getTlsEnabled() && m_configuration.getRegistryTlsEnabled()) {
			s_log.debug("JMX: TLS for RMI Registry enabled");
			builder.addPropertyValue("serverSocketFactory", ssf);
			builder.addPropertyValue("clientSocketFactory", csf);
		}

		// The port is passed as text, and Spring converts it to the factory bean's int property.
		builder.addPropertyValue("port", Integer.toString(registryPort));
		beanFactory.registerBeanDefinition("registry", builder.getBeanDefinition());

		// Authorization of the JMX Connector requires authentication and the
		// default JAAS configuration.
		boolean authorizationEnabled = m_configuration.getAuthorizationEnabled();

		// Authorization is switched off with a warning when authentication is off or the JAAS
		// config is not "TortenexJmx". The resulting flag is what the forwarder receives.
		if (authorizationEnabled) {
			s_log.debug("JMX: RMI Connector authorization enabled");

			if (!m_configuration.getAuthenticationEnabled()) {
				s_log.warn("Authorization is enabled for the JMX RMI connector but authentication is disabled. Authorization will be disabled.");
				authorizationEnabled = false;
			}
			else if (!"TortenexJmx".equals(m_configuration.getJaasConfig())) {
				s_log.warn("Authorization is enabled for the JMX RMI connector but only works with the default JAAS configuration. Authorization will be disabled.");
				authorizationEnabled = false;
			}
		}

		// MBeanServerForwarder authorizes operations on MBeans
		builder = BeanDefinitionBuilder.genericBeanDefinition(AuthorizingMBeanServerForwarder.class);
		// The forwarder gets the adjusted flag, so it is false when authentication is off or the
		// JAAS config differs, even if authorization was configured.
		builder.addConstructorArgValue(authorizationEnabled);
		beanFactory.registerBeanDefinition("mbsf", builder.getBeanDefinition());

		// The actual JMX connector server.
		builder = BeanDefinitionBuilder.genericBeanDefinition(ConnectorServerFactoryBean.class);

		if (m_configuration.getAuthorizationEnabled()) {
			builder.addPropertyReference("forwarder", "mbsf");
		}

		// The connector binds itself into the registry named in its URL, so the registry bean must
		// be created first.
		builder.addDependsOn("registry");

		String serviceUrl = String.format("service:jmx:rmi://%1$s:%2$d/jndi/rmi://%1$s:%3$d/jmxrmi", getHost(), connectorPort, registryPort);
		s_log.debug("JMX: RMI Connector URL: " + serviceUrl);
		// Clients connect through the registry, so its port is the one reported.
		s_log.info("The JMX connector will be available on port " + registryPort);

		builder.addPropertyValue("serviceUrl", serviceUrl);

		HashMap<String, Object> environment = new HashMap<String, Object>();

		// Limits the credentials a client may send at login to a String array or a String.
		environment.put("jmx.remote.rmi.server.credential.types", new String[] { String[].class.getName(), String.class.getName() });

		if (m_configuration.getTlsEnabled()) {
			s_log.debug("JMX: TLS for RMI Connector enabled");

			environment.put("jmx.remote.rmi.client.socket.factory", csf);
			environment.put("jmx.remote.rmi.server.socket.factory", ssf);

			if (m_configuration.getRegistryTlsEnabled()) {
				// Lets the JNDI lookup of the connector stub reach a registry that itself listens
				// over TLS.
				environment.put("com.sun.jndi.rmi.factory.socket", csf);
			}
		}

		if (m_configuration.getAuthenticationEnabled()) {
			s_log.debug("JMX: RMI Connector authentication is enabled");
			// The configured JAAS entry name is used for login; authorization was kept on above
			// only when this name is TortenexJmx.
			environment.put("jmx.remote.x.login.config", m_configuration.getJaasConfig());
		}
		else {
			s_log.warn("JMX RMI Connector authentication is disabled");
		}

		builder.addPropertyValue("environmentMap", environment);
		beanFactory.registerBeanDefinition("serverConnector", builder.getBeanDefinition());
		// Any error while creating and starting the connector is thrown here, out of
		// postProcessBeanFactory.
		beanFactory.getBean("serverConnector"); // force initialization for fail early behavior
		s_log.debug("Done creating a JSR-160 JMXConnectorServer");
	}

	/**
	 * A non-empty configured host is used as is; otherwise the local host name is looked up on
	 * every call.
	 */
	private String getHost() {

		String configuredHost = m_configuration.getHost();
		if (!StringUtil.isEmpty(configuredHost)) {
			return configuredHost;
		}

		// No host configured: use the local host name, or 'localhost' if it cannot be determined.
		String defaultValue = "localhost";
		try {
			defaultValue = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			s_log.debug("Unable to determine the server host name, falling back to 'localhost'", e);
		}
		return defaultValue;
	}

	/**
	 * Returns null rather than an empty array when no protocols are configured, so the server
	 * socket factory keeps its default protocols instead of enabling none.
	 */
	private String[] getEnabledProtocols() {

		List<String> list = m_configuration.getEnabledTLSProtocols();
		if (CollectionUtil.isEmpty(list)) {
			return null;
		}

		String[] enabledProtocols = list.toArray(new String[list.size()]);

		// The guard skips building the joined string when debug logging is off.
		if (s_log.isDebugEnabled()) {
			s_log.debug("Enabled TLS protocols: " + Arrays.toString(enabledProtocols));
		}

		return enabledProtocols;
	}

	/**
	 * Does the same conversion as getEnabledProtocols, for cipher suites; null again means the
	 * defaults.
	 */
	private String[] getEnabledCipherSuites() {

		List<String> list = m_configuration.getEnabledTLSCipherSuites();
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
