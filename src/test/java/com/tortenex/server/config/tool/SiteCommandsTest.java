/*
 * Checks the site and server commands against one database that all tests share. The @BeforeClass
 * method bootstraps it, writes a default configuration and imports it under the name "initial".
 * Commands run through ToolCommands.run, which returns what they print. Results are read back from
 * the database, either through SiteManager for the Default site or through the online-server
 * listing. Because the state is shared, each test leaves it in a form the other test tolerates.
 */
package com.tortenex.server.config.tool;

import static com.tortenex.server.config.tool.ToolCommands.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteManager;
import com.tortenex.test.TestDatabase;

import java.io.File;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The site and server commands, parsed and run as the tool runs them, against the stand-in
 * database.
 */
public class SiteCommandsTest {

	/**
	 * One folder for the whole class, holding the bootstrap and configuration files that every
	 * test uses.
	 */
	@ClassRule
	public static TemporaryFolder s_dir = new TemporaryFolder();

	private static TestDatabase s_db;
	private static File s_bootstrap;

	/**
	 * Opens a new connection on each call, so every read sees what the last command stored.
	 */
	private static Site defaultSite() throws Exception {
		try (Connection con = s_db.connection()) {
			return SiteManager.getSite(con, "Default");
		}
	}

	@BeforeClass
	public static void bootstrap() throws Exception {
		s_db = TestDatabase.start();
		s_bootstrap = new File(s_dir.getRoot(), "bootstrap.xml");
		run(BootstrapCommand.class, "-n", "-c", s_db.driverClass(), "-d", s_db.url(), "-u", s_db.user(), "-p", s_db.password(),
				"-t", "toolpass", "-e", "encpass", "-a", "testserver", s_bootstrap.getPath());
		File config = new File(s_dir.getRoot(), "configuration.xml");
		run(CreateDefaultConfigCommand.class, config.getPath());
		run(ImportCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-c", "initial", config.getPath());
	}

	/**
	 * Runs once after all tests and closes the shared database.
	 */
	@AfterClass
	public static void stopDatabase() {
		if (s_db != null) {
			s_db.close();
		}
	}

	@Test
	public void publicAddressIsStoredWithTheSite() throws Exception {
		// A URL with a host, a port and only a trailing slash is accepted and stored exactly as
		// given.
		run(SetPublicAddressCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "https://127.0.0.1:8443/");
		assertTrue(defaultSite().getProperties().isPublicAddressConfigured());
		assertEquals("https://127.0.0.1:8443/", defaultSite().getProperties().getPublicAddress());

		try {
			// Adding a path to the URL is refused with a message that spells out the accepted
			// form.
			run(SetPublicAddressCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass", "-u", "https://127.0.0.1:8443/path");
			fail();
		} catch (CommandException e) {
			assertEquals("The URL should not include a path. Use the following format: http[s]://host[:port]/", e.getMessage());
		}
		// Leaving out -u clears the address: the site then reports it as not configured and
		// returns null for it.
		run(SetPublicAddressCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass");
		assertFalse(defaultSite().getProperties().isPublicAddressConfigured());
		assertNull(defaultSite().getProperties().getPublicAddress());
	}

	@Test
	public void serverWithARecentPingIsListedOnline() throws Exception {
		// Passes only while no ping row exists. This test is the only one that inserts such a row.
		assertEquals("No online servers\n", run(ListOnlineServersCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass"));

		// The ping that a running server writes, as LifecycleManager writes it on SQL Server.
		try (Connection con = s_db.connection();
				PreparedStatement pst = con.prepareStatement("insert into LIFECYCLE_EVENTS (SERVER_NAME, SERVER_IP, SERVER_VERSION, EVENT_DATE, "
						+ "EVENT_NAME, IS_PRIMUS, IS_SITE_PRIMUS, NODE_ID) values (?, ?, ?, convert(varchar(19), getutcdate(), 120), ?, ?, ?, ?)")) {
			// The name matches the -a value given to BootstrapCommand, and the listing is checked
			// for it.
			pst.setString(1, "testserver");
			pst.setString(2, "127.0.0.1");
			pst.setString(3, "1.0");
			pst.setString(4, "PING");
			pst.setBoolean(5, true);
			pst.setBoolean(6, true);
			// NODE_ID holds the server id read from the bootstrap file, tying the row to this
			// installation.
			pst.setString(7, BootstrapConfigUtil.getServerID(s_bootstrap).toString());
			pst.executeUpdate();
		}
		String listed = run(ListOnlineServersCommand.class, "-b", s_bootstrap.getPath(), "-t", "toolpass");
		assertTrue(listed, listed.contains("testserver"));
	}
}
