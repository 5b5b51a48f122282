/*
 * Builds a user directory, a license manager and a deployment over a test database, publishes the
 * ws.licenses service and the public ws.pub license service on CXF's in-process local transport,
 * and calls them as different users. The public service is reached through a JAX-WS proxy and the
 * other through a payload Dispatch with hand-written XML. Both are set to run each call in the
 * calling thread, which is how the security context that as() puts on the thread's RequestContext
 * reaches the service. All state is built once in start(), and each test only reads it or makes
 * calls that are refused, so the tests can run in any order.
 */
package com.tortenex.ws.pub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.services.ServiceConfigurationManagerFactory;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.config.tool.FileContentStorage;
import com.tortenex.server.config.tool.FileDeploymentContent;
import com.tortenex.server.config.tool.StandAloneApplicationContext;
import com.tortenex.server.deployment.DeploymentManager;
import com.tortenex.server.deployment.DeploymentManagerFactory;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;
import com.tortenex.test.TestDeployment;
import com.tortenex.ws.deployments.ClientDeploymentHandler;
import com.tortenex.ws.deployments.ClientDeploymentWorkspace;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Endpoint;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPBinding;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.local.LocalConduit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The license web services (the one of ws.licenses and the public one of ws.pub), published as
 * context/deployment.xml publishes them and called with SOAP messages. The licenses are the ones the
 * test deployment registers (and grants to the Administrator group); the group Analysts is given
 * Tortenex.Dxp.Professional with createInformationLink only, as set-license does.
 */
public class LicenseServicesTest {

	/**
	 * Target namespace of the ws.licenses payloads; it qualifies the Dispatch's service and port
	 * names and the request element that call() writes.
	 */
	private static final String NS = "http://tortenex.tibco.com/ws/2008/11/licenses.xsd";

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	private static DeploymentManager s_deploymentManager;
	private static LicenseManager s_licenseManager;
	private static Endpoint s_service;
	private static Endpoint s_publicService;
	private static LicenseService s_public;
	private static Dispatch<Source> s_dispatch;

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File config = new File(s_dir.getRoot(), "configuration.xml");
		// FileConfigurationProvider reads from a file, so the default configuration shipped as a
		// class-path resource is copied into the temporary folder first.
		try (InputStream in = CreateDefaultConfigCommand.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml")) {
			Files.copy(in, config.toPath());
		}
		PoolingDataSource dataSource = s_db.dataSource("licenses");
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		s_dataSourceManager = new DataSourceManager(dataSource);
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, new LdapConfigFactory(configProps));
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		StandAloneApplicationContext.initialize().addBean("userDirectory", s_userDirectory);
		s_userDirectory.createUserPrincipal("admin", "secret", "Admin", null);
		// Putting this user in the administrator group lets the calls made as admin through, while
		// the Analysts member is refused the change in onlyAnAdministratorChangesLicenses.
		s_userDirectory.addMembers(PrincipalConstants.getAdministratorGroup(),
				Collections.singletonList(s_userDirectory.getUserPrincipal("admin", "TORTENEX")));
		s_userDirectory.createUserPrincipal("anna", "secret", "Anna", null);
		// This user belongs to no group and so holds no license; the tests use it for the empty
		// case.
		s_userDirectory.createUserPrincipal("carl", "secret", "Carl", null);
		GroupPrincipalImpl analysts = s_userDirectory.createGroupPrincipal("Analysts", "Analysts", null);
		s_userDirectory.addMembers(analysts, Collections.singletonList(s_userDirectory.getUserPrincipal("anna", "TORTENEX")));

		s_licenseManager = new LicenseManagerFactory(s_dataSourceManager, s_userDirectory, configProps).createLicenseManager();
		// The deployment registers the licenses (as update-deployment does)
		s_deploymentManager = new DeploymentManagerFactory(dataSource, configProps, false).createDeploymentManager();
		s_deploymentManager.init();
		// The licenses used below exist only once this deployment is made, so it runs before the
		// group's license is set; openFile is then passed as an excluded function, which leaves
		// createInformationLink as the group's one function, as the first test expects.
		ClientDeploymentHandler handler = new ClientDeploymentHandler(s_deploymentManager, s_licenseManager,
				new ServiceConfigurationManagerFactory(dataSource).create(), new FileContentStorage(s_dir.getRoot()), s_userDirectory);
		ClientDeploymentWorkspace workspace = handler.createWorkspace("Production");
		handler.addFile(workspace, new FileDeploymentContent(TestDeployment.write(s_dir.getRoot())));
		handler.deployWorkspace(workspace, "1.0", "Test deployment", false);
		workspace.destroy();
		// As set-license -g Analysts -l Tortenex.Dxp.Professional -f createInformationLink does
		s_licenseManager.setLicenseAndExcludedFunctionsForGroup(analysts.getGuid(), "Tortenex.Dxp.Professional", Arrays.asList("openFile"));

		s_service = Endpoint.publish("local://licenses", new com.tortenex.ws.licenses.LicenseService(s_licenseManager,
				s_userDirectory.getRoleManager(), s_userDirectory));
		s_publicService = Endpoint.publish("local://pub/licenses", new LicenseServiceImpl(new LicenseUtil(s_userDirectory, s_licenseManager)));

		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(LicenseService.class);
		factory.setAddress("local://pub/licenses");
		s_public = (LicenseService) factory.create();
		// The calls run in this thread, so the services see the request context set below.
		ClientProxy.getClient(s_public).getRequestContext().put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);
		Service service = Service.create(new QName(NS, "LicenseServiceService"));
		QName port = new QName(NS, "LicenseServicePort");
		service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, "local://licenses");
		// In PAYLOAD mode call() sends and receives only the body element, and CXF supplies the
		// SOAP envelope.
		s_dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
		s_dispatch.getRequestContext().put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);
	}

	@AfterClass
	public static void stop() {
		// Clears the security context that as() left on this thread. The null checks let cleanup
		// run after start() failed partway, releasing only what was created, with the endpoints
		// first and the database last.
		RequestContext.reset();
		if (s_service != null) {
			s_service.stop();
			s_publicService.stop();
		}
		if (s_deploymentManager != null) {
			s_deploymentManager.destroy();
			s_userDirectory.destroy();
			s_dataSourceManager.destroy();
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	private static void as(String user) {
		// Replaces the current thread's security context with one for the given user,
		// authenticated by user name and password; it applies to later calls because both clients
		// dispatch in this thread.
		RequestContext.getCurrent().setSecurityContext(new InternalSecurityContext(user, "TORTENEX", AuthMethod.USERNAME_PASSWORD, null), false);
	}

	private static String call(String operation, String arguments) throws Exception {
		// Wraps the argument XML, unescaped, in the operation element of NS: call("getLicenses",
		// "<username>u</username>") sends <ns:getLicenses
		// xmlns:ns="NS"><username>u</username></ns:getLicenses>. The response payload is
		// serialized to a string with an identity transform.
		Source response = s_dispatch.invoke(new StreamSource(new StringReader("<ns:" + operation + " xmlns:ns=\"" + NS + "\">" + arguments
				+ "</ns:" + operation + ">")));
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(response, new StreamResult(xml));
		return xml.toString();
	}

	@Test
	public void aUsersFunctionsFollowTheGroupsLicense() throws Exception {
		as("admin");
		UserName anna = new UserName("anna", "TORTENEX");
		// The Analysts member holds only the license set on its group, and of that license's
		// functions only createInformationLink remains, because openFile was excluded.
		assertEquals(Arrays.asList("Tortenex.Dxp.Professional"), s_public.getLicensesForUser(anna));
		assertEquals(Arrays.asList("createInformationLink"), s_public.getFunctionsForUser(anna, "Tortenex.Dxp.Professional"));
		// An empty list arrives as no elements at all
		List<String> none = s_public.getLicensesForUser(new UserName("carl", "TORTENEX"));
		assertTrue(String.valueOf(none), none == null || none.isEmpty());

		as("anna");
		// Called as the Analysts member on the ws.licenses service, the response names the license
		// and also the excluded openFile, but not the InformationModeler license that the group
		// was never given.
		String licenses = call("getLicenses", "<username>anna</username>");
		assertTrue(licenses, licenses.contains("Tortenex.Dxp.Professional") && licenses.contains("openFile"));
		assertFalse(licenses, licenses.contains("Tortenex.Dxp.InformationModeler"));
	}

	@Test
	public void aUserWithoutTheLicenseIsRefusedWhatItGates() throws Exception {
		// The information link check passes through the createInformationLink function left on the
		// group; the user outside any group fails it, and the Analysts member lacks the
		// InformationModeler license.
		assertTrue(s_licenseManager.isInformationLinkCreator(s_userDirectory.getUserPrincipal("anna", "TORTENEX")));
		assertFalse(s_licenseManager.isInformationLinkCreator(s_userDirectory.getUserPrincipal("carl", "TORTENEX")));
		assertFalse(s_licenseManager.isInformationModeler(s_userDirectory.getUserPrincipal("anna", "TORTENEX")));
	}

	@Test
	public void onlyAnAdministratorChangesLicenses() throws Exception {
		as("anna");
		try {
			// The Analysts member may not change its own group's license; the refused call leaves
			// the group's setting as start() made it.
			s_public.setLicenseAndFunctionsForGroup(new GroupName("Analysts", "TORTENEX"), "Tortenex.Dxp.Professional", Arrays.asList("openFile"));
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("You do not have sufficient privileges for this action.", e.getMessage());
		}
		as("admin");
		try {
			// An unknown license name is a fault even for an administrator.
			s_public.getFunctionsForUser(new UserName("anna", "TORTENEX"), "Tortenex.Dxp.Nope");
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("No license: Tortenex.Dxp.Nope exists.", e.getMessage());
		}
	}
}
