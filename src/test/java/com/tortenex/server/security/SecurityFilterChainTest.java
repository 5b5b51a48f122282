/*
 * Builds the server's security beans from the web application's context XML and sends HTTP
 * exchanges through them using proxied servlet objects. Before that, the configuration tool writes
 * a bootstrap file and a default configuration, registers a local Kerberos KDC and an OIDC
 * provider, imports the security settings and creates users. Exchange holds a request's headers,
 * parameters, cookies and a shared session map. Its send runs the requestContextFilter, csrfFilter
 * and securityFilter beans in turn and records the principal name that RequestContext holds once
 * the chain ends. Order matters in setup: the users and the imported configuration must be in the
 * database before the Spring context refreshes. On shutdown, stop restores the JVM's default SSL
 * context and closes the database last.
 */
package com.tortenex.server.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.logging.TroubleshootingBundleGenerator;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.LifecycleUtil;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.ConfigApp;
import com.tortenex.server.security.config.SecurityConfig;
import com.tortenex.server.security.config.SecurityConstraint;
import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.security.config.WebResourceCollection;
import com.tortenex.server.security.trust.CSRBuilder;
import com.tortenex.server.security.trust.RSAKeyPairFactory;
import com.tortenex.server.security.trust.TortenexCA;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.test.TestDatabase;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.security.LoginService;
import com.tortenex.ws.security.LoginWebServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.net.ssl.SSLContext;
import javax.servlet.Filter;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import oidcprovider.OidcProviderStandIn;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The filters of web.xml as context/security.xml builds them, over the stand-in database: a user
 * made with create-user logs in, a wrong password and a form login without the CSRF token are
 * refused, and a "remember me" cookie logs the user in again until the password changes.
 */
public class SecurityFilterChainTest {

	/**
	 * Holds bootstrap.xml, configuration.xml and the KDC's work files. JUnit deletes it after the
	 * class.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	/**
	 * Exchange.send looks its filters up here on every call, and the ServletContext proxy returns
	 * this context from any getAttribute.
	 */
	private static GenericWebApplicationContext s_context;
	private static ServletContext s_servletContext;
	private static OidcProviderStandIn s_oidcProvider;
	private static SimpleKdcServer s_kdc;
	/**
	 * The JVM default saved before the OIDC client context replaces it, so stop can put it back.
	 */
	private static SSLContext s_defaultSslContext;

	/**
	 * Thrown from checkExit so that a System.exit inside the tool unwinds back into tool instead
	 * of ending the test JVM.
	 */
	private static final class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	/** Runs the configuration tool and returns its exit code. */
	private static int tool(String... args) throws Exception {
		// Starts at -1, so a tool run that returns without calling System.exit reports -1 and
		// fails the callers' assertEquals(0, ...).
		int[] exitCode = { -1 };
		SecurityManager securityManager = System.getSecurityManager();
		// Grants every permission check so that only exits are intercepted. The previous manager
		// is restored in finally even if the tool throws some other exception.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Only the first status is kept, so a second exit call reached while unwinding
				// does not replace it.
				if (exitCode[0] == -1) {
					exitCode[0] = status;
				}
				throw new ExitException();
			}
		});
		try {
			ConfigApp.main(args);
		} catch (ExitException e) {
			// the tool ends with System.exit
		} finally {
			System.setSecurityManager(securityManager);
		}
		return exitCode[0];
	}

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
		// Creates a JDK dynamic proxy that routes every call, including hashCode and equals, to
		// the handler. Handlers must return a value that fits the method's return type, which is
		// why they answer defaults for primitive returns.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/** One HTTP exchange: the request as the container hands it on, the response as the filters leave it. */
	private static final class Exchange {
		/**
		 * Keys must be lower case, because request() lower-cases the name before looking it up.
		 */
		final Map<String, String> m_headers = new HashMap<>();
		final Map<String, String[]> m_parameters = new HashMap<>();
		final Map<String, Object> m_attributes = new HashMap<>();
		final List<Cookie> m_cookies = new ArrayList<>();
		final Map<String, List<String>> m_responseHeaders = new HashMap<>();
		final List<Cookie> m_setCookies = new ArrayList<>();
		final String m_method;
		final String m_path;
		/**
		 * Held by reference, so exchanges created with the same map behave as one session, as the
		 * remember-me test does for its login steps.
		 */
		final Map<String, Object> m_session;
		/**
		 * Starts at 200 and is changed by setStatus, sendError or sendRedirect on the response
		 * proxy.
		 */
		int m_status = HttpServletResponse.SC_OK;
		/** Set once the body stream is flushed or closed: the status has gone out and can no longer change. */
		boolean m_committed;
		/**
		 * Name of the principal present when the request reached the end of the chain. It stays
		 * null when a filter stopped the request or nobody is logged in.
		 */
		String m_user;

		Exchange(String method, String path, Map<String, Object> session) {
			m_method = method;
			m_path = path;
			m_session = session;
		}

		HttpSession session() {
			// Each call gives a new proxy over the same map. Equality is by proxy identity, but
			// hashCode and getId come from the map's identity, so all proxies of one map share an
			// id such as session-12345.
			return fake(HttpSession.class, (p, m, a) -> {
				switch (m.getName()) {
				case "getAttribute": return m_session.get(a[0]);
				case "setAttribute": m_session.put((String) a[0], a[1]); return null;
				case "removeAttribute": m_session.remove(a[0]); return null;
				case "getAttributeNames": return Collections.enumeration(new ArrayList<>(m_session.keySet()));
				case "getId": return "session-" + System.identityHashCode(m_session);
				case "invalidate": m_session.clear(); return null;
				case "getServletContext": return s_servletContext;
				case "hashCode": return System.identityHashCode(m_session);
				case "equals": return p == a[0];
				// Unhandled methods answer 0L, 0 or false for long, int and boolean returns, since
				// a proxy handler returning null for a primitive throws NullPointerException. All
				// other unhandled methods get null.
				default: return m.getReturnType() == long.class ? 0L : m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
				}
			});
		}

		HttpServletRequest request() {
			// Created once per request proxy, so every getSession call on this request, with or
			// without a create flag, returns the same object.
			HttpSession session = session();
			return fake(HttpServletRequest.class, (p, m, a) -> {
				switch (m.getName()) {
				case "getHeader": return m_headers.get(((String) a[0]).toLowerCase());
				// Gives at most one value per header, because the map stores only one.
				case "getHeaders": return Collections.enumeration(m_headers.containsKey(((String) a[0]).toLowerCase())
						? Collections.singletonList(m_headers.get(((String) a[0]).toLowerCase())) : Collections.emptyList());
				case "getMethod": return m_method;
				case "getServletPath": return m_path;
				case "getRequestURI": return "/tortenex" + m_path;
				case "getRequestURL": return new StringBuffer("http://127.0.0.1/tortenex" + m_path);
				case "getContextPath": return "/tortenex";
				case "getScheme": return "http";
				case "getServerName": return "127.0.0.1";
				case "getRemoteAddr": return "127.0.0.1";
				case "getLocalPort": case "getServerPort": return 80;
				case "getSession": return session;
				case "getAttribute": return m_attributes.get(a[0]);
				case "setAttribute": m_attributes.put((String) a[0], a[1]); return null;
				case "removeAttribute": m_attributes.remove(a[0]); return null;
				// Returns null rather than an empty array when there are no cookies, as the
				// servlet API specifies.
				case "getCookies": return m_cookies.isEmpty() ? null : m_cookies.toArray(new Cookie[0]);
				// Only the first value of a multi-valued parameter is returned.
				case "getParameter": return m_parameters.containsKey(a[0]) ? m_parameters.get(a[0])[0] : null;
				case "getParameterMap": return m_parameters;
				case "getServletContext": return s_servletContext;
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				// Unhandled methods answer 0 or false for int and boolean returns and null
				// otherwise.
				default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
				}
			});
		}

		HttpServletResponse response() {
			// Bytes from the writer and from every output stream go into one buffer, which each
			// response() call creates anew.
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			PrintWriter writer = new PrintWriter(body);
			return fake(HttpServletResponse.class, (p, m, a) -> {
				switch (m.getName()) {
				// Once the body stream has been flushed or closed, later status changes are
				// ignored, as for a committed response. sendError takes its status argument the
				// same way as setStatus.
				case "setStatus": case "sendError": m_status = m_committed ? m_status : (Integer) a[0]; return null;
				// Only the 302 status is recorded; the target location is not kept.
				case "sendRedirect": m_status = HttpServletResponse.SC_FOUND; return null;
				case "setHeader": case "addHeader":
					// Names are lower-cased and each value is appended, so a test reads
					// www-authenticate as the list of every value set.
					m_responseHeaders.computeIfAbsent(((String) a[0]).toLowerCase(), k -> new ArrayList<>()).add((String) a[1]);
					return null;
				case "addCookie": m_setCookies.add((Cookie) a[0]); return null;
				case "getStatus": return m_status;
				case "getWriter": return writer;
				// A new stream on each call, writing into the shared body. Its flush and close
				// mark the exchange committed, which the health-status test asserts.
				case "getOutputStream": return new ServletOutputStream() {
					@Override public void write(int b) { body.write(b); }
					@Override public void flush() { m_committed = true; }
					@Override public void close() { m_committed = true; }
					@Override public boolean isReady() { return true; }
					@Override public void setWriteListener(WriteListener listener) { }
				};
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == a[0];
				default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
				}
			});
		}

		/** Runs the request through the security filters in the order of web.xml. */
		Exchange send() throws Exception {
			HttpServletRequest request = request();
			HttpServletResponse response = response();
			// Beans are fetched again on every send, so each exchange uses the refreshed context's
			// singletons in this fixed order.
			String[] names = { "requestContextFilter", "csrfFilter", "securityFilter" };
			List<Filter> filters = new ArrayList<>();
			for (String name : names) {
				filters.add(s_context.getBean(name, Filter.class));
			}
			// An anonymous object lets the chain recurse. Each filter gets a FilterChain lambda
			// that calls next with the following index, so filter i+1 runs only if filter i calls
			// chain.doFilter, and it receives whatever request and response that filter passes on.
			new Object() {
				void next(int i, javax.servlet.ServletRequest req, javax.servlet.ServletResponse res) throws Exception {
					if (i < filters.size()) {
						filters.get(i).doFilter(req, res, (rq, rs) -> {
							try {
								next(i + 1, rq, rs);
							} catch (Exception e) {
								// FilterChain.doFilter cannot throw Exception, so checked
								// exceptions are wrapped and surface from send as
								// RuntimeException.
								throw new RuntimeException(e);
							}
						});
					} else {
						// Reached only when the last filter lets the request through. The
						// principal is read in the innermost call, while every filter is still on
						// the call stack.
						m_user = RequestContext.getCurrent().getPrincipal() == null ? null : RequestContext.getCurrent().getPrincipal().getName();
					}
				}
			}.next(0, request, response);
			return this;
		}
	}

	private static String basic(String user, String password) {
		// For example, basic("alice", "secret1") gives Basic followed by the UTF-8 Base64 encoding
		// of alice:secret1.
		return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void startSecurityBeans() throws Exception {
		s_db = TestDatabase.start();
		String bootstrap = new File(s_dir.getRoot(), "bootstrap.xml").getPath();
		String config = new File(s_dir.getRoot(), "configuration.xml").getPath();
		// Writes the bootstrap file for the test database, with the tool and encryption passwords
		// and the server alias. Every later command finds the server through this file via -b.
		assertEquals(0, tool("bootstrap", "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", bootstrap));
		assertEquals(0, tool("create-default-config", config));
		assertEquals(0, tool("config-jmx", "-c", config, "-b", bootstrap, "-e", "false"));
		// The KDC of the Kerberos login: the server's service principal in a keytab, and alice
		File kdcDir = s_dir.newFolder("kdc");
		int kdcPort;
		// Binding port 0 and closing the socket again yields a free local TCP port for the KDC.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
			kdcPort = socket.getLocalPort();
		}
		s_kdc = new SimpleKdcServer();
		s_kdc.setWorkDir(kdcDir);
		s_kdc.setKdcRealm("EXAMPLE.COM");
		s_kdc.setKdcHost("127.0.0.1");
		// The KDC listens on TCP only, which matches udp_preference_limit = 1 in krb5.conf, a
		// setting that makes Kerberos clients use TCP.
		s_kdc.setAllowUdp(false);
		s_kdc.setKdcTcpPort(kdcPort);
		s_kdc.init();
		File keytab = new File(kdcDir, "http.keytab");
		// The service principal's key is exported to a keytab for the server. Alice gets a
		// password that the Kerberos test uses to obtain her ticket.
		s_kdc.createPrincipal("HTTP/localhost@EXAMPLE.COM", "servicepass");
		s_kdc.exportPrincipal("HTTP/localhost@EXAMPLE.COM", keytab);
		s_kdc.createPrincipal("alice@EXAMPLE.COM", "kerberospass");
		s_kdc.start();
		File krb5conf = new File(kdcDir, "krb5.conf");
		// Points the realm at the KDC's chosen port and turns off DNS lookups, so both the test's
		// client login and the server's acceptor reach the local KDC.
		Files.write(krb5conf.toPath(), ("[libdefaults]\n default_realm = EXAMPLE.COM\n udp_preference_limit = 1\n dns_lookup_kdc = false\n rdns = false\n"
				+ "[realms]\n EXAMPLE.COM = {\n  kdc = 127.0.0.1:" + kdcPort + "\n }\n").getBytes(StandardCharsets.UTF_8));
		// Set JVM-wide before the Kerberos settings are written and before the context refreshes.
		System.setProperty("java.security.krb5.conf", krb5conf.getPath());
		assertEquals(0, tool("config-kerberos-auth", "-c", config, "-b", bootstrap, "-p", "HTTP/localhost@EXAMPLE.COM", "-k", keytab.getPath()));
		assertEquals(0, tool("set-config-prop", "-c", config, "-b", bootstrap, "-n", "security.kerberos.login-context", "-v", "TortenexKerberos"));

		s_oidcProvider = new OidcProviderStandIn(0);
		s_oidcProvider.start();
		// the server reaches the provider with the JVM's default SSL context
		s_defaultSslContext = SSLContext.getDefault();
		SSLContext.setDefault(s_oidcProvider.getClientSslContext());
		// Registers the provider with client id tortenex, secret secret and domain TORTENEX. The
		// encrypted-ID-token test reuses the same secret.
		assertEquals(0, tool("config-oidc", "-c", config, "-b", bootstrap, "-e", "true", "-s", "-n", "standin", "--provider-discovery-url="
				+ s_oidcProvider.getDiscoveryUrl(), "--provider-client-id=tortenex", "--provider-client-secret=secret", "--provider-domain-name=TORTENEX"));
		// Only the security part of the file is imported, after every tool command that changed
		// it.
		assertEquals(0, tool("import-config", "-b", bootstrap, "-t", "toolpass", "-c", "security", config));
		// Users are created in the database before the context starts. Alice's secret1 serves the
		// Basic and form logins, and only bob joins API User, which the public web service test
		// relies on.
		assertEquals(0, tool("create-user", "-b", bootstrap, "-t", "toolpass", "-u", "alice", "-p", "secret1"));
		assertEquals(0, tool("create-user", "-b", bootstrap, "-t", "toolpass", "-u", "bob", "-p", "secret3"));
		assertEquals(0, tool("create-user", "-b", bootstrap, "-t", "toolpass", "-u", "carol", "-p", "secret4"));
		assertEquals(0, tool("add-member", "-b", bootstrap, "-t", "toolpass", "-g", "API User", "-u", "bob"));

		// What TortenexApplicationInitializer, the root context and the other areas give the security beans.
		s_context = new GenericWebApplicationContext();
		// Added first among the property sources, so placeholders in the context XML resolve to
		// this server's id and alias.
		Properties bootstrapProperties = new Properties();
		bootstrapProperties.put("server.id", BootstrapConfigUtil.getServerID(bootstrap));
		bootstrapProperties.put("server.alias", "testserver");
		s_context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("tortenex.bootstrap", bootstrapProperties));
		s_context.getBeanFactory().registerSingleton("dataSourceManager", new DataSourceManager(new File(bootstrap)));
		// These proxies answer null to every call.
		s_context.getBeanFactory().registerSingleton("attachmentManager", fake(AttachmentManager.class, (p, m, a) -> null));
		s_context.getBeanFactory().registerSingleton("lifecycleManager", fake(ILifecycleManager.class, (p, m, a) -> null));
		// Overrides fix the backend port at 9443 and the registration port at 9080, and give a
		// public address with the same scheme and host that the request proxies report.
		s_context.getBeanFactory().registerSingleton("connectorConfiguration", new ConnectorConfiguration(new TroubleshootingBundleGenerator()) {
			@Override
			public int getBackendPort() {
				return 9443;
			}

			@Override
			public int getRegistrationPort() {
				return 9080;
			}

			@Override
			public URI getPublicAddress() {
				return URI.create("http://127.0.0.1/");
			}
		});
		s_servletContext = fake(ServletContext.class, (p, m, a) -> {
			if ("getResourceAsStream".equals(m.getName())) {
				// Resources are read from src/main/webapp relative to the working directory, so
				// the test must run from the module root.
				return new FileInputStream("src/main/webapp/" + a[0]);
			}
			if ("getInitParameterNames".equals(m.getName()) || "getAttributeNames".equals(m.getName())) {
				return Collections.emptyEnumeration();
			}
			// getAttribute answers the Spring context whatever the name, so any lookup of an
			// attribute through the servlet context finds s_context.
			return "getAttribute".equals(m.getName()) ? s_context : "getContextPath".equals(m.getName()) ? "/tortenex" : null;
		});
		s_context.setServletContext(s_servletContext);
		WebApplicationContext.initialize(s_servletContext);
		XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(s_context);
		// CXF's bean definitions load first, then the configuration, users and security areas in
		// that order, all before a single refresh.
		reader.loadBeanDefinitions("classpath:META-INF/cxf/cxf.xml");
		for (String area : new String[] { "configuration", "users", "security" }) {
			reader.loadBeanDefinitions("file:src/main/webapp/WEB-INF/context/" + area + ".xml");
		}
		s_context.refresh();
	}

	@AfterClass
	public static void stop() {
		if (s_context != null) {
			s_context.close();
		}
		// Runs unconditionally, even if setup failed before the context existed.
		ApplicationContext.destroy();
		if (s_oidcProvider != null) {
			s_oidcProvider.stop();
			// Restored together with stopping the provider, since the default was replaced right
			// after the provider started.
			SSLContext.setDefault(s_defaultSslContext);
		}
		if (s_kdc != null) {
			try {
				s_kdc.stop();
			} catch (Exception e) {
				// the KDC goes with the test JVM
			}
		}
		// Closed last, after the context and the data source manager it registered.
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void basicLoginWithTheDatabasePassword() throws Exception {
		Exchange ok = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		ok.m_headers.put("authorization", basic("alice", "secret1"));
		// Valid credentials reach the end of the chain as alice.
		assertEquals("alice", ok.send().m_user);

		Exchange wrong = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		wrong.m_headers.put("authorization", basic("alice", "wrong"));
		// Because this header marks an XMLHttpRequest, the failure is answered with 401 and a
		// www-authenticate challenge that names the login page.
		wrong.m_headers.put("x-requested-with", "XMLHttpRequest");
		wrong.send();
		assertNull(wrong.m_user);
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, wrong.m_status);
		assertTrue(wrong.m_responseHeaders.get("www-authenticate").contains("SF-Web location=\"/tortenex/login.html\""));
	}

	@Test
	public void healthStatusWhileStartingAnswersServiceUnavailable() throws Exception {
		// The filter is built directly, with a configuration proxy that answers Boolean.TRUE to
		// every call. The chain lambda fails the test if the filter passes the request on.
		RequestContextFilter filter = new RequestContextFilter(fake(ConfigurationProperties.class, (p, m, a) -> Boolean.TRUE),
				s_context.getBean("connectorConfiguration", ConnectorConfiguration.class));
		Exchange health = new Exchange("GET", "/rest/status/getStatus", new HashMap<>());
		// Lifecycle status is global, so finally sets it back to RUNNING for the tests that
		// follow.
		LifecycleUtil.setLifecycleStatus(LifecycleUtil.LifecycleStatus.STARTING);
		try {
			filter.doFilter(health.request(), health.response(), (rq, rs) -> fail());
		} finally {
			LifecycleUtil.setLifecycleStatus(LifecycleUtil.LifecycleStatus.RUNNING);
		}
		// The filter itself must have written the 503 and committed the response.
		assertTrue(health.m_committed);
		assertEquals(HttpServletResponse.SC_SERVICE_UNAVAILABLE, health.m_status);
	}

	/** Logs in at the provider and returns the request with which it sends the browser back to the server. */
	private static Exchange oidcCallback(Map<String, Object> session) throws Exception {
		// The endpoint is built from the discovery URL without its well-known suffix, with
		// /tortenex/ as the return path. It uses the given session map, so anything the manager
		// keeps there is visible to the callback exchange that shares the map.
		String authorize = s_context.getBean("authenticationManager", AuthenticationManager.class)
				.getAuthenticationEndpoint(new Exchange("GET", "/", session).request(),
						s_oidcProvider.getDiscoveryUrl().replace("/.well-known/openid-configuration", ""), "/tortenex/");
		HttpsURLConnection provider = (HttpsURLConnection) new URL(authorize).openConnection();
		provider.setSSLSocketFactory(s_oidcProvider.getClientSslContext().getSocketFactory());
		// Redirects are not followed, so the 302 and its Location header can be read.
		provider.setInstanceFollowRedirects(false);
		assertEquals(HttpServletResponse.SC_FOUND, provider.getResponseCode());
		// the provider sends the browser back to the server's redirection endpoint with a code
		URI back = URI.create(provider.getHeaderField("Location"));
		assertEquals("/tortenex/auth/oidc/authenticate", back.getPath());
		Exchange callback = new Exchange("GET", "/auth/oidc/authenticate", session);
		// Each pair is split at its first equals sign and URL-decoded. For example, code=a%2Bb
		// becomes the parameter code with the value a+b.
		for (String pair : back.getRawQuery().split("&")) {
			String[] kv = pair.split("=", 2);
			callback.m_parameters.put(kv[0], new String[] { URLDecoder.decode(kv[1], "UTF-8") });
		}
		return callback;
	}

	@Test
	public void oidcLoginThroughTheProvider() throws Exception {
		Exchange callback = oidcCallback(new HashMap<>());
		assertEquals("alice", callback.send().m_user);

		// Replaying the same callback parameters in a fresh, empty session must not log anyone in.
		Exchange replay = new Exchange("GET", "/auth/oidc/authenticate", new HashMap<>());
		replay.m_parameters.putAll(callback.m_parameters);
		assertNull(replay.send().m_user);
	}

	@Test
	public void oidcLoginWithAnIdTokenEncryptedForTheClientSecret() throws Exception {
		// The provider encrypts the ID token with the same value configured as the client secret.
		// Finally clears it again for the other OIDC test.
		s_oidcProvider.setIdTokenEncryptionSecret("secret");
		try {
			assertEquals("alice", oidcCallback(new HashMap<>()).send().m_user);
		} finally {
			s_oidcProvider.setIdTokenEncryptionSecret(null);
		}
	}

	@Test
	public void kerberosLoginWithATicketOfTheKdc() throws Exception {
		// Answers every entry name with a single required Krb5LoginModule and no options, so the
		// callback handler below supplies alice's name and password.
		Configuration client = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] { new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
						AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
			}
		};
		LoginContext login = new LoginContext("client", new Subject(), callbacks -> {
			for (Callback callback : callbacks) {
				if (callback instanceof NameCallback)
					((NameCallback) callback).setName("alice");
				else if (callback instanceof PasswordCallback)
					((PasswordCallback) callback).setPassword("kerberospass".toCharArray());
			}
		}, client);
		login.login();
		byte[] token = Subject.doAs(login.getSubject(), (PrivilegedExceptionAction<byte[]>) () -> {
			GSSManager manager = GSSManager.getInstance();
			GSSContext context = manager.createContext(manager.createName("HTTP@localhost", GSSName.NT_HOSTBASED_SERVICE),
					new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
			return context.initSecContext(new byte[0], 0, 0);
		});

		Exchange negotiate = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		String header = "Negotiate " + Base64.getEncoder().encodeToString(token);
		// Calls the authenticator directly with the parsed header instead of running the filter
		// chain.
		InternalAuthContext authContext = s_context.getBean("kerberosAuthenticator", KerberosAuthenticator.class)
				.authenticate(negotiate.request(), AuthorizationHeader.parseHeader(header));
		assertEquals("alice", authContext.getUsername());
		// The domain is the realm EXAMPLE.COM in lower case.
		assertEquals("example.com", authContext.getDomainName());
	}

	@Test
	public void clientCertificateIssuedByTheServersCaLogsIn() throws Exception {
		TortenexCA ca = s_context.getBean("tortenexCa", TortenexCA.class);
		// Bootstraps the CA only when it has not been bootstrapped yet.
		if (!ca.isBootstrapped()) {
			ca.bootstrapCA();
		}
		// Issues an end-entity certificate for alice from a fresh 2048-bit RSA key pair.
		X509Certificate certificate = ca.createEndEntityCertificate(CSRBuilder.createCertificateSigningRequest(
				new RSAKeyPairFactory(2048).createRSAKeyPair(), "alice", null));
		ClientCertificateAuthenticator authenticator = s_context.getBean("clientCertificateAuthenticator", ClientCertificateAuthenticator.class);
		Exchange withCertificate = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		// The standard servlet request attribute where a container puts the TLS client certificate
		// chain.
		withCertificate.m_attributes.put("javax.servlet.request.X509Certificate", new X509Certificate[] { certificate });
		assertEquals("alice", authenticator.authenticate(withCertificate.request()).getUsername());
		try {
			// Without that attribute, the authenticator must throw a 403 HttpException with this
			// message.
			authenticator.authenticate(new Exchange("GET", "/rest/security/checkSession", new HashMap<>()).request());
			fail();
		} catch (HttpException e) {
			assertEquals(HttpServletResponse.SC_FORBIDDEN, e.getStatusCode());
			assertEquals("No X.509 certificate in request", e.getMessage());
		}
	}

	@Test
	public void rememberedLoginEndsWithAPasswordChange() throws Exception {
		// the first request of a session gets the CSRF token that the form login must send back
		Map<String, Object> session = new HashMap<>();
		// All three form steps share this session map, so the token issued here is valid for them.
		Exchange first = new Exchange("GET", "/login.html", session).send();
		// get() fails the test if no XSRF-TOKEN cookie was set.
		String csrfToken = first.m_setCookies.stream().filter(c -> "XSRF-TOKEN".equals(c.getName())).findFirst().get().getValue();

		Exchange noToken = new Exchange("POST", "/sf_security_check", session);
		noToken.m_headers.put("x-requested-with", "XMLHttpRequest");
		noToken.m_parameters.put("sf_username", new String[] { "alice" });
		noToken.m_parameters.put("sf_password", new String[] { "secret1" });
		// Same session and valid credentials, but without the x-xsrf-token header, so the answer
		// must be 403.
		assertEquals(HttpServletResponse.SC_FORBIDDEN, noToken.send().m_status);

		Exchange login = new Exchange("POST", "/sf_security_check", session);
		login.m_headers.put("x-requested-with", "XMLHttpRequest");
		login.m_headers.put("x-xsrf-token", csrfToken);
		// Reuses alice/secret1 from the refused request and adds sf_remember_me.
		login.m_parameters.putAll(noToken.m_parameters);
		login.m_parameters.put("sf_remember_me", new String[] { "true" });
		assertEquals("alice", login.send().m_user);
		Cookie rememberMe = login.m_setCookies.stream().filter(c -> "SF_REMEMBER_ME".equals(c.getName())).findFirst().get();

		// a new session is logged in by the cookie alone
		Exchange remembered = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		remembered.m_cookies.add(rememberMe);
		assertEquals("alice", remembered.send().m_user);
		// If the server issued a new remember-me cookie, that one is sent next. Otherwise the
		// first cookie is reused.
		Cookie renewed = remembered.m_setCookies.stream().filter(c -> "SF_REMEMBER_ME".equals(c.getName())).findFirst().orElse(rememberMe);

		UserDirectoryImpl userDirectory = s_context.getBean("userDirectory", UserDirectoryImpl.class);
		// Alice is looked up in domain TORTENEX, the same domain the OIDC setup names. Her
		// password is changed directly through the directory bean.
		userDirectory.setPassword(userDirectory.getUserPrincipal("alice", "TORTENEX"), "secret2");
		Exchange afterChange = new Exchange("GET", "/rest/security/checkSession", new HashMap<>());
		afterChange.m_cookies.add(renewed);
		afterChange.m_headers.put("x-requested-with", "XMLHttpRequest");
		// After the change, the cookie no longer logs her in, and the XMLHttpRequest gets 401.
		assertNull(afterChange.send().m_user);
		assertEquals(HttpServletResponse.SC_UNAUTHORIZED, afterChange.m_status);
	}

	@Test
	public void publicWebServicesOnlyForApiUsers() throws Exception {
		// For each public service path, a member of API User and a user outside that group are
		// both tried.
		for (String service : new String[] { "UserDirectoryService", "LicenseService", "SecurityService", "LibraryService" }) {
			Exchange member = new Exchange("POST", "/ws/pub/" + service, new HashMap<>());
			member.m_headers.put("authorization", basic("bob", "secret3"));
			assertEquals("bob", member.send().m_user);

			Exchange other = new Exchange("POST", "/ws/pub/" + service, new HashMap<>());
			other.m_headers.put("authorization", basic("carol", "secret4"));
			// Carol's password is correct, yet the chain stops with 403 and no principal.
			assertNull(other.send().m_user);
			assertEquals(HttpServletResponse.SC_FORBIDDEN, other.m_status);
		}
	}

	@Test
	public void loginServiceFaultsHaveTheirOwnCodes() throws Exception {
		// The bean is called directly, outside any filter chain.
		LoginService loginService = s_context.getBean("loginService", LoginService.class);
		RequestContext.reset();
		try {
			loginService.impersonate("bob");
			fail();
		} catch (LoginWebServiceException e) {
			// impersonate must fail with ImpersonationFailedError and this fixed message, and
			// login must fail with InternalServerError.
			assertEquals("ImpersonationFailedError", e.getFaultInfo().getErrorCode());
			assertEquals("The impersonation failed.", e.getMessage());
		}
		try {
			loginService.login();
			fail();
		} catch (LoginWebServiceException e) {
			assertEquals("InternalServerError", e.getFaultInfo().getErrorCode());
		}
	}

	@Test
	public void extensionPatternsMatchOnlyTheirOwnExtension() {
		// A single constraint with the extension pattern *.xhtml. A path ending in .xhtml matches
		// this config, while one ending in .html matches none.
		WebResourceCollection pages = new WebResourceCollection();
		pages.addURLPattern("*.xhtml");
		SecurityConstraint constraint = new SecurityConstraint();
		constraint.addWebResourceCollection(pages);
		SecurityConfig config = new SecurityConfig();
		config.setSecurityConstraint(constraint);
		SecurityFilterConfig filterConfig = new SecurityFilterConfig();
		filterConfig.addSecurityConfig(config);
		RequestMatcher matcher = new RequestMatcher(filterConfig);
		assertEquals(config, matcher.findMatchingSecurityConfig("/faces/index.xhtml", "GET"));
		assertNull(matcher.findMatchingSecurityConfig("/faces/index.html", "GET"));
	}
}
