/*
 * Tests PreferenceManager against a test database, with all components built once in setUp: the
 * data source, the configuration read from a classpath resource, JAAS initialization, the user
 * directory, and the storage provider that the factory chooses. Setup asserts that this provider
 * is the SQL Server implementation. Both tests create principals through the shared directory and
 * write through the shared manager, so their rows stay in the database for the rest of the class.
 * The first test checks stored values and group inheritance through a synchronization diff. The
 * second checks that a preference object key owned by one user cannot be written by another user.
 */
package com.tortenex.server.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.StreamConfigurationProvider;
import com.tortenex.server.jaas.config.JaasInitializer;
import com.tortenex.server.ldap.LdapConfigFactory;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.ProviderFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.sql.DataSourceManager;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;

import java.util.Collections;
import java.util.Date;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Preferences of users and groups stored on the stand-in SQL Server database through the
 * provider that the server's factory picks for it.
 */
public class PreferenceManagerTest {

	/**
	 * Shared by every test and closed last in tearDown, after the components that use its
	 * connections.
	 */
	private static TestDatabase s_db;
	private static DataSourceManager s_dataSourceManager;
	private static UserDirectoryImpl s_userDirectory;
	/**
	 * Built once over the factory's provider, so preferences written by one test remain visible to
	 * later ones.
	 */
	private static PreferenceManager s_manager;

	@BeforeClass
	public static void setUp() throws Exception {
		s_db = TestDatabase.start();
		PoolingDataSource dataSource = s_db.dataSource("Test");
		s_dataSourceManager = new DataSourceManager(dataSource);
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new StreamConfigurationProvider(
				PreferenceManagerTest.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml"), null));
		new JaasInitializer(configProps).init();
		ProviderFactory providerFactory = new ProviderFactory(configProps, s_dataSourceManager, new LdapConfigFactory(configProps, 1000L, 4));
		s_userDirectory = new UserDirectoryImpl(configProps, providerFactory.createDatabaseProvider(), null, providerFactory, null);

		PreferenceStorageProvider provider = new PreferenceStorageProviderFactory(s_dataSourceManager, configProps).createProvider();
		// Stops the whole class early if the configuration leads the factory to a different
		// storage backend.
		assertTrue(provider instanceof PreferenceStorageProviderImplMSSSQL);
		s_manager = new PreferenceManager(provider);
	}

	@AfterClass
	public static void tearDown() {
		// Each resource is null-checked because setUp may have failed partway. The directory and
		// data source manager are destroyed before the database closes.
		if (s_userDirectory != null) {
			s_userDirectory.destroy();
		}
		if (s_dataSourceManager != null) {
			s_dataSourceManager.destroy();
		}
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void userAndGroupPreferencesAreStoredAndTheUserInheritsTheGroups() throws Exception {
		GroupPrincipalImpl group = s_userDirectory.createGroupPrincipal("analysts", "Analysts", null);
		UserPrincipalImpl user = s_userDirectory.createUserPrincipal("anna", "secret1", "Anna", null);
		s_userDirectory.addMembers(group, Collections.singletonList(user));
		PreferenceKey theme = new PreferenceKey("ui", "theme", "java.lang.String");
		PreferenceKey language = new PreferenceKey("ui", "language", "java.lang.String");

		s_manager.setPreferences(group, new Preference[] { new Preference(theme, "dark") });
		s_manager.setPreferences(user, new Preference[] { new Preference(language, "sv") });

		// Asking for both keys returns a single entry, the user's own language sv, so the group's
		// theme is not mixed into the user's own values.
		Preference[] own = s_manager.getPreferenceValues(user, new PreferenceKey[] { language, theme });
		assertEquals(1, own.length);
		assertEquals("sv", own[0].getValue());
		assertEquals("dark", s_manager.getPreferenceValues(group, new PreferenceKey[] { theme })[0].getValue());

		// A diff with no client preferences and the epoch-zero date is sent. The answer keeps the
		// user's own language apart from the theme inherited through the group, with its value
		// dark.
		PreferenceDiff diff = s_manager.synchronizePreferences(user,
				new PreferenceDiff(Collections.<Preference>emptyList(), null, new Date(0)));
		assertEquals(1, diff.getUserPreferences().size());
		assertEquals(language, diff.getUserPreferences().get(0).getKey());
		assertEquals(1, diff.getGroupPreferences().size());
		assertEquals(theme, diff.getGroupPreferences().get(0).getKey());
		assertEquals("dark", diff.getGroupPreferences().get(0).getValue());
	}

	@Test
	public void aPreferenceObjectOfAnotherUserIsNotOverwritten() throws Exception {
		UserPrincipalImpl owner = s_userDirectory.createUserPrincipal("otto", "secret1", "Otto", null);
		UserPrincipalImpl other = s_userDirectory.createUserPrincipal("olga", "secret1", "Olga", null);
		PreferenceObjectKey key = new PreferenceObjectKey("com.example.Filter", "sales");
		s_manager.setPreferenceObjects(owner, new PreferenceObjectEntry[] { new PreferenceObjectEntry(key, "mine", false) });

		// The second user writes the same key. The manager must refuse with the illegal-access
		// code and name the key, and the owner's value must still read mine afterwards.
		try {
			s_manager.setPreferenceObjects(other, new PreferenceObjectEntry[] { new PreferenceObjectEntry(key, "theirs", false) });
			fail();
		} catch (PreferenceException e) {
			assertEquals(PreferenceException.PREFERENCE_OBJECT_ILLEGAL_ACCESS, e.getErrorCode());
			assertEquals(key, e.getPreferenceObjectKey());
		}
		assertEquals("mine", s_manager.getPreferenceObjects(owner)[0].getValue());
	}
}
