/*
 * Keeps a CERTIFICATES table as the record of issued certificates: a serial number is reserved as
 * a PENDING row, promoted to VALID with an expiry date when the certificate is added, and marked
 * REVOKED with a timestamp. Each public method borrows a connection from the data source, hands it
 * to a private helper that runs the statements and commits, and closes the connection in a finally
 * block. Lookups by a single serial number go through an in-memory cache with time-based expiry;
 * listing all entries refreshes the cache, and revocations remove or clear cached entries. Serial
 * numbers are stored as lowercase hex strings, and every timestamp is written and read with a UTC
 * calendar.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;

/**
 * An implementation of a certificate index that stores information about certificate entries in the database.
 */
public class DatabaseCertificateIndex implements CertificateIndex
{
	private static final Logger s_log = LogManager.getLogger(DatabaseCertificateIndex.class.getName());
	/**
	 * Prefix that addSerialNumber looks for in an Oracle error message to recognise a duplicate
	 * serial number.
	 */
	private static final String ORACLE_UNIQUE_CONSTRAINT_VIOLATED = "ORA-00001";
	/**
	 * SQL Server vendor error code compared with SQLException.getErrorCode() to recognise a
	 * duplicate serial number.
	 */
	private static final int MSSQL_VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY = 2627;
	/**
	 * Used when the configuration has no value for the cache lifetime key.
	 */
	private static final long DEFAULT_CACHE_VALID_FOR_SECONDS = 60; // 1 minute
	private final DataSource m_dataSource;
	/**
	 * How long a cached entry is served before getCertificateEntry rereads the database, e.g. a
	 * configured value of 30 gives 30000 ms and a missing value gives 60000 ms.
	 */
	private final long m_cacheValidForMillis;
	/**
	 * Keyed by serial number so concurrent readers can get and put without locking; expired
	 * entries are not evicted, they stay until overwritten, removed by revokeCertificate or
	 * cleared.
	 */
	private final ConcurrentHashMap<BigInteger, CachedCertificateEntry> m_cache =
			new ConcurrentHashMap<BigInteger, CachedCertificateEntry>();

	public DatabaseCertificateIndex(DataSource dataSource, ConfigurationProperties config)
	{
		s_log.debug("Creating a " + getClass().getSimpleName() + " instance");
		m_dataSource = dataSource;
		m_cacheValidForMillis =
				TimeUnit.SECONDS.toMillis(config.getLong("security.ca.cache-entries-for-seconds", DEFAULT_CACHE_VALID_FOR_SECONDS));
	}

	/**
	 * The node ID column is filled only when the subject CN parses as a GUID; otherwise NULL is
	 * stored, so isTrusted and revokeAllCertificatesForNode never match that row.
	 */
	@Override
	public BigInteger generateSerialNumber(final int numberOfBits, final X500Name subjectName, final boolean ensureUniqueSubject) throws CAException
	{
		final String subjectDN = X500Util.toString(subjectName);
		s_log.debug("Generating serial number for certificate for entity with X500 name '" + subjectName + "' and subject DN '" +
				subjectDN + "'");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			final String subjectCN = X500Util.extractCN(subjectName);
			final String nodeID = Guid.isGuid(subjectCN) ? subjectCN : null;
			return generateSerialNumberImpl(connection, numberOfBits, subjectDN, nodeID, ensureUniqueSubject);
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * Inserts a PENDING row under a fresh random serial, retrying with a new number whenever the
	 * insert is rejected as a duplicate key, then optionally checks subject uniqueness and commits
	 * both steps together.
	 */
	private BigInteger generateSerialNumberImpl(final Connection connection, final int numberOfBits, final String subjectDN,
			final String nodeID, final boolean ensureUniqueSubject)
			throws CAException
	{
		PreparedStatement stmt = null;
		// One generator is reused for every retry rather than created per attempt.
		final SecureRandom secureRandom = new SecureRandom();
		try
		{
			stmt = connection.prepareStatement(" insert into CERTIFICATES (SERIAL_NUMBER, SUBJECT_DN, NODE_ID, STATUS) values (?, ?, ?, ?)");
			BigInteger serialNumber;
			do
			{
				// The same prepared statement is rebound with all four parameters on each pass, so
				// a retry only changes the serial number.
				serialNumber = generateNonZeroBigInteger(numberOfBits, secureRandom);
				stmt.setString(1, serialNumber.toString(16));
				stmt.setString(2, subjectDN);
				stmt.setString(3, nodeID);
				stmt.setString(4, CertificateEntry.Status.PENDING.toString());
			}
			while (!addSerialNumber(stmt));
			s_log.debug("Generated serial number " + serialNumber.toString(16) + " for certificate for subject DN '" + subjectDN + "'");
			// The check runs after the insert and before the commit, so if it throws, the commit
			// below is skipped.
			if (ensureUniqueSubject)
			{
				ensureUniqueSubject(connection, subjectDN);
			}
			DataSourceUtil.commitTransaction(connection);
			return serialNumber;
		}
		catch (final SQLException e)
		{
			throw new CAException("Error generating new certificate serial number for subject DN '" + subjectDN + "'", e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * The count includes the PENDING row just inserted by the caller, so a count of 1 means only
	 * the new row exists; e.g. one existing VALID row plus the new PENDING row gives 2 and throws.
	 * Older PENDING rows that were never promoted also count.
	 */
	private static void ensureUniqueSubject(final Connection connection, final String subjectDN) throws CAException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection.prepareStatement(" select count(1) from CERTIFICATES where SUBJECT_DN = ? and STATUS != ? ");
			stmt.setString(1, subjectDN);
			stmt.setString(2, CertificateEntry.Status.REVOKED.toString());
			rs = stmt.executeQuery();
			rs.next();
			if (rs.getInt(1) > 1)
			{
				throw new DuplicateSubjectException("There is already a (non-revoked) certificate for the subject DN '" + subjectDN + "'");
			}
		}
		catch (final SQLException e)
		{
			throw new CAException("Error verifying that there is only one (non-revoked) certificate for the subject DN '" + subjectDN + "'", e);
		}
		finally
		{
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * new BigInteger(n, rnd) is uniform over 0 to 2^n - 1 and never negative; only zero is
	 * rejected, e.g. 64 bits gives at most 16 hex digits.
	 */
	private BigInteger generateNonZeroBigInteger(final int numberOfBits, final SecureRandom secureRandom)
	{
		BigInteger bi;
		do
		{
			bi = new BigInteger(numberOfBits, secureRandom);
		}
		while (BigInteger.ZERO.equals(bi));
		return bi;
	}

	/**
	 * Returns false only for an error recognised as a duplicate key, which makes the caller try
	 * another serial; any other SQL error is rethrown.
	 */
	private boolean addSerialNumber(final PreparedStatement stmt) throws SQLException
	{
		try
		{
			stmt.executeUpdate();
			return true;
		}
		catch (final SQLException e)
		{
			// The database type comes from the pooling data source's driver class; any other data
			// source is treated as H2, for which no duplicate-key case is recognised and the error
			// is rethrown.
			final DatabaseType databaseType = DatabaseType.createFromDriverClass(
					m_dataSource instanceof PoolingDataSource ? ((PoolingDataSource) m_dataSource).getDriverClass() : "org.h2.Driver");
			if (DatabaseType.ORACLE.isCompatibleWith(databaseType))
			{
				String msg = e.getMessage();
				final int index = msg.indexOf("ORA-");
				if (index >= 0)
				{
					// Takes nine characters starting at "ORA-", exactly the length of a code such
					// as the one in ORACLE_UNIQUE_CONSTRAINT_VIOLATED.
					msg = msg.substring(index, index + 9);
					if (msg.startsWith(ORACLE_UNIQUE_CONSTRAINT_VIOLATED))
					{
						return false;
					}
				}
			}
			else if (DatabaseType.MSSQL.isCompatibleWith(databaseType) &&
					MSSQL_VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY == e.getErrorCode())
			{
				return false;
			}

			throw e;
		}
	}

	/**
	 * Reads every row and puts each into the cache with a fresh timestamp; cached serials no
	 * longer in the table are not removed here.
	 */
	@Override
	public Set<CertificateEntry> getCertificateEntries() throws CAException
	{
		s_log.trace("Retrieving all certificates from the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			final Set<CertificateEntry> entries = getCertificateEntriesImpl(connection);
			for (final CertificateEntry entry : entries)
			{
				m_cache.put(entry.getSerialNumber(), new CachedCertificateEntry(entry));
			}
			return entries;
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	private Set<CertificateEntry> getCertificateEntriesImpl(final Connection connection) throws CAException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection
					.prepareStatement(" select SERIAL_NUMBER, SUBJECT_DN, STATUS, EXPIRATION_DATE, REVOCATION_DATE, NODE_ID from CERTIFICATES ");
			rs = stmt.executeQuery();
			// LinkedHashSet keeps the order in which rows arrive; the query has no ORDER BY, so
			// that order is up to the database.
			final Set<CertificateEntry> certificateEntries = new LinkedHashSet<CertificateEntry>();
			while (rs.next())
			{
				certificateEntries.add(createCertificateEntry(rs));
			}
			return certificateEntries;
		}
		catch (final SQLException e)
		{
			throw new CAException("Error loading certificates from database", e);
		}
		finally
		{
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * Retrieve certificate with the specified serial number directly from from the certificate index
	 * stored in the database
	 * 
	 * @param serialNumber - the serial number of the certificate
	 * @return certificate entry stored in the database
	 * @throws CAException if loading the certificate fails
	 */
	private CertificateEntry getCertificateEntryFromDatabase(final BigInteger serialNumber) throws CAException
	{
		s_log.trace("Retrieving certificate with serial number " + serialNumber.toString(16) + " from the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			return getCertificateEntryImpl(connection, serialNumber);
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * Serves the cached entry while it is younger than m_cacheValidForMillis, otherwise reads the
	 * database and caches the result. An unknown serial yields null, which is wrapped and cached
	 * too, so later calls return null from the cache until it expires.
	 */
	@Override
	public CertificateEntry getCertificateEntry(final BigInteger serialNumber) throws CAException
	{
		final CachedCertificateEntry cachedEntry = m_cache.get(serialNumber);
		if (cachedEntry != null && !cachedEntry.isExpired(m_cacheValidForMillis))
		{
			if (s_log.isDebugEnabled())
			{
				s_log.debug("Using cached certificate entry for certificate: " + serialNumber.toString(16));
			}
			return cachedEntry.getCertificateEntry();
		}

		final CertificateEntry certEntry = getCertificateEntryFromDatabase(serialNumber);
		if (s_log.isDebugEnabled())
		{
			s_log.debug("Caching certificate entry for certificate: " + serialNumber.toString(16));
		}
		m_cache.put(serialNumber, new CachedCertificateEntry(certEntry));

		return certEntry;
	}

	/**
	 * Returns null when no row matches, otherwise builds the entry from the first row.
	 */
	private CertificateEntry getCertificateEntryImpl(final Connection connection, final BigInteger serialNumber)
			throws CAException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = connection
					.prepareStatement(
							" select SERIAL_NUMBER, SUBJECT_DN, STATUS, EXPIRATION_DATE, REVOCATION_DATE, NODE_ID from CERTIFICATES where SERIAL_NUMBER = ? ");
			stmt.setString(1, serialNumber.toString(16));
			rs = stmt.executeQuery();
			if (!rs.next())
			{
				return null;
			}
			return createCertificateEntry(rs);
		}
		catch (final SQLException e)
		{
			throw new CAException(
					"Error loading certificate entry for certificate with serial number " + serialNumber.toString(16) +
							" from database",
					e);
		}
		finally
		{
			ConnectionUtil.close(stmt, rs);
		}
	}

	/**
	 * True if any VALID row for the node has an expiry later than now; reads the database
	 * directly, not the cache.
	 */
	@Override
	public boolean isTrusted(final Guid nodeID) throws CAException
	{
		s_log.trace("Determining if the node with ID " + nodeID + " is trusted");
		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);

			stmt = connection.prepareStatement(" select EXPIRATION_DATE from CERTIFICATES where NODE_ID = ? and STATUS = ? ");
			stmt.setString(1, nodeID.toString());
			stmt.setString(2, CertificateEntry.Status.VALID.toString());
			rs = stmt.executeQuery();
			// Captured once so every row is compared with the same instant.
			final Date now = new Date();
			Date expirationDate;
			// UTC matches the calendar used when the expiry was written in addCertificateImpl.
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			while (rs.next())
			{
				expirationDate = rs.getTimestamp(1, calendar);
				if (expirationDate.after(now))
				{
					return true;
				}
			}
			return false;
		}
		catch (final SQLException e)
		{
			throw new CAException("Error determining if the node with ID " + nodeID + " is trusted", e);
		}
		finally
		{
			ConnectionUtil.close(connection, stmt, rs);

		}
	}

	/**
	 * Column positions 1 to 6 match the select lists in both query methods. Status.valueOf throws
	 * IllegalArgumentException for a status string that is not an enum constant; the revocation
	 * date is null until the row is revoked.
	 */
	private CertificateEntry createCertificateEntry(final ResultSet rs) throws SQLException
	{
		final BigInteger serialNumber = new BigInteger(rs.getString(1), 16);
		final String subjectDN = rs.getString(2);
		final CertificateEntry.Status status = CertificateEntry.Status.valueOf(rs.getString(3));
		final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		final Date expirationDate = rs.getTimestamp(4, calendar);
		final Date revocationDate = rs.getTimestamp(5, calendar);
		final String nodeIDString = rs.getString(6);
		final Guid nodeID = nodeIDString == null ? null : new Guid(nodeIDString);
		return new CertificateEntry(serialNumber, subjectDN, status, expirationDate, revocationDate, nodeID);
	}

	/**
	 * Promotes the row reserved by generateSerialNumber; the cache is not touched, so
	 * getCertificateEntry may return the earlier PENDING entry until it expires.
	 */
	@Override
	public void addCertificate(final X509Certificate certificate) throws CAException
	{
		final BigInteger serialNumber = certificate.getSerialNumber();
		final X500Name subjectName = X500Util.toX500Name(certificate.getSubjectX500Principal());
		final String subjectDN = X500Util.toString(subjectName);
		s_log.debug("Adding certificate with serial number " + serialNumber.toString(16) + " for entity with X500 name '" + subjectName +
				"' and with subject DN '" + subjectDN + "' to the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			addCertificateImpl(connection, certificate);
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * An update that matches no row raises no error, so a certificate whose serial was never
	 * reserved leaves the table unchanged.
	 */
	private void addCertificateImpl(final Connection connection, final X509Certificate certificate) throws CAException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection
					.prepareStatement(" update CERTIFICATES " +
							" set STATUS = ?, EXPIRATION_DATE = ?" +
							" where SERIAL_NUMBER = ? ");

			stmt.setString(1, CertificateEntry.Status.VALID.toString());
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The certificate's notAfter becomes the expiry date that isTrusted compares with the
			// current time.
			stmt.setTimestamp(2, new Timestamp(certificate.getNotAfter().getTime()), calendar);
			stmt.setString(3, certificate.getSerialNumber().toString(16));
			stmt.executeUpdate();
			DataSourceUtil.commitTransaction(connection);
		}
		catch (final SQLException e)
		{
			throw new CAException("Error adding new certificate with serial number to database", e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}

	}

	/**
	 * The cached entry is removed only after the helper has committed; if it throws, the cache
	 * keeps the old entry.
	 */
	@Override
	public void revokeCertificate(final BigInteger serialNumber) throws CAException
	{
		s_log.debug("Revoking certificate with serial number " + serialNumber.toString(16) + " in the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			revokeCertificateImpl(connection, serialNumber);
			m_cache.remove(serialNumber);
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * The STATUS filter leaves already revoked rows and their original revocation date untouched;
	 * when no row is updated, a re-read tells an unknown serial apart from one already revoked,
	 * and each case throws.
	 */
	private void revokeCertificateImpl(final Connection connection, final BigInteger serialNumber) throws CAException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection
					.prepareStatement(" update CERTIFICATES " +
							" set STATUS = ?, REVOCATION_DATE = ? " +
							" where SERIAL_NUMBER = ? and STATUS != ? ");

			stmt.setString(1, CertificateEntry.Status.REVOKED.toString());
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), calendar);
			stmt.setString(3, serialNumber.toString(16));
			stmt.setString(4, CertificateEntry.Status.REVOKED.toString());
			final int rowCount = stmt.executeUpdate();
			if (rowCount == 0)
			{
				// Reuses the same connection, so this read runs in the same transaction as the
				// update.
				final CertificateEntry certificateEntry = getCertificateEntryImpl(connection, serialNumber);
				if (certificateEntry == null)
				{
					throw new CAException("Error revoking certificate, the specified serial number is unknown: " +
							serialNumber.toString(16));
				}
				else if (certificateEntry.getStatus() == CertificateEntry.Status.REVOKED)
				{
					throw new CAException("Revoking already revoked certificate: " + serialNumber.toString(16));
				}

			}
			DataSourceUtil.commitTransaction(connection);
		}
		catch (final SQLException e)
		{
			throw new CAException("Error revoking certificate with serial number " + serialNumber.toString(16), e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * The affected serial numbers are not known here, so the whole cache is cleared.
	 */
	@Override
	public void revokeAllCertificatesForNode(final Guid nodeID) throws CAException
	{
		s_log.debug("Revoking certificates for node with ID " + nodeID + " in the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			revokeAllCertificatesForNodeImpl(connection, nodeID);
			m_cache.clear();
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * Revokes every non-revoked row for the node, PENDING rows included, and keeps the date on
	 * rows revoked earlier.
	 */
	private void revokeAllCertificatesForNodeImpl(final Connection connection, final Guid nodeID) throws CAException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(" update CERTIFICATES" +
					" set STATUS = ?, REVOCATION_DATE = ? " +
					" where NODE_ID = ? and STATUS != ? ");

			stmt.setString(1, CertificateEntry.Status.REVOKED.toString());
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), calendar);
			stmt.setString(3, nodeID.toString());
			stmt.setString(4, CertificateEntry.Status.REVOKED.toString());
			final int rowCount = stmt.executeUpdate();
			s_log.debug("Revoked " + rowCount + " certificates for node with ID " + nodeID);
			DataSourceUtil.commitTransaction(connection);
		}
		catch (final SQLException e)
		{
			throw new CAException("Error revoking certificate for node with ID " + nodeID, e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Clears the whole cache after the bulk update, since every cached entry may now be stale.
	 */
	@Override
	public void revokeAllCertificates() throws CAException
	{
		s_log.debug("Revoking all certificates in the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			revokeAllCertificatesImpl(connection);
			m_cache.clear();
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	/**
	 * PENDING and VALID rows alike become REVOKED with the current time; already revoked rows keep
	 * their earlier date.
	 */
	private void revokeAllCertificatesImpl(final Connection connection) throws CAException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(" update CERTIFICATES" +
					" set STATUS = ?, REVOCATION_DATE = ?" +
					" where STATUS != ? ");

			stmt.setString(1, CertificateEntry.Status.REVOKED.toString());
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()), calendar);
			stmt.setString(3, CertificateEntry.Status.REVOKED.toString());
			final int rowCount = stmt.executeUpdate();
			s_log.debug("Revoked " + rowCount + " certificates");
			DataSourceUtil.commitTransaction(connection);
		}
		catch (final SQLException e)
		{
			throw new CAException("Error revoking all certificates", e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Clears the cache after the delete so no deleted entry is served from memory.
	 */
	@Override
	public void deleteAllCertificates() throws CAException
	{
		s_log.debug("Deleting all certificates from the certificate index");
		Connection connection = null;
		try
		{
			connection = DataSourceUtil.getConnection(m_dataSource);
			deleteAllCertificatesImpl(connection);
			m_cache.clear();
		}
		finally
		{
			DataSourceUtil.close(connection);
		}
	}

	private void deleteAllCertificatesImpl(final Connection connection) throws CAException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = connection.prepareStatement(" delete from CERTIFICATES ");
			final int rowCount = stmt.executeUpdate();
			s_log.debug("Deleted " + rowCount + " certificates");
			DataSourceUtil.commitTransaction(connection);
		}
		catch (final SQLException e)
		{
			throw new CAException("Error deleting all certificates", e);
		}
		finally
		{
			ConnectionUtil.close(stmt);
		}
	}

	/**
	 * Pairs an index entry with the wall-clock time it was cached; the entry itself may be null
	 * for an unknown serial.
	 */
	private static class CachedCertificateEntry
	{
		private final CertificateEntry m_certificateEntry;
		private final long m_timestamp;

		CachedCertificateEntry(final CertificateEntry certificateEntry)
		{
			m_certificateEntry = certificateEntry;
			m_timestamp = System.currentTimeMillis();
		}

		public boolean isExpired(final long timeToLive)
		{
			// Expiry is strict: with a timestamp of 1000 and a lifetime of 60000 the entry is
			// fresh up to 61000 and expired from 61001.
			return (System.currentTimeMillis() > m_timestamp + timeToLive);
		}

		public CertificateEntry getCertificateEntry()
		{
			return m_certificateEntry;
		}
	}

}
