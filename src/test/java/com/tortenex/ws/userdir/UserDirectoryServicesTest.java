/*
 * Builds a database-backed user directory over a test database, with an administrator and one user
 * in the group Testers, then publishes the ws.userdir service and the public ws.pub user directory
 * service on CXF's local transport. The public service is called through a typed JAX-WS proxy and
 * the other through a payload Dispatch with hand-written XML. Both run in the calling thread, so
 * the administrator security context set once at the end of start() applies to every call. The
 * tests share the directory: principals they create stay, so each test checks only names it
 * controls and undoes any membership change that other tests look at.
 */
package com.tortenex.ws.userdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.FileConfigurationProvider;
import com.tortenex.server.config.tool.CreateDefaultConfigCommand;
import com.tortenex.server.config.tool.StandAloneApplicationContext;
import com.tortenex.server.ldap.LdapConfigFactory;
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
import com.tortenex.ws.pub.GroupName;
import com.tortenex.ws.pub.PrincipalName;
import com.tortenex.ws.pub.TortenexPrincipal;
import com.tortenex.ws.pub.UserDirectoryServiceImpl;
import com.tortenex.ws.pub.UserName;

import java.io.ByteArrayInputStream;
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
 * The user directory web services (the one of ws.userdir and the public one of ws.pub), published as
 * the server publishes them and called with SOAP messages, over the user directory that the server
 * builds (the SQL Server provider through ProviderFactory) on the stand-in database.
 */
public class UserDirectoryServicesTest {

	/**
	 * Namespace of the ws.userdir payloads, used for the Dispatch's service and port names and for
	 * the request element built in call().
	 */
	private static final String NS = "http://userdir.example/ws/2008/10/userdir.xsd";

	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	private static Endpoint s_service;
	private static Endpoint s_publicService;
	private static com.tortenex.ws.pub.UserDirectoryService s_public;
	private static Dispatch<Source> s_dispatch;

	@BeforeClass
	public static void start() throws Exception {
		s_db = TestDatabase.start();
		File config = new File(s_dir.getRoot(), "configuration.xml");
		// FileConfigurationProvider reads a file, so the default configuration resource is copied
		// into the temporary folder first.
		try (InputStream in = CreateDefaultConfigCommand.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml")) {
			Files.copy(in, config.toPath());
		}
		PoolingDataSource dataSource = s_db.dataSource("userdir");

		// The user directory as context/users.xml builds it
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new FileConfigurationProvider(config));
		s_dataSourceManager = new DataSourceManager(dataSource);
		LdapConfigFactory ldapConfigFactory = new LdapConfigFactory(configProps);
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, ldapConfigFactory);
		// The directory gets only the database provider from the factory; the other constructor
		// arguments are left null.
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);
		StandAloneApplicationContext.initialize().addBean("userDirectory", s_userDirectory);

		s_userDirectory.createUserPrincipal("admin", "secret", "Admin", null);
		// All service calls run as this user, which is put into the administrator group here.
		s_userDirectory.addMembers(PrincipalConstants.getAdministratorGroup(),
				Collections.singletonList(s_userDirectory.getUserPrincipal("admin", "TORTENEX")));
		// The e-mail address is set so the getUserByName test can find it in the response.
		s_userDirectory.createUserPrincipal("alice", "secret", "Alice A", "alice@example.com");
		GroupPrincipalImpl testers = s_userDirectory.createGroupPrincipal("Testers", "Testers", null);
		s_userDirectory.addMembers(testers, Collections.singletonList(s_userDirectory.getUserPrincipal("alice", "TORTENEX")));

		s_service = Endpoint.publish("local://userdir", new UserDirectoryService(s_userDirectory, configProps, null, null));
		s_publicService = Endpoint.publish("local://pub/userdir", new UserDirectoryServiceImpl(s_userDirectory));

		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(com.tortenex.ws.pub.UserDirectoryService.class);
		factory.setAddress("local://pub/userdir");
		s_public = (com.tortenex.ws.pub.UserDirectoryService) factory.create();
		// The call runs in this thread, so the service sees the request context set up below.
		ClientProxy.getClient(s_public).getRequestContext().put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);

		Service service = Service.create(new QName(NS, "UserDirectoryServiceService"));
		QName port = new QName(NS, "UserDirectoryServicePort");
		service.addPort(port, SOAPBinding.SOAP11HTTP_BINDING, "local://userdir");
		// In PAYLOAD mode only the body element crosses the Dispatch; CXF adds and strips the SOAP
		// envelope.
		s_dispatch = service.createDispatch(port, Source.class, Service.Mode.PAYLOAD);
		s_dispatch.getRequestContext().put(LocalConduit.DIRECT_DISPATCH, Boolean.TRUE);

		// This context is set last and never changed, so every test runs as the administrator;
		// stop() clears it with RequestContext.reset().
		RequestContext.getCurrent().setSecurityContext(new InternalSecurityContext("admin", "TORTENEX", AuthMethod.USERNAME_PASSWORD, null), false);
	}

	@AfterClass
	public static void stop() {
		// The null checks let cleanup run after a partial start(), stopping the endpoints before
		// the directory and the data source and closing the database last.
		RequestContext.reset();
		if (s_service != null) {
			s_service.stop();
			s_publicService.stop();
		}
		if (s_userDirectory != null) {
			s_userDirectory.destroy();
			s_dataSourceManager.destroy();
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	/** Sends the operation's payload to the ws.userdir service and returns the response payload. */
	private static String call(String operation, String arguments) throws Exception {
		// For call("getMembers", "<group>g</group>") it sends <ns:getMembers
		// xmlns:ns="NS"><group>g</group></ns:getMembers>; the arguments go in unescaped, and the
		// response Source is serialized to a string with an identity transform.
		Source response = s_dispatch.invoke(new StreamSource(new StringReader("<ns:" + operation + " xmlns:ns=\"" + NS + "\">" + arguments
				+ "</ns:" + operation + ">")));
		StringWriter xml = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(response, new StreamResult(xml));
		return xml.toString();
	}

	/**
	 * Collects the principal names and sorts them, so a comparison does not depend on the order
	 * the service returns; an empty list gives an empty list.
	 */
	private static List<String> names(List<? extends TortenexPrincipal> principals) {
		String[] names = new String[principals.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = principals.get(i).getName().getName();
		}
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	public void usersAndGroupsAreFound() throws Exception {
		String user = call("getUserByName", "<name>alice</name><domainName>TORTENEX</domainName>");
		assertTrue(user, user.contains("alice") && user.contains("Alice A") && user.contains("alice@example.com"));
		String groups = call("getGroups", "<regularExpression>Test*</regularExpression>");
		assertTrue(groups, groups.contains("Testers"));
		// The search must return only the one matching user, which holds as long as no test
		// creates another principal whose name matches.
		assertEquals(Arrays.asList("alice"), names(s_public.searchUsers("alice", 10)));
		assertEquals("Testers", s_public.getGroupByName(new GroupName("Testers", "TORTENEX")).getName().getName());
	}

	@Test
	public void membersAreAddedListedAndRemoved() throws Exception {
		GroupName testers = new GroupName("Testers", "TORTENEX");
		s_userDirectory.createUserPrincipal("bob", "secret", "Bob", null);
		// The new user is created directly in the directory and then added through the public
		// service by name.
		s_public.addMembers(testers, Collections.<PrincipalName>singletonList(new UserName("bob", "TORTENEX")));
		assertEquals(Arrays.asList("alice", "bob"), names(s_public.getMembers(testers)));
		String group = call("getGroupByName", "<name>Testers</name><domainName>TORTENEX</domainName>");
		// Cuts the guid element, tags included, out of the ws.userdir response, from the index of
		// <guid> to the index of </guid> plus its 7 characters: ...<guid>g</guid>... gives
		// <guid>g</guid>. Without the tag, indexOf returns -1 and substring throws. The element is
		// then sent back inside the group argument of getMembers.
		String guid = group.substring(group.indexOf("<guid>"), group.indexOf("</guid>") + 7);
		String members = call("getMembers", "<group>" + guid + "<name>Testers</name></group>");
		assertTrue(members, members.contains("bob"));

		s_public.removeMembers(testers, Collections.<PrincipalName>singletonList(new UserName("bob", "TORTENEX")));
		// Removing the user again leaves Testers with only the member it got in start(), which the
		// other tests assume.
		assertEquals(Arrays.asList("alice"), names(s_public.getMembers(testers)));
	}

	@Test
	public void unknownPrincipalsGiveTheServicesFaults() throws Exception {
		try {
			s_public.addMembers(new GroupName("Testers", "TORTENEX"), Collections.<PrincipalName>singletonList(new UserName("nosuch", "TORTENEX")));
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("No user principal with the name nosuch exists.", e.getMessage());
		}
		try {
			// The guid and the name match no group, and the fault message shows both as
			// name[guid].
			call("getMembers", "<group><guid>8e1d5f6a-0000-4000-8000-000000000001</guid><name>Nosuch</name></group>");
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("No group principal Nosuch[8e1d5f6a-0000-4000-8000-000000000001] exists.", e.getMessage());
		}
		s_userDirectory.createGroupPrincipal("Inner", "Inner", null);
		s_userDirectory.createGroupPrincipal("Outer", "Outer", null);
		// Outer now contains Inner, so making Outer a member of Inner would close a cycle and must
		// be refused.
		s_public.addMembers(new GroupName("Outer", "TORTENEX"), Collections.<PrincipalName>singletonList(new GroupName("Inner", "TORTENEX")));
		try {
			s_public.addMembers(new GroupName("Inner", "TORTENEX"), Collections.<PrincipalName>singletonList(new GroupName("Outer", "TORTENEX")));
			fail();
		} catch (SOAPFaultException e) {
			assertEquals("Invalid argument: Group Outer cannot be a member of group Inner, since that would create a circular membership graph.", e.getMessage());
		}
	}

	@Test
	public void textDataRowEndingInAnEmptyCellIsRead() throws Exception {
		// The text starts with a byte order mark and a header line, then one line for the column
		// names, one for the column types and one data row. Every cell is followed by a semicolon,
		// so the data row holds two cells, the second one empty, and the parser must keep that
		// cell rather than drop it.
		String text = "\uFEFF\\! filetype=Tortenex.DataFormat.Text; version=1.0;\r\nName;Email;\r\nString;String;\r\nbob;;\r\n";
		TortenexTextDataParser parser = new TortenexTextDataParser(new ByteArrayInputStream(text.getBytes("UTF-8")));
		assertEquals(Arrays.asList("bob", ""), Arrays.asList(parser.getRowIterator().next().getValuesAsStringArray()));
	}
}
