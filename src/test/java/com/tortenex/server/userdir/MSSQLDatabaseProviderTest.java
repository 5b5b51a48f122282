/*
 * Checks that the user directory resolves nested group memberships transitively, and that a group
 * CSV without a member domain column still imports. setUp builds each test a new database, a
 * provider chosen from the classpath configuration and a user directory over them. tearDown closes
 * these again in reverse order of creation.
 */
package com.tortenex.server.userdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.StreamConfigurationProvider;
import com.tortenex.server.jaas.config.JaasInitializer;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Nested group memberships read by the SQL Server provider's recursive queries on the stand-in
 * SQL Server database.
 */
public class MSSQLDatabaseProviderTest {

	private TestDatabase m_db;
	private DataSourceManager m_dataSourceManager;
	private UserDirectoryImpl m_userDirectory;

	@Before
	public void setUp() throws Exception {
		m_db = TestDatabase.start();
		PoolingDataSource dataSource = m_db.dataSource("Test");
		m_dataSourceManager = new DataSourceManager(dataSource);
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new StreamConfigurationProvider(
				MSSQLDatabaseProviderTest.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml"), null));
		new JaasInitializer(configProps).init();
		ProviderFactory providerFactory = new ProviderFactory(configProps, m_dataSourceManager, new LdapConfigFactory(configProps, 1000L, 4));
		DatabaseProvider provider = providerFactory.createDatabaseProvider();
		// Fails early if the configuration and driver select a provider other than the SQL Server
		// one.
		assertTrue(provider instanceof MSSQLDatabaseProvider);
		m_userDirectory = new UserDirectoryImpl(configProps, provider, null, providerFactory, null);
	}

	@After
	public void tearDown() {
		// Directory first, then the pool manager, then the database server, the reverse of setUp.
		m_userDirectory.destroy();
		m_dataSourceManager.destroy();
		m_db.close();
	}

	/**
	 * Collects names into a set, so the order and duplicates of the returned groups don't affect
	 * the comparisons.
	 */
	private static Set<String> names(List<GroupPrincipalImpl> groups) {
		Set<String> names = new HashSet<String>();
		for (GroupPrincipalImpl group : groups) {
			names.add(group.getName());
		}
		return names;
	}

	@Test
	public void userAndGroupGetEveryAncestorGroup() throws Exception {
		GroupPrincipalImpl inner = m_userDirectory.createGroupPrincipal("inner", "Inner", null);
		GroupPrincipalImpl middle = m_userDirectory.createGroupPrincipal("middle", "Middle", null);
		GroupPrincipalImpl outer = m_userDirectory.createGroupPrincipal("outer", "Outer", null);
		// Never linked to anything, so its absence below shows that unrelated groups are left out.
		m_userDirectory.createGroupPrincipal("other", "Other", null);
		UserPrincipalImpl user = m_userDirectory.createUserPrincipal("nina", "secret1", "Nina", null);
		m_userDirectory.addMembers(inner, Collections.singletonList(user));
		m_userDirectory.addMembers(middle, Collections.singletonList(inner));
		// The chain is nina in inner, inner in middle and middle in outer, so nina reaches outer
		// through two levels of nesting.
		m_userDirectory.addMembers(outer, Collections.singletonList(middle));

		// A user outside the ANONYMOUS domain is also in Everyone.
		assertEquals(new HashSet<String>(Arrays.asList("inner", "middle", "outer", "Everyone")),
				names(m_userDirectory.getGroupsRecursive(user)));
		// A group's ancestors include neither the group itself nor Everyone.
		assertEquals(new HashSet<String>(Arrays.asList("middle", "outer")), names(m_userDirectory.getGroupsRecursive(inner)));
		assertTrue(m_userDirectory.isMember(outer, user));
	}

	@Test
	public void groupWithoutMembersImportsWithoutMemberDomainColumn() throws Exception {
		// Semicolon-separated, with a header row and one group whose member name and member type
		// are empty, and with no member domain column.
		String csv = "Group name;Member name;Member type\r\nlonely;;\r\n";
		ImportExportUtil.importGroups(m_userDirectory, false, true, false, true,
				new BufferedInputStream(new ByteArrayInputStream(csv.getBytes("UTF-8"))));
		// The imported group is looked up in the TORTENEX domain.
		assertNotNull(m_userDirectory.getGroupPrincipal("lonely", "TORTENEX"));
	}
}
