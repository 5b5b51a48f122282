/*
 * Stores deployment packages and distributions in Oracle, with zip and XML content kept in BLOB
 * columns. Each write inserts the row with empty_blob() placeholders and reselects it with for
 * update to lock it and obtain writable BLOB locators. It then streams the bytes into those
 * locators and commits once at the end, rolling the connection back on any SQL or deployment
 * failure. BLOB access is reached by unwrapping the pool's WrappedResultSet, and string content is
 * written as UTF-8 through copyStringToBlob.
 */
package com.tortenex.server.deployment;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.server.util.sql.WrappedResultSet;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;

/**
 * Class that handles distributions using an Oracle database.
 */
public class DeploymentManagerOracle extends DeploymentManagerOracleGeneric {

	static {
		// Assigns the inherited static logger field, which is a single field for the whole class
		// hierarchy, so once this class loads every reader of s_log uses this logger.
		s_log = LogManager.getLogger(DeploymentManagerOracle.class.getName());
	}

	public DeploymentManagerOracle(PoolingDataSource dataSource, ConfigurationProperties configuration, File webappDir, boolean performFileSystemOps) {
		super(dataSource, configuration, webappDir, performFileSystemOps);
	}

	/**
	 * Updates the database with info about a package.
	 * 
	 * @param packageInfo
	 *            package info instance with this information
	 * @param inputStream
	 *            a stream with the contents of the package zip file
	 * @throws DeploymentException
	 *             if an error occurs
	 */
	@Override
	public void addPackage(PackageInfo packageInfo, InputStream inputStream, long length) throws DeploymentException {
		if (s_log.isTraceEnabled()) {
			s_log.trace("Adding package: " + packageInfo);
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = this.getConnection();
			// ZIP starts as empty_blob() because the content is streamed through a locator
			// afterwards rather than bound as a parameter; the modified date is bound using the
			// calendar from t_cal.
			stmt = conn.prepareStatement("insert into DEP_PACKAGES " + " (PACKAGE_ID, SERIE_ID, NAME, ZIP, MODIFIED_DATE, VERSION, " + " DESCRIPTION) "
				+ " values (?, ?, ?, empty_blob(), ?, ?, ?)");
			stmt.setString(1, packageInfo.getPackageID());
			stmt.setString(2, packageInfo.getSerieID());
			stmt.setString(3, packageInfo.getName());
			stmt.setTimestamp(4, new java.sql.Timestamp(packageInfo.getModifiedDate().getTime()), t_cal.get());
			stmt.setString(5, packageInfo.getVersion());
			stmt.setString(6, packageInfo.getDescription());
			stmt.executeUpdate();
			ConnectionUtil.close(null, stmt, null);

			// for update locks the new row and makes the returned BLOB locator writable within
			// this transaction.
			stmt = conn.prepareStatement("select ZIP from DEP_PACKAGES where PACKAGE_ID = ? for update");
			stmt.setString(1, packageInfo.getPackageID());
			rs = stmt.executeQuery();
			rs.next();
			// The cast assumes the pool's WrappedResultSet; unwrapping exposes the driver's
			// OracleResultSet, whose getBLOB returns the oracle.sql.BLOB type used for streaming.
			BLOB zipBlob = ((WrappedResultSet) rs).unwrap(OracleResultSet.class).getBLOB(1);

			// BLOB positions are 1-based, so 1L writes from the start. Both streams are closed
			// before the commit, and this includes the caller's inputStream.
			OutputStream os = zipBlob.setBinaryStream(1L);
			try {
				copyStreams(inputStream, os);
			} finally {
				StreamUtil.close(inputStream);
				StreamUtil.close(os);
			}
			// The inserted row and its zip content are committed together, so a failure in either
			// step rolls back both.
			conn.commit();
		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} catch (DeploymentException e) {
			s_log.error("Internal error.", e);
			rollback(conn);
			throw e;
		} finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}

	/**
	 * Updates the database with info about a distribution.<br>
	 * This is done at the end of the create distribution process.
	 * 
	 * @param distInfo
	 *            distribution info instance with this information
	 * @param packageIDs
	 *            packages included in this distribution
	 * @throws DeploymentException
	 *             if an error occurs
	 */
	@Override
	public void addDistributionToDb(DistributionInfo distInfo, String[] packageIDs) throws DeploymentException {
		if (s_log.isTraceEnabled()) {
			s_log.trace("Adding distribution: " + distInfo);
		}
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// The connection is obtained before the transactional block, so rollback is only reached
		// once a connection exists.
		try {
			conn = this.getConnection();
		} catch (SQLException e1) {
			s_log.error("could not change autocommit mode", e1);
			throw new DeploymentException("Could not change autocommit mode", e1);
		}

		// Deleting any row with the same DISTRIBUTION_ID first lets a re-added distribution
		// replace the old row rather than add a second one.
		try {

			// start out by deleting any prior instance of this distribution
			stmt = conn.prepareStatement("delete from DEP_DISTRIBUTIONS " + " where DISTRIBUTION_ID = ?");
			stmt.setString(1, distInfo.getDistributionID());
			stmt.executeUpdate();

			ConnectionUtil.close(null, stmt, null);

			// ADDINS_XML gets an empty_blob() only when add-ins XML is present; otherwise the
			// column is left out of the insert.
			if (distInfo.getAddinsXML() != null) {
				stmt = conn.prepareStatement("insert into DEP_DISTRIBUTIONS " + " ( DISTRIBUTION_ID, NAME, MODIFIED_DATE, DESCRIPTION, "
					+ " VERSION, METADATA_XML, MANIFEST_XML, ADDINS_XML) " + " values (?, ?, ?, ?, ?, " + "empty_blob(), empty_blob(), empty_blob())");
			} else {
				stmt = conn.prepareStatement("insert into DEP_DISTRIBUTIONS " + " ( DISTRIBUTION_ID, NAME, MODIFIED_DATE, DESCRIPTION, "
					+ " VERSION, METADATA_XML, MANIFEST_XML) " + " values (?, ?, ?, ?, ?, " + "empty_blob(), empty_blob())");
			}

			stmt.setString(1, distInfo.getDistributionID());
			stmt.setString(2, distInfo.getName());
			stmt.setTimestamp(3, new java.sql.Timestamp(distInfo.getModifiedDate().getTime()));
			stmt.setString(4, distInfo.getDescription());
			stmt.setString(5, distInfo.getVersion());
			stmt.executeUpdate();

			ConnectionUtil.close(null, stmt, null);

			// insert the lobs, i.e. metadata_xml, addins_xml and manifest_xml
			stmt = conn.prepareStatement("select METADATA_XML, ADDINS_XML, MANIFEST_XML " + " from DEP_DISTRIBUTIONS "
				+ "where DISTRIBUTION_ID = ? for update");
			stmt.setString(1, distInfo.getDistributionID());
			rs = stmt.executeQuery();
			rs.next();
			BLOB metadataBlob = ((WrappedResultSet) rs).unwrap(OracleResultSet.class).getBLOB(1);
			// getBLOB returns null for a SQL NULL column, so addinsBlob can be null when
			// ADDINS_XML was left out of the insert; the check below skips that write.
			BLOB addinsBlob = ((WrappedResultSet) rs).unwrap(OracleResultSet.class).getBLOB(2);
			BLOB manifestBlob = ((WrappedResultSet) rs).unwrap(OracleResultSet.class).getBLOB(3);

			copyStringToBlob(distInfo.getMetaDataXML(), metadataBlob);
			if (addinsBlob != null) {
				copyStringToBlob(distInfo.getAddinsXML(), addinsBlob);
			}
			copyStringToBlob(distInfo.getManifestXML(), manifestBlob);

			ConnectionUtil.close(null, stmt, rs);

			// add the package ID records to DEP_DISTRIBUTION_CONTENTS
			for (int i = 0; i < packageIDs.length; i++) {
				// Each package ID gets one insert with a fresh statement. Setting stmt to null
				// after closing keeps the finally block from closing it again, and an empty
				// packageIDs array adds no content rows.
				stmt = conn.prepareStatement("insert into DEP_DISTRIBUTION_CONTENTS " + " (DISTRIBUTION_ID, PACKAGE_ID) "
					+ " VALUES (?, ?)");
				stmt.setString(1, distInfo.getDistributionID());
				stmt.setString(2, packageIDs[i]);
				stmt.executeUpdate();
				ConnectionUtil.close(null, stmt, null);
				stmt = null;
			}

			conn.commit();
		} catch (SQLException e) {
			rollback(conn);
			throw toException(e);
		} catch (DeploymentException e) {
			rollback(conn);
			throw e;
		} catch (UnsupportedEncodingException e) {
			rollback(conn);
			throw new DeploymentException("Unsupported encoding: UTF8", e);
		} finally {
			ConnectionUtil.close(conn, stmt, rs);
		}
	}

	/**
	 * Copies a string into a blob.
	 */
	private void copyStringToBlob(String xml, BLOB blob) throws SQLException, UnsupportedEncodingException, DeploymentException {
		// Encodes the whole string as UTF-8 in memory and streams it into the BLOB from position
		// 1; both streams are closed even when copying fails.
		OutputStream os = blob.setBinaryStream(1L);
		ByteArrayInputStream is = new ByteArrayInputStream(xml.getBytes("UTF8"));
		try {
			copyStreams(is, os);
		} finally {
			StreamUtil.close(is);
			StreamUtil.close(os);
		}
	}
}
