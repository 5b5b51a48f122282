/*
 * Tests the action log against a fresh test database. The first test turns on the database and
 * file loggers in the configuration, sends a login and a library delete through the static
 * ActionLog, stops the logger and then reads ACTIONLOG rows and the log file. The pruning tests
 * insert monitoring rows at set minutes in the past, run a database logger that acts as primus
 * until it reports pruned entries, and check which rows remain. configuration builds the settings
 * both paths share.
 */
package com.tortenex.server.actionlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tortenex.logging.LogManager;
import com.tortenex.server.BootstrapConfigUtil;
import com.tortenex.server.ILifecycleManager;
import com.tortenex.server.actionlog.db.ActionDBLogger;
import com.tortenex.server.actionlog.db.ActionDBLoggerConf;
import com.tortenex.server.actionlog.db.ActionDataSourceConfiguration;
import com.tortenex.server.actionlog.db.DefaultActionDBLoggerConf;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.StreamConfigurationProvider;
import com.tortenex.test.TestDatabase;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Appender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The action log as the server sets it up from its configuration, with the database and the file
 * logger on: logged actions become rows of ACTIONLOG and lines of the action log file.
 */
public class ActionLogTest {

	@Rule
	public TemporaryFolder m_dir = new TemporaryFolder();

	@Test
	public void actionsGoToTheDatabaseAndTheFile() throws Exception {
		try (TestDatabase db = TestDatabase.start()) {
			ConfigurationPropertiesImpl configProps = configuration(db, 20);
			ActionLoggerConf loggerConf = new DefaultActionLoggerConf();
			loggerConf.setDatabaseLoggerEnabled(true);
			loggerConf.setFileLoggerEnabled(true);
			// The logger settings must be in the configuration before the multiplexer is built,
			// since it reads them through ActionLogConfigFactory.
			configProps.setProperty("action-log.logger-config", loggerConf);
			File file = new File(m_dir.getRoot(), "actionlog.log");
			// The appender is created under the logger name the file logger writes to, at TRACE so
			// every action passes, with numbered rollover files next to the log file.
			Appender appender = LogManager.createAppender("com.tortenex.server.actionlog.logfile.ACTIONLOG", Level.TRACE, file.getPath(),
					file.getPath() + ".%i");

			ActionLoggerMUX mux = new ActionLoggerMUX(new ActionLogConfigFactory(configProps), null);
			// From here the static ActionLog calls go through this multiplexer.
			ActionLog.setActionLoggerMUX(mux);
			try {
				ActionLog.logLogin(true);
				ActionLog.logLibraryDeleteItem(true, "item-1", "/reports/sales", "dxp", "inherit");
			} finally {
				// The static multiplexer is cleared before it is stopped, and the file logger and
				// appender are removed, even when logging throws; rows and lines are read only
				// after the stop.
				ActionLog.setActionLoggerMUX(null);
				mux.stop();
				LogManager.removeLogger("com.tortenex.server.actionlog.logfile.ACTIONLOG");
				appender.stop();
			}

			List<String> rows = new ArrayList<>();
			try (Connection con = db.connection(); Statement st = con.createStatement();
					ResultSet rs = st.executeQuery("select LOG_CATEGORY, LOG_ACTION, ID1, ID2 from ACTIONLOG order by ORIGINAL_TIME")) {
				while (rs.next()) {
					rows.add(rs.getString(1) + ";" + rs.getString(2) + ";" + rs.getString(3) + ";" + rs.getString(4));
				}
			}
			// Only the start of the login row is fixed, so its ID columns are not compared.
			assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.startsWith("auth;login;")));
			assertTrue(rows.toString(), rows.contains("library;delete;item-1;/reports/sales"));
			String lines = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
			assertTrue(lines, lines.contains(";auth;login;true;"));
			assertTrue(lines, lines.contains(";library;delete;true;"));
			// trim drops the final newline, so two logged actions give exactly two lines.
			assertEquals(lines, 2, lines.trim().split("\n").length);
		}
	}

	/** The default configuration with a database action logger on the test database that commits every second. */
	private static ConfigurationPropertiesImpl configuration(TestDatabase db, int gracePeriodOnStop) throws Exception {
		ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(new StreamConfigurationProvider(
				ActionLogTest.class.getResourceAsStream("/com/tortenex/server/config/resources/configuration.xml"), null));
		ActionDBLoggerConf dbLoggerConf = new DefaultActionDBLoggerConf();
		ActionDataSourceConfiguration dataSource = new ActionDataSourceConfiguration();
		dataSource.setDriverClass(db.driverClass());
		dataSource.setDatabaseURL(db.url());
		dataSource.setUsername(db.user());
		// The password goes into the data source settings encrypted by
		// BootstrapConfigUtil.encryptCredential.
		dataSource.setPassword(BootstrapConfigUtil.encryptCredential(db.password()));
		dbLoggerConf.setDataSourceConfiguration(dataSource);
		// Commits every second; the grace period on stop comes from the caller, 20 for the logging
		// test and 5 for pruning.
		dbLoggerConf.setCommitPeriod(1);
		dbLoggerConf.setGracePeriodOnStop(gracePeriodOnStop);
		configProps.setProperty("action-log.db-logger-config", dbLoggerConf);
		return configProps;
	}

	/** Starts a database action logger on the primus server, waits until its monitoring pruner has deleted rows, stops it. */
	private static void pruneMonitoring(TestDatabase db) throws Exception {
		// The lifecycle manager proxy answers Boolean true to every call, so the logger acts as on
		// the primus server.
		ActionDBLogger logger = new ActionDBLogger(new ActionLogConfigFactory(configuration(db, 5)), (ILifecycleManager) Proxy.newProxyInstance(
				ILifecycleManager.class.getClassLoader(), new Class<?>[] { ILifecycleManager.class }, (proxy, method, args) -> true));
		try {
			// Polls every 100 ms, at most 200 times, which is about 20 seconds, and stops early
			// once a pruned entry is counted; a timeout does not fail here, the callers'
			// assertions do.
			for (int i = 0; i < 200 && logger.getNumberOfPrunedEntries() == 0; i++) {
				Thread.sleep(100);
			}
		} finally {
			logger.stop();
		}
	}

	/** Stores a measurement taken the given number of minutes ago (UTC, as the logger logs). */
	private static void measure(TestDatabase db, String category, String action, String measure, int minutesAgo, long now)
			throws Exception {
		try (Connection con = db.connection(); PreparedStatement pst = con.prepareStatement(
				"insert into ACTIONLOG (MACHINE, ORIGINAL_TIME, LOG_CATEGORY, LOG_ACTION, ID1, ARG1) values ('node1', ?, ?, ?, ?, '1.0')")) {
			// The time is now less the minutes, for example 570 minutes is 34,200,000 ms earlier,
			// and the UTC calendar stores it as UTC wall time.
			pst.setTimestamp(1, new Timestamp(now - minutesAgo * 60000L), Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			pst.setString(2, category);
			pst.setString(3, action);
			pst.setString(4, measure);
			pst.executeUpdate();
		}
	}

	/**
	 * Returns the first column of every row of the given SQL as text.
	 */
	private static List<String> column(TestDatabase db, String sql) throws Exception {
		List<String> values = new ArrayList<>();
		try (Connection con = db.connection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}

	@Test
	public void monitoringPruningKeepsTheOpenPeriodOfEveryMeasure() throws Exception {
		try (TestDatabase db = TestDatabase.start()) {
			long now = System.currentTimeMillis();
			// per measure a closed hour of measurements and an open period after it, each measure at other times
			for (int minutesAgo : new int[] { 600, 570, 480 }) {
				// cpu rows are stored 600, 570 and 480 minutes ago, memory rows 360, 330 and 240
				// minutes ago.
				measure(db, "monitoring", "measurement", "cpu", minutesAgo, now);
			}
			for (int minutesAgo : new int[] { 360, 330, 240 }) {
				measure(db, "monitoring", "measurement", "memory", minutesAgo, now);
			}
			pruneMonitoring(db);
			// After pruning, only one measurement row is left for each measure, cpu before memory
			// by time, and one average row is stored for each.
			assertEquals("[cpu, memory]", column(db,
					"select ID1 from ACTIONLOG where LOG_ACTION = 'measurement' order by ORIGINAL_TIME").toString());
			assertEquals("[cpu, memory]", column(db,
					"select ID1 from ACTIONLOG where LOG_ACTION = 'average' order by ORIGINAL_TIME").toString());
		}
	}

	@Test
	public void monitoringPruningKeepsTheMeasurementsWhoseAveragesAreNotStored() throws Exception {
		try (TestDatabase db = TestDatabase.start()) {
			long now = System.currentTimeMillis();
			for (int minutesAgo : new int[] { 600, 570, 480 }) {
				measure(db, "monitoring", "measurement", "cpu", minutesAgo, now);
				measure(db, "monitoring_wp", "counter", "sessions", minutesAgo, now);
			}
			// the server averages cannot be stored; the web player rows are pruned after them
			try (Connection con = db.connection(); Statement st = con.createStatement()) {
				// The check constraint rejects any row whose category is monitoring and whose
				// action is average, so storing the server averages fails.
				st.execute("alter table ACTIONLOG add constraint NO_SERVER_AVERAGES check (LOG_CATEGORY <> 'monitoring' or LOG_ACTION <> 'average')");
			}
			pruneMonitoring(db);
			// All three cpu measurements stay because their average could not be stored, while the
			// three sessions counters are reduced to one row.
			assertEquals(3, column(db, "select ID1 from ACTIONLOG where LOG_ACTION = 'measurement'").size());
			assertEquals("[sessions]", column(db, "select ID1 from ACTIONLOG where LOG_ACTION = 'counter'").toString());
		}
	}
}
