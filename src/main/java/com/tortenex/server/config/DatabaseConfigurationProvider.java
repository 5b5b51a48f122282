/*
 * Stores XML configuration documents in a database, keyed by the SHA-1 hex digest of their
 * serialized bytes, and records which one is current in a history table. Saving serializes a
 * document through a digest stream. It then either refreshes the description of an existing row
 * with the same hash or inserts a new one, logs the outgoing entry and appends a history row.
 * Loading finds the newest history row, reads the blob, recomputes the digest and rejects
 * mismatches before parsing. Public instance methods borrow a connection from the data source and
 * close it in finally, while the static overloads work on a caller-supplied connection and
 * dialect.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.output.XMLOutputter;

public class DatabaseConfigurationProvider implements WritableConfigurationProvider {
	private static final String CLASS = DatabaseConfigurationProvider.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * Used with matches(), so the whole trimmed, lowercased input must be 6 to 40 hex digits:
	 * "a1b2c3" passes, while "a1b2c" (five digits) and "a1b2cg" fail.
	 */
	private static final Pattern HASH_PATTERN = Pattern.compile("\\b[0-9a-f]{6,40}\\b");

	/**
	 * Applied to comments in setConfiguration and saveConfiguration: a 1000-character comment is
	 * accepted, 1001 characters is rejected.
	 */
	public static final int MAX_COMMENT_LENGTH = 1000;

	private final DataSource m_dataSource;
	/**
	 * Fixed at construction; it selects which dialect-specific insert and history helpers
	 * setConfiguration and saveConfiguration call.
	 */
	private final DatabaseType m_databaseType;

	/**
	 * Derives the database type from the pool's driver class and accepts Oracle-, MSSQL- or
	 * HSQLDB-compatible types, throwing ConfigurationException for any other.
	 */
	public DatabaseConfigurationProvider(PoolingDataSource poolingDataSource) {
		String driverClass = poolingDataSource.getDriverClass();
		DatabaseType databaseType = DatabaseType.createFromDriverClass(driverClass);
		if (!DatabaseType.ORACLE.isCompatibleWith(databaseType) && !DatabaseType.MSSQL.isCompatibleWith(databaseType)
				&& !DatabaseType.HSQLDB.isCompatibleWith(databaseType)) {
			throw new ConfigurationException("Unsupported database type: " + databaseType);
		}
		m_dataSource = poolingDataSource;
		m_databaseType = databaseType;
	}

	/**
	 * Takes the type explicitly and accepts only Oracle- or MSSQL-compatible types; any other
	 * type, HSQLDB included, is rejected here.
	 */
	public DatabaseConfigurationProvider(DataSource dataSource, DatabaseType databaseType) {
		if (!DatabaseType.ORACLE.isCompatibleWith(databaseType) && !DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
			throw new ConfigurationException("Unsupported database type: " + databaseType);
		}

		m_dataSource = dataSource;
		m_databaseType = databaseType;
	}

	@Override
	public Document loadConfiguration() throws ConfigurationException {
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			return loadConfiguration(con);
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to create a connection: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	/**
	 * Resolves the current hash from the history table, loads and digest-checks that document,
	 * then enforces the root name and format-version range; an empty history table yields "No
	 * configuration found".
	 */
	public static Document loadConfiguration(Connection con) throws ConfigurationException {
		String hash = determineCurrentConfiguration(con);
		if (hash == null) {
			throw new ConfigurationException("No configuration found");
		}
		Document configuration = loadConfiguration(con, hash);
		verifyConfiguration(configuration, true);
		s_log.info("Using configuration: " + hash);
		return configuration;
	}

	/**
	 * Accepts an abbreviated hash, expands it to the single matching full hash and returns the
	 * stored document; unlike the single-argument static overload, it does not run
	 * verifyConfiguration on the result.
	 */
	public Document loadConfiguration(String hash) {
		final String normalizedHash = verifyAndNormalize(hash);
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			String fullHash = getFullHash(con, normalizedHash);
			Document configuration = loadConfiguration(con, fullHash);
			return configuration;
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to create a connection: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	/**
	 * Returns null when the history table is empty, passing on the result of the connection-taking
	 * overload.
	 */
	public String determineCurrentConfiguration() throws ConfigurationException {
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			return determineCurrentConfiguration(con);
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to create a connection: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	private static String determineCurrentConfiguration(Connection con) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The newest CONFIG_DATE marks the current configuration; if several rows share that
			// date, the first row the query returns wins.
			pst = con.prepareStatement(
					"select CONFIG_HASH from CONFIG_HISTORY where CONFIG_DATE = (select max(CONFIG_DATE) from CONFIG_HISTORY)");
			rs = pst.executeQuery();
			if (!rs.next()) {
				return null; // No entries in the table
			}
			return rs.getString(1);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to determine the current configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Activates an already stored configuration by appending a history row, after checking the
	 * hash syntax, the comment, the prefix match and the stored format version. Returns the
	 * expanded full hash, so a caller passing "a1b2c3" gets back the complete stored value.
	 */
	public String setConfiguration(String hash, String comment) throws ConfigurationException {
		final String normalizedHash = verifyAndNormalize(hash);

		if (StringUtil.isEmpty(comment)) {
			throw new ConfigurationException("The comment cannot be null or empty");
		}
		if (comment.length() > MAX_COMMENT_LENGTH) {
			throw new ConfigurationException("The length of the comment cannot be more than " + MAX_COMMENT_LENGTH + " characters");
		}

		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			// Auto-commit is off so the history insert becomes visible only at the commit below.
			con.setAutoCommit(false);

			String fullHash = getFullHash(con, normalizedHash);
			// Checks the CONFIG_VERSION column recorded at save time rather than parsing the
			// stored XML.
			verifyConfigurationFormatVersion(con, fullHash);

			if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
				setCurrentConfigurationOracle(con, fullHash, comment);
			} else if (DatabaseType.MSSQL.isCompatibleWith(m_databaseType)) {
				setCurrentConfigurationMSSQL(con, fullHash, comment);
			} else if (DatabaseType.HSQLDB.isCompatibleWith(m_databaseType)) {
				setCurrentConfigurationHSQLDB(con, fullHash, comment);
			} else {
				throw new ConfigurationException("Unsupported database: " + m_databaseType);
			}

			con.commit();

			return fullHash;
		} catch (SQLInvalidAuthorizationSpecException e) {
			throw new ConfigurationException("Invalid username/password", e);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to create a connection: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	@Override
	public void saveConfiguration(Document configuration, String comment) throws ConfigurationException {
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			con.setAutoCommit(false);

			saveConfiguration(configuration, comment, con, m_databaseType);

			con.commit();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to save configuration", e);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Works on the caller's connection and commits it itself after the history row is written, so
	 * any earlier uncommitted work on that connection is committed too. All validation runs before
	 * any database work, so an invalid document or comment never reaches SQL.
	 */
	public static void saveConfiguration(Document configuration, String comment, Connection con, DatabaseType databaseType)
			throws ConfigurationException {
		verifyConfiguration(configuration, true);

		if (StringUtil.isEmpty(comment)) {
			throw new ConfigurationException("The comment cannot be null or empty");
		}
		if (comment.length() > MAX_COMMENT_LENGTH) {
			throw new ConfigurationException("The length of the comment cannot be more than " + MAX_COMMENT_LENGTH + " characters");
		}

		try {
			XMLOutputter outputter = XMLUtil.createXMLOutputter();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The digest is taken over exactly the bytes written to bos, so the hash equals what
			// loadConfiguration recomputes from the stored blob; changing the outputter's
			// formatting changes the hash of the same document.
			DigestOutputStream dos = new DigestOutputStream(bos, MessageDigest.getInstance("SHA-1"));
			outputter.output(configuration, dos);
			String hash = StringUtil.toHexString(dos.getMessageDigest().digest());
			// Already validated by verifyConfiguration above, so this attribute is present and
			// within the supported range when stored as CONFIG_VERSION.
			String configurationVersion = getConfigurationFormatVersion(configuration);
			byte[] array = bos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(array);

			PreparedStatement pst = null;
			ResultSet rs = null;
			try {
				// Saving a document whose bytes hash to an existing row only refreshes that row's
				// description and date; a new row is inserted only when the update touched no row.
				if (!updateConfigurationDescription(con, comment, hash)) {
					if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
						insertConfigurationOracle(con, bis, array.length, comment, hash, configurationVersion);
					} else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
						insertConfigurationMSSQL(con, bis, array.length, comment, hash, configurationVersion);
					} else if (DatabaseType.HSQLDB.isCompatibleWith(databaseType)) {
						insertConfigurationHSQLDB(con, bis, array.length, comment, hash, configurationVersion);
					} else {
						throw new ConfigurationException("Unsupported database: " + databaseType);
					}
				}
				// Must run before the history insert below, otherwise the newest history row it
				// reports would be the one being added.
				logCurrentConfiguration(con, hash);
				if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
					setCurrentConfigurationOracle(con, hash, comment);
				} else if (DatabaseType.MSSQL.isCompatibleWith(databaseType)) {
					setCurrentConfigurationMSSQL(con, hash, comment);
				} else if (DatabaseType.HSQLDB.isCompatibleWith(databaseType)) {
					setCurrentConfigurationHSQLDB(con, hash, comment);
				} else {
					throw new ConfigurationException("Unsupported database: " + databaseType);
				}
				con.commit();
			} catch (SQLInvalidAuthorizationSpecException e) {
				throw new ConfigurationException("Invalid username/password", e);
			} catch (SQLException e) {
				throw new ConfigurationException("Unable to save configuration", e);
			} finally {
				ConnectionUtil.close(pst, rs);
			}
		} catch (NoSuchAlgorithmException e) {
			throw new ConfigurationException("Unable to create message digest", e);
		} catch (IOException e) {
			throw new ConfigurationException("Unable to serialize the configuration", e);
		}
	}

	/**
	 * Reads the blob into memory through a SHA-1 digest stream and compares the hex digest with
	 * the stored CONFIG_HASH before parsing, so a blob whose bytes no longer match its key fails
	 * with "hash mismatch" instead of yielding a document.
	 */
	private static Document loadConfiguration(Connection con, String hash) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		InputStream contentStream = null;
		try {
			pst = con.prepareStatement("select CONFIG_HASH, CONFIG_CONTENT from SERVER_CONFIGURATIONS where CONFIG_HASH = ?");
			pst.setString(1, hash);
			rs = pst.executeQuery();

			if (!rs.next()) {
				throw new ConfigurationException("No configuration with hash '" + hash + "' found");
			}

			String loadedHash = rs.getString(1);
			Blob blob = rs.getBlob(2);
			contentStream = blob.getBinaryStream();

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DigestOutputStream dos = new DigestOutputStream(bos, MessageDigest.getInstance("SHA-1"));

			// The whole blob is buffered in bos first; parsing below reads from that buffer
			// because the blob stream has already been consumed by the digest pass.
			StreamPumper.pump(contentStream, dos);

			String calculatedHash = StringUtil.toHexString(dos.getMessageDigest().digest());

			if (!calculatedHash.equals(loadedHash)) {
				s_log.error("Hash mismatch. Expected: " + loadedHash + ", actual: " + calculatedHash);
				throw new ConfigurationException("Unable to load configuration - hash mismatch.");
			}

			Document configuration = XMLUtil.createSAXBuilder().build(new ByteArrayInputStream(bos.toByteArray()));

			return configuration;
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to load configuration", e);
		} catch (IOException e) {
			throw new ConfigurationException("Unable to load configuration", e);
		} catch (JDOMException e) {
			throw new ConfigurationException("Unable to parse configuration", e);
		} catch (NoSuchAlgorithmException e) {
			throw new ConfigurationException("Unable to create message digest", e);
		} finally {
			StreamUtil.close(contentStream);
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * SQL Server produces the date itself as a 19-character UTC string through convert style 120;
	 * the length argument tells the driver how many bytes to read from the stream.
	 */
	private static void insertConfigurationMSSQL(Connection con, InputStream is, int inputSize, String comment, String hash,
			String configurationVersion) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(
					"insert into SERVER_CONFIGURATIONS"
					+ " (CONFIG_HASH, CONFIG_DATE, CONFIG_VERSION, CONFIG_DESCRIPTION, CONFIG_CONTENT)"
					+ " values (?, convert(varchar(19), getutcdate(), 120), ?, ?, ?)");
			pst.setString(1, hash);
			pst.setString(2, configurationVersion);
			pst.setString(3, comment);
			pst.setBinaryStream(4, is, inputSize);
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to save configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Oracle supplies the UTC timestamp itself through sys_extract_utc(systimestamp).
	 */
	private static void insertConfigurationOracle(Connection con, InputStream is, int inputSize, String comment, String hash,
			String configurationVersion) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(
					"insert into SERVER_CONFIGURATIONS"
					+ " (CONFIG_HASH, CONFIG_DATE, CONFIG_VERSION, CONFIG_DESCRIPTION, CONFIG_CONTENT)"
					+ " values (?, sys_extract_utc(systimestamp), ?, ?, ?)");
			pst.setString(1, hash);
			pst.setString(2, configurationVersion);
			pst.setString(3, comment);
			pst.setBinaryStream(4, is, inputSize);
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to save configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	private static void insertConfigurationHSQLDB(Connection con, InputStream is, int inputSize, String comment, String hash,
			String configurationVersion) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;

		try {
			pst = con
					.prepareStatement("insert into SERVER_CONFIGURATIONS"
							+ " (CONFIG_HASH, CONFIG_DATE, CONFIG_VERSION, CONFIG_DESCRIPTION, CONFIG_CONTENT)"
							+ " values (?, ?, ?, ?, ?)");
			// HSQLDB gets the timestamp from the JVM clock, written with a UTC calendar so it is
			// stored as UTC like the server-side values used for the other databases.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			pst.setString(1, hash);
			pst.setTimestamp(2, new Timestamp(new Date().getTime()), cal);
			pst.setString(3, configurationVersion);
			pst.setString(4, comment);
			pst.setBinaryStream(5, is, inputSize);

			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to save configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns true only when exactly one row was updated; zero rows means the hash is new and the
	 * caller inserts it. The new date is read from the UTC_TIME table.
	 */
	private static boolean updateConfigurationDescription(Connection con, String description, String hash)
			throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(
					"update SERVER_CONFIGURATIONS set CONFIG_DESCRIPTION = ?, CONFIG_DATE = (select TS from UTC_TIME) where CONFIG_HASH = ?");
			pst.setString(1, description);
			pst.setString(2, hash);
			int updateCount = pst.executeUpdate();
			return updateCount == 1;
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to update configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Expands a prefix with a LIKE query, e.g. "a1b2c3" becomes the pattern "a1b2c3%". No match
	 * and more than one match both throw, so the result is the single hash starting with that
	 * prefix. Callers pass the prefix through verifyAndNormalize first, so it holds only hex
	 * digits and no LIKE wildcards.
	 */
	private static String getFullHash(Connection con, String hashAbbreviation) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			try {
				pst = con.prepareStatement("select CONFIG_HASH from SERVER_CONFIGURATIONS where CONFIG_HASH like ?");
				pst.setString(1, hashAbbreviation + "%");
				rs = pst.executeQuery();

				if (!rs.next()) {
					throw new ConfigurationException("Found no configuration with hash that starts with: " + hashAbbreviation);
				}

				String fullHash = rs.getString(1);
				// A second row means the abbreviation is ambiguous; the caller must supply more
				// characters.
				if (rs.next()) {
					throw new ConfigurationException(
							"Ambiguous argument, found several configurations with hashes that start with: " + hashAbbreviation);
				}
				return fullHash;
			} catch (SQLException e) {
				throw new ConfigurationException("Unable to determine the full hash: " + e, e);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Inserts through a select from SERVER_CONFIGURATIONS, so a hash with no stored configuration
	 * adds no history row and raises no error.
	 */
	private static void setCurrentConfigurationMSSQL(Connection con, String hash, String comment) throws ConfigurationException {
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement(
					"insert into CONFIG_HISTORY (CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT) (select CONFIG_HASH, convert(varchar(19), getutcdate(), 120), ? from SERVER_CONFIGURATIONS where CONFIG_HASH = ?)");
			pst.setString(1, comment);
			pst.setString(2, hash);
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to set the configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Inserts the hash directly, with the UTC timestamp taken from the database server.
	 */
	private static void setCurrentConfigurationOracle(Connection con, String hash, String comment) throws ConfigurationException {
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement(
					"insert into CONFIG_HISTORY (CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT) values (?, sys_extract_utc(systimestamp), ?)");
			pst.setString(1, hash);
			pst.setString(2, comment);
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to set the configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Writes the same history row as the other dialects, with the timestamp taken from the JVM
	 * clock and written as UTC.
	 */
	private static void setCurrentConfigurationHSQLDB(Connection con, String hash, String comment) throws ConfigurationException {
		PreparedStatement pst = null;
		try {
			pst = con.prepareStatement("insert into CONFIG_HISTORY (CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT) values (?, ?, ?)");
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			pst.setString(1, hash);
			pst.setTimestamp(2, new Timestamp(new Date().getTime()), cal);
			pst.setString(3, comment);
			pst.executeUpdate();
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to set the configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, null);
		}
	}

	/**
	 * Only logs; reads the newest history row with its date interpreted in UTC and returns quietly
	 * when the table is empty, as on the first save.
	 */
	private static void logCurrentConfiguration(Connection con, String hash) throws ConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement(
					"select CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT from CONFIG_HISTORY where CONFIG_DATE = (select max(CONFIG_DATE) from CONFIG_HISTORY)");
			rs = pst.executeQuery();
			if (!rs.next()) {
				return; // No entries in the table
			}
			String previousHash = rs.getString(1);
			Timestamp date = rs.getTimestamp(2, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
			String comment = rs.getString(3);
			s_log.info("Replacing configuration " + previousHash + " ('" + comment + "', set on " + date + ") with configuration "
					+ hash);
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to determine the previous configuration", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Checks, in order, a null document, a present root element, a root named "configuration" and,
	 * when requested, a format-version attribute that parses as an int between the server's
	 * minimum and current versions inclusive. For example, with a minimum of 3 and current of 5,
	 * "4" passes, "2" and "6" fail the range check, and "abc" fails parsing.
	 */
	private static void verifyConfiguration(Document configuration, boolean verifyConfigurationFormatVersion)
			throws ConfigurationException {
		if (configuration == null) {
			throw new ConfigurationException("The configuration cannot not be null");
		}
		if (configuration.getRootElement() == null) {
			throw new ConfigurationException("The configuration must have a root element");
		}
		if (!"configuration".equals(configuration.getRootElement().getName())) {
			throw new ConfigurationException("The configuration root element must be called 'configuration'");
		}
		if (verifyConfigurationFormatVersion) {
			String formatVersionString = configuration.getRootElement().getAttributeValue("format-version");
			// A missing attribute is treated as a file older than format versioning and is
			// rejected.
			if (formatVersionString == null) {
				s_log.debug("No configuration format version specified");
				throw new ConfigurationException("The specified configuration file is too old to be imported");
			}

			try {
				int formatVersion = Integer.parseInt(formatVersionString);

				// The ConfigurationException thrown inside this try is not a
				// NumberFormatException, so it passes through the catch below unchanged.
				if (formatVersion < ServerVersion.getMinConfigurationFormatVersion()
						|| formatVersion > ServerVersion.getCurrentConfigurationFormatVersion()) {
					s_log.debug("Incompatible configuration format version: " + formatVersionString);
					throw new ConfigurationException("The specified configuration file has a format version (" + formatVersion
							+ ") that is incompatible with this server version");
				}
			} catch (NumberFormatException e) {
				s_log.debug("Unable to parse the configuration format version: " + formatVersionString, e);
				throw new ConfigurationException("Unable to determine the version of the specified configuration file");
			}
		}
	}

	/**
	 * Applies the same inclusive range rule as verifyConfiguration, but to the CONFIG_VERSION
	 * column; a SQL NULL reads as 0 from getInt and is then judged by the range check.
	 */
	private static void verifyConfigurationFormatVersion(Connection con, String hash) {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = con.prepareStatement("select CONFIG_VERSION from SERVER_CONFIGURATIONS where CONFIG_HASH = ?");
			pst.setString(1, hash);
			rs = pst.executeQuery();

			if (!rs.next()) {
				throw new ConfigurationException("Unknown configuration: " + hash);
			}
			int formatVersion = rs.getInt(1);
			if (formatVersion < ServerVersion.getMinConfigurationFormatVersion()
					|| formatVersion > ServerVersion.getCurrentConfigurationFormatVersion()) {
				throw new ConfigurationException("Incompatible configuration format version: " + formatVersion);
			}
		} catch (SQLException e) {
			throw new ConfigurationException("Unable to verify the configuration format version", e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Returns the raw attribute string, or null when absent; saveConfiguration calls it only after
	 * verifyConfiguration has required the attribute.
	 */
	private static String getConfigurationFormatVersion(Document configuration) throws ConfigurationException {
		Element root = configuration.getRootElement();
		return root.getAttributeValue("format-version");
	}

	/**
	 * Trims and lowercases with Locale.ENGLISH before matching, so " A1B2C3 " is returned as
	 * "a1b2c3"; null, empty or non-hex input throws ConfigurationException before any database
	 * access.
	 */
	private static String verifyAndNormalize(String hash) throws ConfigurationException {
		if (StringUtil.isEmpty(hash)) {
			throw new ConfigurationException("The hash cannot be null or empty");
		}
		String lowerCaseHash = hash.trim().toLowerCase(Locale.ENGLISH);
		Matcher m = HASH_PATTERN.matcher(lowerCaseHash);
		if (!m.matches()) {
			throw new ConfigurationException("Invalid hash: " + hash);
		}
		return lowerCaseHash;
	}
}
