/*
 * Builds one server stack for the whole class on a test database. It copies the default
 * configuration resource, creates a user directory holding the user carl, deploys a test package
 * into the Production area, and initialises a DeploymentServlet through a mocked Spring context.
 * Each test then drives doGet as carl through get and checks either the body or the error sent: a
 * package download, the list of areas, and a 404 for an area not in that list. The order of setup
 * matters, because the deployment manager's init runs only after the deployment has been written.
 */
package com.tortenex.server.deployment;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.services.ServiceConfigurationManagerFactory;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.config.tool.FileContentStorage;
import com.tortenex.server.config.tool.FileDeploymentContent;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;
import com.tortenex.test.TestDeployment;
import com.tortenex.ws.deployments.ClientDeploymentHandler;
import com.tortenex.ws.deployments.ClientDeploymentWorkspace;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.web.context.WebApplicationContext;

/**
 * The deployment servlet as web.xml registers it, with the beans it looks up, handing out the
 * content of the test deployment that the deployment manager of the server database unpacked.
 */
public class DeploymentServletTest {

	/**
	 * Class-wide folder that holds the configuration file, the content storage, the test
	 * deployment and the servlet temp directory; JUnit deletes it after the class.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	private static DeploymentManager s_deploymentManager;
	private static DeploymentServlet s_servlet;

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File config = new File(s_dir.getRoot(), "configuration.xml");
		try (InputStream in = CreateDefaultConfigCommand.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml")) {
			Files.copy(in, config.toPath());
		}
		// The data source named deployment backs every manager and factory below, so all of them
		// share one database.
		PoolingDataSource dataSource = s_db.dataSource("deployment");
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		s_dataSourceManager = new DataSourceManager(dataSource);
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, new LdapConfigFactory(configProps));
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		// Creates carl in the database provider, so get can later fetch his principal.
		s_userDirectory.createUserPrincipal("carl", "secret", "Carl", null);

		// The areas are unpacked below the servlet container's temporary directory
		System.setProperty("javax.servlet.context.tempdir", s_dir.newFolder("temp").getPath());
		s_deploymentManager = new DeploymentManagerFactory(s_dataSourceManager, configProps).createDeploymentManager();
		ClientDeploymentHandler handler = new ClientDeploymentHandler(s_deploymentManager,
				new LicenseManagerFactory(s_dataSourceManager, s_userDirectory, configProps).createLicenseManager(),
				new ServiceConfigurationManagerFactory(dataSource).create(), new FileContentStorage(s_dir.getRoot()), s_userDirectory);
		// Deploys the written test deployment into the Production area as version 1.0 through a
		// workspace, then destroys the workspace; init runs afterwards, with the deployment
		// already stored.
		ClientDeploymentWorkspace workspace = handler.createWorkspace("Production");
		handler.addFile(workspace, new FileDeploymentContent(TestDeployment.write(s_dir.getRoot())));
		handler.deployWorkspace(workspace, "1.0", "Test deployment", false);
		workspace.destroy();
		s_deploymentManager.init();

		// The servlet fetches its beans from the root web application context attribute of its
		// ServletContext; only deploymentManager and roleManager are stubbed, so any other bean
		// name returns null.
		WebApplicationContext context = mock(WebApplicationContext.class);
		when(context.getBean("deploymentManager")).thenReturn(s_deploymentManager);
		when(context.getBean("roleManager")).thenReturn(s_userDirectory.getRoleManager());
		ServletContext servletContext = mock(ServletContext.class);
		when(servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE)).thenReturn(context);
		ServletConfig servletConfig = mock(ServletConfig.class);
		when(servletConfig.getServletContext()).thenReturn(servletContext);
		s_servlet = new DeploymentServlet();
		s_servlet.init(servletConfig);
	}

	@AfterClass
	public static void stop() {
		// Cleared first so the property does not leak into later test classes.
		System.clearProperty("javax.servlet.context.tempdir");
		// The user directory and the data source manager are assigned before the deployment
		// manager, so one null check guards all three destroy calls when setup failed partway.
		if (s_deploymentManager != null) {
			s_deploymentManager.destroy();
			s_userDirectory.destroy();
			s_dataSourceManager.destroy();
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	/** GETs the path as the user carl (no deployment administrator) and returns the body. */
	private static String get(String path, HttpServletResponse response) throws Exception {
		UserPrincipalImpl carl = s_userDirectory.getUserPrincipal("carl", "TORTENEX");
		ServletContext servletContext = s_servlet.getServletContext();
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getUserPrincipal()).thenReturn(carl);
		when(request.getPathInfo()).thenReturn(path);
		when(request.getSession()).thenReturn(mock(HttpSession.class));
		when(request.getServletContext()).thenReturn(servletContext);
		// Stubbed to an empty enumeration, so reading this header list yields no values.
		when(request.getHeaders("Accept-Encoding")).thenReturn(Collections.emptyEnumeration());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Every byte the servlet writes ends up in body; the stream always reports ready and
		// ignores write listeners, because doGet is called synchronously.
		when(response.getOutputStream()).thenReturn(new ServletOutputStream() {
			@Override
			public void write(int b) {
				body.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		});
		s_servlet.doGet(request, response);
		// The collected bytes are decoded as UTF-8, so the assertions compare text.
		return body.toString("UTF-8");
	}

	@Test
	public void aPackagesContentIsDownloaded() throws Exception {
		assertEquals("content of loader", get("/Production/Loader.cab", mock(HttpServletResponse.class)));
	}

	@Test
	public void theUsersAreasAreListed() throws Exception {
		String areas = get("/deployment-areas.xml", mock(HttpServletResponse.class));
		// Whitespace between tags is removed and the ends are trimmed, so the assertion does not
		// depend on how the XML is indented.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><deployment-areas><area>Production</area></deployment-areas>",
				areas.replaceAll(">\\s+<", "><").trim());
	}

	@Test
	public void anAreaTheUserHasNotIsNotFound() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		get("/Test/Loader.cab", response);
		// Fails unless sendError was called exactly once, with 404 and this message.
		verify(response).sendError(HttpServletResponse.SC_NOT_FOUND, "File Not Found");
	}
}
