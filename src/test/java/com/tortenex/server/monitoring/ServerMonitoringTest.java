/*
 * Sets the server up once, the way the configuration tool and the server start do. The tool writes
 * a bootstrap file for a test database, creates a default configuration, enables JMX on a free
 * registry port, imports that configuration and creates the JMX user monitor. A Spring web context
 * then loads the configuration beans from the webapp XML, with a data source manager built from
 * the bootstrap file and proxies for attachment count and uptime, and JAAS is initialised from its
 * properties. The tests read the configuration, the MBeans locally and over RMI with right and
 * wrong passwords, and the diagnostics categories.
 */
package com.tortenex.server.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.ApplicationContext;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.ConfigApp;
import com.tortenex.server.diagnostics.DiagnosticsCategory;
import com.tortenex.server.diagnostics.DiagnosticsManager;
import com.tortenex.server.jaas.config.JaasInitializer;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.test.TestDatabase;
import com.tortenex.ws.attachment.AttachmentManager;

import java.io.File;
import java.io.FileInputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.security.Permission;
import java.util.Collections;
import java.util.Properties;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The configuration, monitoring and diagnostics beans of WEB-INF/context/configuration.xml, started
 * the way the server starts them, on a database set up by the configuration tool with JMX enabled.
 */
public class ServerMonitoringTest {

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static GenericWebApplicationContext s_context;
	/**
	 * Chosen during setup; used both for config-jmx and for the service URL in the RMI tests.
	 */
	private static int s_registryPort;

	/**
	 * Thrown from checkExit to stop System.exit and unwind back into tool; it is unchecked, so it
	 * passes out of ConfigApp.main without any declaration.
	 */
	private static final class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
	}

	/** Runs the configuration tool and returns its exit code. */
	private static int tool(String... args) throws Exception {
		// An array cell lets the anonymous security manager store the status; -1 remains if the
		// tool returns without calling System.exit.
		int[] exitCode = { -1 };
		SecurityManager securityManager = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// Permits every other permission, so the tool runs without any other checks.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Keeps only the first status; later exit calls still throw but do not overwrite
				// it.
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
			// Restores the previous security manager even if the tool throws something other than
			// ExitException.
			System.setSecurityManager(securityManager);
		}
		return exitCode[0];
	}

	private static int freePort() throws Exception {
		// Binding port 0 lets the system choose a free port; the socket is closed on return, so
		// the server can bind that port later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServerBeans() throws Exception {
		s_db = TestDatabase.start();
		String bootstrap = new File(s_dir.getRoot(), "bootstrap.xml").getPath();
		String config = new File(s_dir.getRoot(), "configuration.xml").getPath();
		// The bootstrap file and tool-password options shared by import-config and
		// create-jmx-user.
		String[] db = { "-b", bootstrap, "-t", "toolpass" };
		s_registryPort = freePort();
		// Each step must exit with 0, and the order matters: config-jmx edits the file that
		// create-default-config wrote, and import-config reads that file only after the edit.
		assertEquals(0, tool("bootstrap", "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", bootstrap));
		assertEquals(0, tool("create-default-config", config));
		// -R takes the registry port that the tests connect to; -p takes a second free port.
		assertEquals(0, tool("config-jmx", "-c", config, "-b", bootstrap, "-e", "true", "-R", String.valueOf(s_registryPort), "-p",
				String.valueOf(freePort())));
		assertEquals(0, tool("import-config", db[0], db[1], db[2], db[3], "-c", "jmx", config));
		assertEquals(0, tool("create-jmx-user", db[0], db[1], db[2], db[3], "-u", "monitor", "-p", "secret", "-l", "full"));

		// What TortenexApplicationInitializer and the root context give the area beans.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		s_context = new GenericWebApplicationContext();
		Properties bootstrapProperties = new Properties();
		// server.id is read from the bootstrap file the tool wrote; the alias matches the -a
		// option passed to bootstrap.
		bootstrapProperties.put("server.id", BootstrapConfigUtil.getServerID(bootstrap));
		bootstrapProperties.put("server.alias", "testserver");
		s_context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("tortenex.bootstrap", bootstrapProperties));
		DataSourceManager dataSourceManager = new DataSourceManager(new File(bootstrap));
		s_context.getBeanFactory().registerSingleton("dataSourceManager", dataSourceManager);
		// Returns 3 for getAttachmentCount and null for every other method;
		// serverMBeansAreRegistered reads this value back as the Attachments attribute 3L.
		s_context.getBeanFactory().registerSingleton("attachmentManager", Proxy.newProxyInstance(AttachmentManager.class.getClassLoader(),
				new Class<?>[] { AttachmentManager.class }, (proxy, method, args) -> "getAttachmentCount".equals(method.getName()) ? 3 : null));
		// Likewise, uptimeInMs returns 42000, which the Server MBean exposes as UptimeMs.
		s_context.getBeanFactory().registerSingleton("lifecycleManager", Proxy.newProxyInstance(ILifecycleManager.class.getClassLoader(),
				new Class<?>[] { ILifecycleManager.class }, (proxy, method, args) -> "uptimeInMs".equals(method.getName()) ? 42000L : null));
		// getResourceAsStream resolves a path below src/main/webapp relative to the working
		// directory, so /WEB-INF/x becomes src/main/webapp/WEB-INF/x. getAttribute returns the
		// context for any name, and every other method returns null.
		ServletContext servletContext = (ServletContext) Proxy.newProxyInstance(ServletContext.class.getClassLoader(),
				new Class<?>[] { ServletContext.class }, (proxy, method, args) -> {
					if ("getResourceAsStream".equals(method.getName())) {
						return new FileInputStream("src/main/webapp" + args[0]);
					}
					return "getAttribute".equals(method.getName()) ? s_context : null;
				});
		// Hands the servlet context over before the bean definitions are loaded and the context is
		// refreshed.
		WebApplicationContext.initialize(servletContext);
		new XmlBeanDefinitionReader(s_context).loadBeanDefinitions("file:src/main/webapp/WEB-INF/context/configuration.xml");
		// refresh creates the beans defined in the XML; JAAS is initialised afterwards because it
		// needs the configurationProperties bean.
		s_context.refresh();
		new JaasInitializer(s_context.getBean("configurationProperties", ConfigurationProperties.class)).init();
	}

	@AfterClass
	public static void stop() {
		if (s_context != null) {
			s_context.close();
		}
		ApplicationContext.destroy();
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void configurationIsReadFromTheDatabaseForThisServersSite() throws Exception {
		ConfigurationProperties config = s_context.getBean("configurationProperties", ConfigurationProperties.class);
		assertTrue(config.getValue("jmx.rmi", JmxRmiConfiguration.class).getEnabled());
		assertEquals("Default", s_context.getBean("siteManager", SiteManager.class).getCurrentSiteName());
	}

	@Test
	public void serverMBeansAreRegistered() throws Exception {
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		assertEquals(42000L, server.getAttribute(new ObjectName("com.tortenex.server:type=Server"), "UptimeMs"));
		assertEquals(3L, server.getAttribute(new ObjectName("com.tortenex.server:type=ServerMetrics"), "Attachments"));
		assertTrue(server.isRegistered(new ObjectName("com.tortenex.server:type=Logging")));
		assertTrue(server.isRegistered(new ObjectName("com.tortenex.server:type=Logger,name=\"server-log\"")));
	}

	@Test
	public void jmxUserReadsTheServerOverTheRmiConnector() throws Exception {
		// The JMX RMI URL looks up the jmxrmi connector in the registry on the port chosen during
		// setup.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + s_registryPort + "/jmxrmi");
		try (JMXConnector connector = JMXConnectorFactory.connect(url,
				Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "monitor", "secret" }))) {
			MBeanServerConnection connection = connector.getMBeanServerConnection();
			assertEquals(42000L, connection.getAttribute(new ObjectName("com.tortenex.server:type=Server"), "UptimeMs"));
			CompositeData database = (CompositeData) connection.getAttribute(new ObjectName("com.tortenex.server:type=Server"), "Database");
			assertEquals("HSQL Database Engine", database.get("databaseName"));
			assertEquals(0L, connection.getAttribute(new ObjectName("com.tortenex.server:type=ServerMetrics"), "AuthenticatedSessions"));
		}
	}

	@Test
	public void wrongJmxPasswordIsRefused() throws Exception {
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + s_registryPort + "/jmxrmi");
		try {
			// close runs only if connect unexpectedly succeeds, and fail follows; the expected
			// path throws SecurityException from connect.
			JMXConnectorFactory.connect(url, Collections.singletonMap(JMXConnector.CREDENTIALS, new String[] { "monitor", "wrong" })).close();
			fail();
		} catch (SecurityException e) {
			assertEquals("Authentication failed! Failed to authenticate user", e.getMessage());
		}
	}

	@Test
	public void diagnosticsReportHasTheConfiguredCategories() throws Exception {
		DiagnosticsManager diagnostics = s_context.getBean("diagnosticsManager", DiagnosticsManager.class);
		assertEquals("Server", diagnostics.collect("Server").getCategory().getName());
		int categories = 0;
		// The loop only counts; All must have exactly two subcategories.
		for (DiagnosticsCategory category : diagnostics.collect("All").getCategory().getSubCategories()) {
			categories++;
		}
		assertEquals(2, categories);
		try {
			// An unknown category name is rejected with IllegalArgumentException instead of
			// returning an empty report.
			diagnostics.collect("Nothing");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("No category with the given name was found.", e.getMessage());
		}
	}
}
