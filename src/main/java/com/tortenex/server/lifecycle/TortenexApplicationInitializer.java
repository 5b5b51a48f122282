/*
 * Boots the web application inside the servlet container. It sets up logging and builds one root
 * Spring context, whose environment is filled from the bootstrap file, the database-backed
 * configuration and the node manager properties. It then registers several DispatcherServlets,
 * each with a child context whose parent is the root context or, for the custom services servlet,
 * the web player context. The root context is not refreshed here: it is handed to a
 * TortenexServerInitializer listener that the container fires after onStartup returns. The
 * multipart limits read during root setup are kept in a field that the servlet methods read, so
 * initRootContext must run before them.
 */
package com.tortenex.server.lifecycle;

import com.tortenex.logging.LogManager;
import com.tortenex.logging.LoggerContextListener;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.WebApplicationContext;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.config.NodeManagerPropertySource;
import com.tortenex.server.config.TortenexPropertySource;
import com.tortenex.server.config.UnionConfigurationProvider;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.security.Release;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.DataSourceManagerException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletRegistration;

import org.apache.logging.log4j.Logger;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.Resource;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class TortenexApplicationInitializer implements WebApplicationInitializer {

	/**
	 * Assigned in initLogging and used by every other method, so onStartup must call initLogging
	 * before anything else.
	 */
	private Logger m_log;
	
	
	/**
	 * Defaults in megabytes, used when the configuration lacks the matching key;
	 * createMultipartConfig turns them into bytes with a factor of 1,000,000.
	 */
	public static final int DEFAULT_MAX_FILE_SIZE_MB = 10;
	public static final int DEFAULT_MAX_REQUEST_SIZE_MB = 20;
	public static final int DEFAULT_FILE_SIZE_TRESHOLD_MB = 5;
	/**
	 * Null until initRootContext sets it; the servlet registration methods copy it into their
	 * registrations.
	 */
	private MultipartConfigElement multiPartConfig;
			
	@Override
	public void onStartup(ServletContext sc) {
		initLogging(sc);
		// The previous tag is saved so it can be put back at the end, and the new tag is set
		// before the first log line so startup messages carry it.
		String oldThreadSpecificInfo = LogManager.getThreadSpecificInfo();
		LogManager.setThreadSpecificInfo("*Initialization*");
		m_log.info("Starting TIBCO Tortenex Server " + ServerVersion.getProductVersion() + " (build ID: " + ServerVersion.getShortBuildId() + ")");
		XmlWebApplicationContext rootContext = initRootContext(sc);

		// The load-on-startup values set in these methods (2 for common services, 3 for the node
		// manager, 4 for the web player, 5 for the rest) decide the order in which the container
		// starts the servlets.
		initWebPlayerServlet(sc, rootContext);
		initCommonServicesServlet(sc, rootContext);
		initNodeManagerServlet(sc, rootContext);

		if(ServerVersion.getRelease() == Release.CLOUD) {
			initCloudProxyServlet(sc, rootContext);
		}
		
		addHttpSessionListener(sc, rootContext, "sessionTimeoutSessionListener");
        LogManager.setThreadSpecificInfo(oldThreadSpecificInfo);
	}

	private void initLogging(ServletContext sc) {
		// CXF reads this system property to choose its logger, so it is set before any context
		// that loads CXF is built.
		System.setProperty("org.apache.cxf.Logger", "org.apache.cxf.common.logging.Log4jLogger");
		WebApplicationContext.initialize(sc);
		LogManager.configure();
		 m_log = LogManager.getLogger(TortenexApplicationInitializer.class.getName());
		
		sc.addListener(new LoggerContextListener());
		System.setProperty("log4jdbc.spylogdelegator.name", "com.tortenex.dataaccess.DassSpyLogDelegator");
		System.setProperty("log4jdbc.auto.load.popular.drivers", "false");
	}
		

	private XmlWebApplicationContext initRootContext(ServletContext sc) {

		String[] rootConfigLocations = {
                "/WEB-INF/applicationContext.xml", 
				"/WEB-INF/cxf.xml",
				"/WEB-INF/applicationContext-common.xml",
                "/WEB-INF/applicationContext-common-dao.xml",
                "/WEB-INF/applicationContext-common-server.xml",
                "/WEB-INF/applicationContext-nodeManager-common.xml",
				"/WEB-INF/applicationContext-nodeManager-supervisor.xml",
                "/WEB-INF/applicationContext-nodeManager-tss.xml"};
		
		// When the bootconfig.file system property is set, it replaces the bootstrap.xml under
		// WEB-INF.
		String configuredBootconfigPath = System.getProperty("bootconfig.file");
		
		File bootstrapXmlFile = new File(configuredBootconfigPath == null ? sc.getRealPath("/WEB-INF/bootstrap.xml") : configuredBootconfigPath);
		
		DataSourceManager dataSourceManager = null;
		InputStream is = null;

		XmlWebApplicationContext rootContext = new XmlWebApplicationContext();
		try{
			dataSourceManager = new DataSourceManager(bootstrapXmlFile);
			String serverAlias = BootstrapConfigUtil.getServerAlias(bootstrapXmlFile);
			Guid serverId = BootstrapConfigUtil.getServerID(bootstrapXmlFile);
			ConfigurationProperties config = getConfig(dataSourceManager, serverAlias);
			// Must happen before the servlet methods run, since they read this field.
			multiPartConfig = createMultipartConfig(config);
			rootContext.setConfigLocations(rootConfigLocations);
			// addFirst gives a source the highest precedence. The bootstrap source added next goes
			// in front of this one, which still precedes the environment's default sources.
			rootContext.getEnvironment().getPropertySources().addFirst(new TortenexPropertySource("tortenex.configuration", config)); 
			Properties properties = new Properties();
			// put stores the Guid object itself, not its string form.
			properties.put("server.id", serverId);
			properties.put("server.alias", serverAlias);
			rootContext.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("tortenex.bootstrap", properties));
			
			// A fresh Properties object keeps the node manager values apart from the bootstrap
			// source registered just above.
			properties = new Properties();
		    //And lets load the node manager properties
			Resource nodeManagerResource = rootContext.getResource("classpath:nodemanager.properties");
			is = nodeManagerResource.getInputStream();
			if(is != null) {
				properties.load(is);
			} 
			// Server name and bundle version are written into the same object, so they replace any
			// same-named keys loaded from nodemanager.properties.
			populateServerNameAndVersion(dataSourceManager, serverId, properties);
			PropertySource nodeManagerPropertySource = new NodeManagerPropertySource("nodemanager.configuration", properties);
			// addLast gives these values the lowest precedence, so a key also present in the
			// configuration, bootstrap or default sources resolves from there.
			rootContext.getEnvironment().getPropertySources().addLast(nodeManagerPropertySource);
		} catch (IOException | DataSourceManagerException | ServerInitializationException e) {
			// A failure here stops startup. The RuntimeException from getConfig or
			// populateServerNameAndVersion is not caught here and stops startup too.
			m_log.error("Exception caught while attempting to load default properties.", e);
			throw new RuntimeException("Unable to load the configuration", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					m_log.trace("Could not close internal resource");
				}
			}	
			if(dataSourceManager != null ) {
				// The manager is destroyed whether setup succeeded or failed.
				dataSourceManager.destroy();
			}
		}
		// This listener refreshes the root context when the container fires contextInitialized;
		// the child contexts of the servlets depend on that refresh, because the root is their
		// parent.
		sc.addListener(new TortenexServerInitializer(rootContext));
		return rootContext;
    }

    private MultipartConfigElement createMultipartConfig(ConfigurationProperties cp) {            
        int maxFileSize = cp.getInteger("frontend.multipart-upload.max-file-size-mb", DEFAULT_MAX_FILE_SIZE_MB);
        int maxRequestSize = cp.getInteger("frontend.multipart-upload.max-request-size-mb", DEFAULT_MAX_REQUEST_SIZE_MB);
        int fileSizeTreshold = cp.getInteger("frontend.multipart-upload.file-size-threshold-mb", DEFAULT_FILE_SIZE_TRESHOLD_MB); 
        
        if (m_log.isDebugEnabled()) {
                m_log.debug(String.format("Creating new multipart config with max file size: %s MB, max request size: %s MB and file size threshold: %s MB", maxFileSize, maxRequestSize, fileSizeTreshold));
        }

        // Megabytes are decimal here: the default 10 gives 10 * 1,000,000 = 10,000,000 bytes. The
        // long cast makes the multiplication run in long arithmetic.
        long maxFileSizeBytes = maxFileSize * (long) Math.pow(10, 6);
        long maxRequestSizeBytes = maxRequestSize * (long) Math.pow(10, 6);
        int fileSizeTresholdBytes = fileSizeTreshold * (int) Math.pow(10, 6);
        
        return new MultipartConfigElement(null, maxFileSizeBytes, maxRequestSizeBytes, fileSizeTresholdBytes);
     }
	
	private static void addHttpSessionListener(ServletContext sc, XmlWebApplicationContext context, String beanName) {
		sc.addListener(new DelegatingHttpSessionListener(context, beanName));
	}

	private void initCommonServicesServlet(ServletContext sc, XmlWebApplicationContext rootContext) {
		// Add Spring MVC support with a servlet mapped to /rest/*
		String[] webPlayerConfigLocations = {
				"/WEB-INF/applicationContext-common-mvc.xml",
				"/WEB-INF/applicationContext-commonServices.xml",
				"/WEB-INF/applicationContext-scheduler.xml",
				"/WEB-INF/applicationContext-scheduler-cxf.xml" };

		XmlWebApplicationContext appContext = new XmlWebApplicationContext();
		appContext.setParent(rootContext);
		appContext.setConfigLocations(webPlayerConfigLocations);

		// addServlet returns null when a servlet with that name already exists, so each
		// registration method needs its own name.
		ServletRegistration.Dynamic dispatcher = sc.addServlet("spring-mvc",
				new DispatcherServlet(appContext));
		dispatcher.setLoadOnStartup(2);
		dispatcher.addMapping("/rest/*");
		dispatcher.setMultipartConfig(multiPartConfig);
	}

	private void initNodeManagerServlet(ServletContext sc, XmlWebApplicationContext rootContext) {

		// Add Spring MVC support with a servlet mapped to /nodemanager/*
		String[] webPlayerConfigLocations = {
				"/WEB-INF/applicationContext-nodeManagerWeb.xml" };

		XmlWebApplicationContext appContext = new XmlWebApplicationContext();
		appContext.setParent(rootContext);
		appContext.setConfigLocations(webPlayerConfigLocations);

		ServletRegistration.Dynamic dispatcher = sc
				.addServlet("spring-mvc-nodemanager", new DispatcherServlet(
						appContext));
		dispatcher.setLoadOnStartup(3);
		dispatcher.addMapping("/nodemanager/*");
		dispatcher.setMultipartConfig(multiPartConfig);
	}

	private void initWebPlayerServlet(ServletContext sc, XmlWebApplicationContext rootContext) {
		// Add Spring MVC support with a servlet mapped to /wp/*
		String[] webPlayerConfigLocations = { 
				"/WEB-INF/applicationContext-common-mvc.xml",
				"/WEB-INF/applicationContext-webPlayer.xml"};

		XmlWebApplicationContext appContext = new XmlWebApplicationContext();
		appContext.setParent(rootContext);
		appContext.setConfigLocations(webPlayerConfigLocations);

		ServletRegistration.Dynamic dispatcher = sc.addServlet("spring-mvc-wp",
				new DispatcherServlet(appContext));
		dispatcher.setLoadOnStartup(4);
		dispatcher.addMapping("/wp/*");

		// Add listener for routing
		addHttpSessionListener(sc, appContext, "routingSessionListener");
		sc.addListener(new DelegatingHttpSessionAttributeListener(appContext,
				"routingSessionListener"));
		
		// The web player context is passed as the parent, so the custom services servlet sees
		// beans from that context and from the root.
		initCustomServicesProxyServlet(sc, appContext);
	}

	private void initCloudProxyServlet(ServletContext sc, XmlWebApplicationContext rootContext) {

		// Add Spring MVC support with a servlet mapped to /tsc/*
		String[] webPlayerConfigLocations = { 
				"/WEB-INF/applicationContext-common-mvc.xml",
				"/WEB-INF/applicationContext-tscProxy.xml"};

		XmlWebApplicationContext appContext = new XmlWebApplicationContext();
		appContext.setParent(rootContext);
		appContext.setConfigLocations(webPlayerConfigLocations);

		ServletRegistration.Dynamic dispatcher = sc.addServlet("spring-mvc-tsc",
				new DispatcherServlet(appContext));
		dispatcher.setLoadOnStartup(5);
		dispatcher.addMapping("/tsc/*");
		dispatcher.setMultipartConfig(multiPartConfig);
	}
        private void initCustomServicesProxyServlet(ServletContext sc, XmlWebApplicationContext rootContext) {

                // Add Spring MVC support with a servlet mapped to /s/*
                String[] webPlayerConfigLocations = { 
                                "/WEB-INF/applicationContext-common-mvc.xml",
                                "/WEB-INF/applicationContext-customServices.xml"};
        
               XmlWebApplicationContext appContext = new XmlWebApplicationContext();
               appContext.setParent(rootContext);
               appContext.setConfigLocations(webPlayerConfigLocations);

               ServletRegistration.Dynamic dispatcher = sc.addServlet("spring-mvc-custom-services",
                                new DispatcherServlet(appContext));
               dispatcher.setLoadOnStartup(5);
               dispatcher.addMapping("/s/*");
               dispatcher.setMultipartConfig(multiPartConfig);
}


	private ConfigurationProperties getConfig(DataSourceManager dataSourceManager, String serverAlias) {
		try {
			// A DataSourceManagerException here is rethrown unchecked. The catch in
			// initRootContext does not handle it, so startup stops.
			return new ConfigurationPropertiesImpl(
					new UnionConfigurationProvider(new DatabaseConfigurationProvider(dataSourceManager.getDataSource()), null, serverAlias));
		} catch (DataSourceManagerException e) {
			m_log.error("Unable to retrieve the multipart configuration", e);
			throw new RuntimeException("Unable to load the configuration", e);
		} 
	}

	/** Populates the property values that depend on the server name or the installation, and records the
	 * product version of this server in the database.
	 */
	private void populateServerNameAndVersion(DataSourceManager dataSourceManager, Guid serverId , Properties properties) {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = dataSourceManager.getDataSource().getConnection();
			// Ordering by PRIORITY and reading only the first row picks the name with the smallest
			// priority value when a node has several. With no row, nodemanager.host and
			// server.name keep what nodemanager.properties supplied.
			pst = con.prepareStatement("select SERVERNAME FROM NODE_SERVER_INFO where NODE_ID = ? ORDER BY PRIORITY ASC");
			pst.setString(1, serverId.toString());		
			rs = pst.executeQuery();
			if (rs.next()) {
				String serverName = rs.getString(1);
				// A failed check throws CommandException, which the catch below turns into an
				// unchecked exception that stops startup.
				BootstrapConfigUtil.verifyServerNames("NODE_SERVER_INFO", serverName);
				properties.setProperty("nodemanager.host", serverName);
				properties.setProperty("server.name", serverName);
			}
			
			//Then populate the bundle version and document the updated version to the database
			ConnectionUtil.close(pst, rs);
			pst=null;
			rs=null;
			String productVersion = ServerVersion.getProductVersion();
			properties.setProperty("nodemanager.bundle.version", productVersion );
			pst = con.prepareStatement("UPDATE NODES set BUNDLE_VERSION = ? WHERE ID = ?");
			pst.setString(1, productVersion);
			pst.setString(2, serverId.toString());
			int updateCount = pst.executeUpdate();
			// The count is only logged: if no NODES row matches, startup still continues.
			if(updateCount != 1) {
				m_log.warn("Could not document the server version for " + serverId + ": " + productVersion);
			}
		} catch (DataSourceManagerException | SQLException | CommandException e) {
			m_log.error("Unable to retrieve the multipart configuration", e);
			throw new RuntimeException("Unable to load the configuration", e);
		} finally {
			// Runs on both paths, so the connection is released even when a query throws.
			ConnectionUtil.close(con, pst, rs);
		}
	}
}
