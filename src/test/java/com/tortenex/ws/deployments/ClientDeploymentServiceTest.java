/*
 * Runs the client deployment service end to end over SOAP against a real test database. start
 * builds the configuration, user directory, deployment, license and attachment managers. It then
 * puts the test deployment into the Production area through a ClientDeploymentHandler workspace
 * and publishes the service on an in-process local endpoint. Each test goes through call, which
 * picks the caller by setting the security context on the current RequestContext, wraps the
 * operation and its argument elements into one payload element, and returns the response as an XML
 * string. fault expects a SOAPFaultException with an exact message instead. The static state is
 * shared by all tests and released in stop.
 */
package com.tortenex.ws.deployments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.tortenex.server.deployment.DeploymentManagerMSSQLGeneric;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.config.AuthMethod;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;
import com.tortenex.test.TestDeployment;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManagerFactory;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Collections;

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

import org.apache.cxf.transport.local.LocalConduit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The client deployment service, built as context/deployment.xml builds it (the deployment manager
 * that DeploymentManagerFactory chooses for the server database) and called with SOAP messages,
 * after the test deployment has been put into the Production area as update-deployment does it.
 */
public class ClientDeploymentServiceTest {

	/**
	 * Namespace of the payload element that call builds and of the service and port QNames given
	 * to the client; a mismatch here would make the dispatched request miss the published
	 * operation.
	 */
	private static final String NS = "http://tortenex.tibco.com/ws/2009/05/deployment.xsd";

	/**
	 * The folder is created before start and deleted after stop. It holds the copied
	 * configuration, the temp directory the areas are unpacked into, and the written test
	 * deployment, so none of them outlive the class.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	private static DeploymentManager s_deploymentManager;
	private static AttachmentManagerFactory s_attachmentManagerFactory;
	private static Endpoint s_service;
	/**
	 * Shared by all tests; each call goes through it and so carries the DIRECT_DISPATCH flag set
	 * in start.
	 */
	private static Dispatch<Source> s_dispatch;

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File config = new File(s_dir.getRoot(), "configuration.xml");
		// Files.copy without options throws if the target exists; the temporary folder is new for
		// each class run, so the copy succeeds once.
		try (InputStream in = CreateDefaultConfigCommand.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml")) {
			Files.copy(in, config.toPath());
		}
		PoolingDataSource dataSource = s_db.dataSource("deployment");
		// The configuration is read from the copied file, so every component built below sees the
		// same default settings.
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		s_dataSourceManager = new DataSourceManager(dataSource);
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, new LdapConfigFactory(configProps));
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		// Registered so that code looking up the bean named userDirectory in the stand-alone
		// context finds this same instance.
		StandAloneApplicationContext.initialize().addBean("userDirectory", s_userDirectory);
		s_userDirectory.createUserPrincipal("admin", "secret", "Admin", null);
		// admin is made a member of the administrator group, which the service's privilege checks
		// accept.
		s_userDirectory.addMembers(PrincipalConstants.getAdministratorGroup(),
				Collections.singletonList(s_userDirectory.getUserPrincipal("admin", "TORTENEX")));
		// carl belongs to no group and is the caller the refusal tests expect to be rejected.
		s_userDirectory.createUserPrincipal("carl", "secret", "Carl", null);

		// As context/deployment.xml builds them; the areas are unpacked below the servlet container's temporary directory
		System.setProperty("javax.servlet.context.tempdir", s_dir.newFolder("temp").getPath());
		// The factory picks the manager class from the database behind the data source;
		// theDeploymentManagerOfSqlServerIsChosen checks which one it picked.
		s_deploymentManager = new DeploymentManagerFactory(s_dataSourceManager, configProps).createDeploymentManager();
		// init has to run before the manager is handed to the handler and the service below.
		s_deploymentManager.init();
		LicenseManager licenseManager = new LicenseManagerFactory(s_dataSourceManager, s_userDirectory, configProps).createLicenseManager();
		s_attachmentManagerFactory = new AttachmentManagerFactory(configProps);
		// The factory is initialized before the static getAttachmentManager call on the next line,
		// which hands the service its attachment manager.
		s_attachmentManagerFactory.init();
		ClientDeploymentService service = new ClientDeploymentService(s_deploymentManager, licenseManager, s_userDirectory.getRoleManager(),
				AttachmentManagerFactory.getAttachmentManager(), s_userDirectory, new ServiceConfigurationManagerFactory(dataSource).create());

		// The deployment of update-deployment
		ClientDeploymentHandler handler = new ClientDeploymentHandler(s_deploymentManager, licenseManager,
				new ServiceConfigurationManagerFactory(dataSource).create(), new FileContentStorage(s_dir.getRoot()), s_userDirectory);
		// The workspace targets the Production area, the one the tests query with getDistribution.
		ClientDeploymentWorkspace workspace = handler.createWorkspace("Production");
		handler.addFile(workspace, new FileDeploymentContent(TestDeployment.write(s_dir.getRoot())));
		// Deploys the workspace's content as version 1.0 with a description; destroy afterwards
		// releases the workspace once its content is deployed.
		handler.deployWorkspace(workspace, "1.0", "Test deployment", false);
		workspace.destroy();

		s_service = Endpoint.publish("local://deployment", service);
		Service client = Service.create(new QName(NS, "ClientDeploymentServiceService"));
		QName port = new QName(NS, "ClientDeploymentServicePort");
		client.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, "local://deployment");
		// PAYLOAD mode means the Source sent and received is only the body element, with no SOAP
		// envelope around it.
		s_dispatch = client.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
		// The call runs in this thread, so the service sees the request context set below.
		s_dispatch.getRequestContext().put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);
	}

	@AfterClass
	public static void stop() {
		RequestContext.reset();
		System.clearProperty("javax.servlet.context.tempdir");
		// The null checks let stop run after a start that failed before these fields were set.
		if (s_service != null) {
			s_service.stop();
		}
		if (s_deploymentManager != null) {
			s_attachmentManagerFactory.destroy();
			s_deploymentManager.destroy();
			s_userDirectory.destroy();
			s_dataSourceManager.destroy();
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	/**
	 * Example: call("admin", "getDistribution", "<area>Production</area>") sends one
	 * getDistribution element in the NS namespace holding the area element. arguments are inserted
	 * as they are, so they must already be well-formed XML.
	 */
	private static String call(String user, String operation, String arguments) throws Exception {
		// The security context is set on this thread's RequestContext; the service reads it
		// because direct dispatch keeps the call on this thread.
		RequestContext.getCurrent().setSecurityContext(new InternalSecurityContext(user, "TORTENEX", AuthMethod.USERNAME_PASSWORD, null), false);
		Source response = s_dispatch.invoke(new StreamSource(new StringReader("<ns:" + operation + " xmlns:ns=\"" + NS + "\">" + arguments
				+ "</ns:" + operation + ">")));
		StringWriter xml = new StringWriter();
		// An identity transformer turns the response Source into text, so tests check the result
		// by substring.
		TransformerFactory.newInstance().newTransformer().transform(response, new StreamResult(xml));
		return xml.toString();
	}

	private static void fault(String message, String user, String operation, String arguments) throws Exception {
		try {
			call(user, operation, arguments);
			// fail throws an AssertionError, which the catch below does not take, so a call that
			// returns normally fails the test.
			fail();
		} catch (SOAPFaultException e) {
			// The whole fault message must match exactly, not just a part of it.
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void theDeploymentManagerOfSqlServerIsChosen() {
		assertEquals(DeploymentManagerMSSQLGeneric.class, s_deploymentManager.getClass());
		assertTrue(s_deploymentManager.isInitialized());
	}

	@Test
	public void theAreasDistributionListsItsPackages() throws Exception {
		String distribution = call("admin", "getDistribution", "<area>Production</area>");
		assertTrue(distribution, distribution.contains("<name>Loader</name>") && distribution.contains("<name>Setup Launcher</name>")
				&& distribution.contains("<name>Starter</name>"));
		// An identifier the test deployment is expected to have put into the Production area's
		// distribution.
		assertTrue(distribution, distribution.contains("0350d7b3-0a7b-4389-b3aa-1fbbd5b3fd12"));
	}

	@Test
	public void aMissingPackageGivesTheServicesFault() throws Exception {
		// An unknown package id yields the service's generic internal error fault rather than a
		// specific one.
		fault("An internal server error occurred.", "admin", "getPackage", "<packageID>9a0c6e1d-0000-4e2a-8b3c-0d1e2f3a4b09</packageID>");
		// A known package id gives a normal response with a return element.
		assertTrue(call("admin", "getPackage", "<packageID>9a0c6e1d-2222-4e2a-8b3c-0d1e2f3a4b02</packageID>").contains("return"));
	}

	@Test
	public void aUserWhoIsNoDeploymentAdministratorIsRefused() throws Exception {
		// carl is rejected because he is in no administrator group.
		fault("The user does not have the privileges needed to perform the operation.", "carl", "getDistribution", "<area>Production</area>");
	}

	@Test
	public void aRefusedAddFileLeavesTheAttachment() throws Exception {
		AttachmentOutputStream out = AttachmentManagerFactory.getAttachmentManager().createOutputStream();
		out.write(new byte[] { 1, 2, 3 });
		// The attachment exists before the call, so the test can check afterwards that a refused
		// addFile did not remove it.
		Attachment attachment = out.toAttachment();
		fault("The user does not have the privileges needed to perform the operation.", "carl", "addFile",
				"<attachmentID>" + attachment.getId() + "</attachmentID>");
		// The attachment can still be looked up by its id after carl was refused.
		assertNotNull(AttachmentManagerFactory.getAttachmentManager().getAttachment(attachment.getId()));
	}
}
