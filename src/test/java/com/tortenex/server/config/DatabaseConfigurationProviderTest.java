/*
 * Tests DatabaseConfigurationProvider on a fresh database, pool and provider per test.
 * configuration builds a minimal document with the current format version and a name child, so
 * each load shows by its name which configuration it got. The tests cover saving and making
 * current, going back to an earlier entry, refusing a newer format version and refusing content
 * whose hash no longer matches.
 */
package com.tortenex.server.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.ServerVersion;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.test.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.jdom.Document;
import org.jdom.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The configuration store on the stand-in SQL Server database (HSQLDB holding the server schema,
 * reached through the stand-in driver).
 */
public class DatabaseConfigurationProviderTest {

	private TestDatabase m_db;
	private PoolingDataSource m_dataSource;
	private DatabaseConfigurationProvider m_provider;

	@Before
	public void setUp() throws Exception {
		m_db = TestDatabase.start();
		m_dataSource = m_db.dataSource("Test");
		m_provider = new DatabaseConfigurationProvider(m_dataSource);
	}

	@After
	public void tearDown() {
		m_dataSource.destroy();
		m_db.close();
	}

	private static Document configuration(String name) {
		Element root = new Element("configuration");
		// A document without the current format version would be refused by saveConfiguration, as
		// the unsupported version test shows.
		root.setAttribute("format-version", String.valueOf(ServerVersion.getCurrentConfigurationFormatVersion()));
		root.addContent(new Element("name").setText(name));
		return new Document(root);
	}

	@Test
	public void storedConfigurationIsMadeCurrentAndLoadedBack() throws Exception {
		m_provider.saveConfiguration(configuration("first"), "first");
		// The current configuration is named by an ID string, kept so the test can go back to it
		// later.
		String first = m_provider.determineCurrentConfiguration();
		assertEquals("first", m_provider.loadConfiguration().getRootElement().getChildText("name"));

		// The history keeps whole seconds; the newest entry is the current configuration.
		Thread.sleep(1100);
		m_provider.saveConfiguration(configuration("second"), "second");
		assertNotEquals(first, m_provider.determineCurrentConfiguration());
		assertEquals("second", m_provider.loadConfiguration().getRootElement().getChildText("name"));

		// The wait gives the switch back a later whole second than the second save, so it becomes
		// the newest history entry.
		Thread.sleep(1100);
		// The first eight characters of the ID, upper-cased, are enough for setConfiguration,
		// which returns the full ID of the configuration it makes current.
		assertEquals(first, m_provider.setConfiguration(first.substring(0, 8).toUpperCase(), "back to first"));
		assertEquals(first, m_provider.determineCurrentConfiguration());
		assertEquals("first", m_provider.loadConfiguration().getRootElement().getChildText("name"));
	}

	@Test
	public void configurationOfUnsupportedFormatVersionIsNotStored() {
		Document configuration = configuration("newer");
		configuration.getRootElement().setAttribute("format-version",
				String.valueOf(ServerVersion.getCurrentConfigurationFormatVersion() + 1));
		try {
			m_provider.saveConfiguration(configuration, "newer");
			fail("A configuration of a newer format version was stored");
		} catch (ConfigurationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("incompatible"));
		}
		// The refused save stored nothing, so there is no current configuration.
		assertNull(m_provider.determineCurrentConfiguration());
	}

	@Test
	public void configurationWhoseContentNoLongerMatchesItsHashIsRefused() throws Exception {
		m_provider.saveConfiguration(configuration("original"), "original");
		try (Connection con = m_db.connection();
				PreparedStatement pst = con.prepareStatement("update SERVER_CONFIGURATIONS set CONFIG_CONTENT = ?")) {
			pst.setBytes(1, "<configuration format-version=\"3\"/>".getBytes("UTF-8"));
			pst.executeUpdate();
		}
		try {
			m_provider.loadConfiguration();
			fail("A configuration with changed content was loaded");
		} catch (ConfigurationException expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("hash mismatch"));
		}
	}
}
