package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.transform.CredentialTransformFactory;
import com.tortenex.util.Robustness;
import com.tortenex.ws.attachment.Attachment;
import com.tortenex.ws.attachment.AttachmentManager;
import com.tortenex.ws.attachment.AttachmentOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/**
 * Manages service configurations, including import, export, removal, and version switching.
 *
 * <p>
 * Methods that do not take a Connection as one of their arguments execute their own backend
 * transactions, and report any SQLExceptions wrapped in a ServiceConfigurationException.
 *
 * <p>
 * The few methods that take a Connection instead of creating (and closing) one transparently run
 * within the caller's transaction and do not commit it.
 */
public abstract class ServiceConfigurationManager {
	/** The logger for this manager */
	private static final Logger s_log = LogManager.getLogger(ServiceConfigurationManager.class.getName());

	/** The DataSource to be used for queries etc. */
	private final DataSource m_dataSource;

	/** The AttachmentManager to use for data access. */
	private final AttachmentManager m_attachmentManager;

	/** The server ID. */
	private final Guid m_serverId;

	/**
	 * Creates a new ServiceConfigurationManager that is not connected to any data source.
	 */
	ServiceConfigurationManager() {
		// Without a DataSource or AttachmentManager, the methods that open their own connection
		// throw IllegalStateException from getConnection.
		m_dataSource = null;
		m_attachmentManager = null;
		m_serverId = null;
	}

	/**
	 * Creates a new ServiceConfigurationManager connected to a certain DataSource.
	 *
	 * @param dataSource The DataSource to be used for queries
	 * @param attachmentManager The AttachmentManager used to access the underlying data
	 * @param serverId The server ID
	 */
	ServiceConfigurationManager(final DataSource dataSource, final AttachmentManager attachmentManager, final Guid serverId) {
		m_dataSource = dataSource;
		m_attachmentManager = attachmentManager;
		m_serverId = serverId;
	}

	/**
	 * Sets the service configuration to use for a certain service.
	 *
	 * @param serviceId The service ID
	 * @param configId The configuration to use, or {@code null} to clear the configuration
	 * @throws ServiceConfigurationException If the configuration ID is invalid
	 */
	public void setConfiguration(Guid serviceId, Guid configId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			Integer configVersion = null;

			// isDefaultConfig throws for an unknown ID, so a non-null ID that does not exist fails
			// here before anything is deleted. Choosing a default configuration removes the
			// service's row instead of storing it. This method therefore never writes a default
			// configuration into ACTIVE_SERVICE_CONFIGS.
			if (configId == null || isDefaultConfig(con, configId)) {
				// Clear current configuration
				pst = con.prepareStatement("delete from ACTIVE_SERVICE_CONFIGS where SERVICE_ID = ?");
				pst.setString(1, serviceId.toString());
				final int rowCount = pst.executeUpdate();

				s_log.debug("The service with ID '" + serviceId + "' had " + ((rowCount > 0) ? "a" : "no") + " previously configured service configuration");

			} else {
				// Ensure compatibility with service
				validateCompatibility(con, serviceId, configId);

				// Find out the latest version of this configuration.
				pst = con.prepareStatement("select CONFIG_VERSION from SERVICE_CONFIGS where CONFIG_ID = ?");
				pst.setString(1, configId.toString());

				rs = pst.executeQuery();
				if (rs.next()) {
					// This version is copied into ACTIVE_SERVICE_CONFIGS at assignment time.
					// updateConfiguration raises SERVICE_CONFIGS.CONFIG_VERSION but never touches
					// the active row, so the stored value records the version that was current
					// when the service was assigned.
					configVersion = rs.getInt(1);
				} else {
					// There is no configuration with this ID
					s_log.debug("No configuration defined with the ID " + configId);
					throw new ServiceConfigurationException("No configuration exists with the defined ID");
				}

				// Closed and nulled before the variable is reused, so the finally block closes
				// only what is still open and never closes a statement twice.
				ConnectionUtil.close(pst, rs);
				pst = null;
				rs = null;

				// Set new configuration
				pst = con.prepareStatement("update ACTIVE_SERVICE_CONFIGS set CONFIG_ID = ?, CONFIG_VERSION = ? where SERVICE_ID = ?");
				pst.setString(1, configId.toString());
				pst.setInt(2, configVersion);
				pst.setString(3, serviceId.toString());
				final int rowCount = pst.executeUpdate();

				if (rowCount == 0) {
					// No active service config exists, inserting new row.
					ConnectionUtil.close(pst);
					pst = null;
					pst = con.prepareStatement(
							"insert into ACTIVE_SERVICE_CONFIGS (CONFIG_ID, SERVICE_ID, CONFIG_VERSION) values (?, ?, ?)");
					pst.setString(1, configId.toString());
					pst.setString(2, serviceId.toString());
					pst.setInt(3, configVersion);
					pst.executeUpdate();
				}

			}

			con.commit();
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			// Earlier statements were already closed above. This closes the connection and
			// whichever statement and result set remain.
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Gets the ID of the default configuration of a certain capability for a certain deployment area.
	 *
	 * @param capability The capability
	 * @param deploymentAreaName The deployment area name
	 * @return The ID of the matching default configuration, or {@code null} if there is no match
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external reasons
	 */
	public Guid getDefaultConfigurationId(final String capability, final String deploymentAreaName) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Try find a matching default configuration
			pst = con.prepareStatement(getDefaultConfigIdQuery());
			pst.setString(1, deploymentAreaName);
			pst.setString(2, capability);
			// Binds the IS_DEFAULT condition to true. If several packages in the area match, only
			// the first row is used.
			pst.setBoolean(3, true);
			rs = pst.executeQuery();
			if (rs.next()) {
				return new Guid(rs.getString(1));
			} else {
				// Match not found
				s_log.debug("No default configuration found for capability '" + capability + "' and deployment area '" + deploymentAreaName + "'");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Gets the default configuration for a capability in a certain deployment area.
	 *
	 * @param capability The capability
	 * @param deploymentAreaId The deployment area ID
	 * @return The matching default configuration, or {@code null} if there is no match
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external reasons
	 */
	public Attachment getDefaultConfiguration(final String capability, final Guid deploymentAreaId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Try find a matching default configuration
			pst = con.prepareStatement(getDefaultConfigQuery());
			pst.setString(1, deploymentAreaId.toString());
			pst.setString(2, capability);
			pst.setBoolean(3, true);
			rs = pst.executeQuery();
			if (rs.next()) {
				return rowToAttachment(rs);
			} else {
				// Match not found
				s_log.debug("No default configuration found for capability '" + capability + "' and deployment area '" + deploymentAreaId + "'");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Gets the configuration assigned to a specific service.
	 *
	 * @param serviceId The service ID
	 * @return The configuration, or {@code null} if the service has no configuration assigned
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external reasons
	 */
	public Attachment getConfigurationForService(final Guid serviceId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Try find service config
			pst = con.prepareStatement("select DATA from SERVICE_CONFIGS where CONFIG_ID = (select CONFIG_ID from ACTIVE_SERVICE_CONFIGS where SERVICE_ID = ?)");
			pst.setString(1, serviceId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				return rowToAttachment(rs);
			} else {
				// Match not found
				s_log.debug("No configuration assigned to the service with ID '" + serviceId + "'");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Exports a certain configuration version.
	 *
	 * @param configId The configuration ID
	 * @param outputStream The OutputStream to use
	 * @throws ServiceConfigurationException If the configuration data cannot be read
	 */
	public void exportConfiguration(final Guid configId, final OutputStream outputStream) throws ServiceConfigurationException {
		Connection con = null;
		try {
			con = getConnection();
			// The delegate only reads and never commits.
			exportConfiguration(con, configId, outputStream);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Exports a certain configuration version to a certain OutputStream, using a certain JDBC
	 * Connection.
	 *
	 * @param con The Connection to use
	 * @param configId The configuration ID
	 * @param outputStream The OutputStream to use
	 * @throws ServiceConfigurationException If the configuration data cannot be read
	 */
	public void exportConfiguration(final Connection con, final Guid configId, final OutputStream outputStream) throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		InputStream is = null;
		try {
			// Execute query
			pst = con.prepareStatement("select DATA from SERVICE_CONFIGS where CONFIG_ID = ?");
			pst.setString(1, configId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				// Copy data to the output stream
				is = rs.getBinaryStream(1);
				// Decrypt if possible.
				InputStream decryptedInputStream = CredentialTransformFactory.getInstance().getCredentialTransform().getDecryptedStream(is);
				// When no decrypted stream is available, the stored bytes are exported as they are
				// instead of failing.
				if (decryptedInputStream == null) {
					s_log.debug("Failed to decrypt service configuration");
					decryptedInputStream = is;
				}
				StreamPumper.pumpAndClose(decryptedInputStream, outputStream);
			} else {
				// No such ID
				throw new ServiceConfigurationException("No service configuration with ID '" + configId + "' found");
			}
		} catch (final SQLException | IOException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			StreamUtil.close(is);
			// The caller's output stream is closed on every path, including failures. The caller
			// cannot write to it after this method returns.
			StreamUtil.close(outputStream);
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * Gets the configuration assigned for a service
	 *
	 * @param serviceId The service ID
	 * @return The configuration ID, or {@code null} if nothing has been assigned
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of
	 *         external reasons
	 */
	public Guid getActiveConfiguration(final Guid serviceId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Try find service config
			pst = con.prepareStatement("select CONFIG_ID from ACTIVE_SERVICE_CONFIGS where SERVICE_ID = ?");
			pst.setString(1, serviceId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				return new Guid(rs.getString(1));
			} else {
				// Match not found
				s_log.debug("No configuration assigned to the service with ID '" + serviceId + "'");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Get the configuration version assigned for a service
	 *
	 * @param serviceId The ID of the service in question
	 * @return The configuration version, or {@code null} if nothing has been assigned
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved
	 */
	public Integer getActiveConfigurationVersion(final Guid serviceId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Find the active configuration
			pst = con.prepareStatement("select CONFIG_VERSION from ACTIVE_SERVICE_CONFIGS where SERVICE_ID = ?");
			pst.setString(1, serviceId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			} else {
				// Match not found
				s_log.debug("No configuration assigned to the service with ID '" + serviceId + "'");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Get all active service configurations
	 *
	 * @return Map with the serviceId as key and the currently active configuration of the service
	 * @throws ServiceConfigurationException If the active configurations cannot be retrieved because
	 *         of external reasons
	 */
	public Map<Guid, ServiceConfiguration> getAllActiveConfigurations() throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();
			pst = con.prepareStatement(
					// @formatter:off
					"select active.SERVICE_ID, conf.CONFIG_ID, conf.CONFIG_NAME, conf.CAPABILITY, conf.PKG_VERSION, conf.IS_DEFAULT, conf.MODIFICATION_DATE, conf.CONFIG_VERSION "
							+ "from SERVICE_CONFIGS conf join ACTIVE_SERVICE_CONFIGS active on conf.CONFIG_ID = active.CONFIG_ID"
			);// @formatter:on
			rs = pst.executeQuery();
			final HashMap<Guid, ServiceConfiguration> result = new HashMap<>();

			// Timestamps are read with a UTC calendar because MODIFICATION_DATE is written from
			// UTC_TIME. Reading them in the JVM zone would shift the dates.
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			while (rs.next()) {
				// Column 1
				final Guid serviceId = new Guid(rs.getString(1));

				// Columns 2-8
				final Guid configId = new Guid(rs.getString(2));
				final String name = rs.getNString(3);
				final String cap = rs.getString(4);
				final String packageVersion = rs.getString(5);
				final boolean isDefault = rs.getBoolean(6);
				final Date modificationDate = new Date(rs.getTimestamp(7, cal).getTime());
				// getInt returns 0 for SQL NULL, so configVersion is never null here.
				final Integer configVersion = rs.getInt(8);
				// Rows are keyed by service ID. If a service appears in several rows, the last one
				// read wins.
				result.put(serviceId, new ServiceConfiguration(configId, name, cap, packageVersion, isDefault, modificationDate, configVersion));
			}

			return result;
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Lists all service configurations of a certain capability in a certain deployment area.
	 *
	 * @param capability The capability, or {@code null} to list all capabilities
	 * @param deploymentAreaName If not {@code null}, only list configurations whose related package is
	 *        present in this deployment area.
	 * @return The list of service configurations matching the criteria
	 * @throws ServiceConfigurationException If configurations cannot be listed for external reasons
	 */
	public List<ServiceConfiguration> listConfigurations(final String capability, final String deploymentAreaName) throws ServiceConfigurationException {
		Connection con = null;
		try {
			con = getConnection();
			return listConfigurations(con, capability, deploymentAreaName);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Lists all service configurations of a certain capability in a certain deployment area, using a
	 * certain JDBC Connection.
	 *
	 * @param con The Connection to use
	 * @param capability The capability, or {@code null} to list all capabilities
	 * @param deploymentAreaName If not {@code null}, only list configurations whose related package is
	 *        present in this deployment area.
	 * @return The list of service configurations matching the criteria
	 * @throws ServiceConfigurationException If configurations cannot be listed for external reasons
	 */
	public List<ServiceConfiguration> listConfigurations(final Connection con, final String capability, final String deploymentAreaName) throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			Guid deploymentAreaId = null;
			if (deploymentAreaName != null) {
				pst = con.prepareStatement(getAreaIdQuery());
				pst.setString(1, deploymentAreaName);
				rs = pst.executeQuery();
				// An unknown area name is an error, not a reason to list configurations across all
				// areas.
				if (!rs.next()) {
					throw new ServiceConfigurationException("No deployment area with the given name found");
				}

				deploymentAreaId = new Guid(rs.getString(1));

				ConnectionUtil.close(pst, rs);
				pst = null;
				rs = null;
			}

			return doListConfigurations(con, getListConfigsQuery(capability, deploymentAreaId), capability, deploymentAreaId);
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * Lists all service configurations of a certain capability that can legally be used in a certain
	 * deployment area.
	 *
	 * @param capability The capability
	 * @param deploymentAreaName The deployment area name
	 * @return The list of matching service configurations
	 * @throws ServiceConfigurationException If configurations cannot be listed for external reasons
	 */
	public List<ServiceConfiguration> listApplicableConfigurations(final String capability, final String deploymentAreaName) throws ServiceConfigurationException {
		// Arguments are checked before any connection is opened.
		Robustness.validateArgumentNotNullOrEmptyString("capability", capability);
		Robustness.validateArgumentNotNullOrEmptyString("deploymentAreaName", deploymentAreaName);

		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Find the ID of the given deployment area
			pst = con.prepareStatement(getAreaIdQuery());
			pst.setString(1, deploymentAreaName);
			rs = pst.executeQuery();
			if (!rs.next()) {
				throw new ServiceConfigurationException("No deployment area with the given name found");
			}
			final Guid deploymentAreaId = new Guid(rs.getString(1));
			ConnectionUtil.close(pst, rs);
			pst = null;
			rs = null;

			return doListApplicableConfigurations(con, capability, deploymentAreaId);
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Lists all service configurations of a certain capability that can legally be used in a certain
	 * deployment area.
	 *
	 * @param capability The capability
	 * @param deploymentAreaId The deployment area ID
	 * @return The list of matching service configurations
	 * @throws ServiceConfigurationException If configurations cannot be listed for external reasons
	 */
	public List<ServiceConfiguration> listApplicableConfigurations(final String capability, final Guid deploymentAreaId) throws ServiceConfigurationException {
		Robustness.validateArgumentNotNullOrEmptyString("capability", capability);
		Robustness.validateArgumentNotNull("deploymentAreaId", deploymentAreaId);

		Connection con = null;
		try {
			con = getConnection();

			return doListApplicableConfigurations(con, capability, deploymentAreaId);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	/**
	 * Lists all service configurations of a certain capability that can legally be used in a certain
	 * deployment area.
	 */
	private List<ServiceConfiguration> doListApplicableConfigurations(final Connection con, final String capability, final Guid deploymentAreaId)
			throws ServiceConfigurationException {
		return doListConfigurations(con, getListApplicableConfigsQuery(), capability, deploymentAreaId);
	}

	/**
	 * Imports service configuration data and marks it as a standard configuration for a certain
	 * package. The configuration name is set to its ID.
	 *
	 * <p>
	 * If there is already such a default configuration, the request is ignored.
	 * <p>
	 * The import will be transactional.
	 *
	 * @param configId The configuration ID
	 * @param capability The capability of the service
	 * @param packageVersion The version of the associated package
	 * @param packageId The package Id of the service related to this configuration.
	 * @param inputStream The InputStream holding the configuration data
	 * @throws ServiceConfigurationException If the configuration cannot be imported
	 */
	public void importDefaultConfiguration(final Guid configId, final String capability, final String packageVersion, final Guid packageId, final InputStream inputStream)
			throws ServiceConfigurationException {
		try {
			// The configuration's own ID string is stored as its name.
			insertConfiguration(configId, configId.toString(), capability, true, packageVersion, packageId, inputStream);
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Imports service configuration data as a custom (non default) configuration for a certain
	 * package.
	 *
	 * <p>
	 * The import will be transactional.
	 *
	 * @param configId The configuration ID
	 * @param configName The configuration name
	 * @param capability The capability of the service
	 * @param packageVersion The version of the associated package
	 * @param packageId The package Id of the service related to this configuration.
	 * @param inputStream The InputStream holding the configuration data
	 * @throws ServiceConfigurationException If the configuration cannot be imported, for example
	 *         because a configuration with the given name already exists
	 */
	public void importConfiguration(final Guid configId, final String configName, final String capability, final String packageVersion, final Guid packageId,
			final InputStream inputStream) throws ServiceConfigurationException {
		try {
			insertConfiguration(configId, configName, capability, false, packageVersion, packageId, inputStream);
		} catch (final SQLException e) {
			// Any unique-constraint violation from the insert is reported as a duplicate name. How
			// such a violation is recognised depends on the subclass.
			if (isUniqueConstraintViolation(e)) {
				throw new ServiceConfigurationException("There is already a configuration with the given name", e);
			}
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		}
	}

	/**
	 * Replaces the configuration data for certain existing configuration in some transactional way,
	 * without creating a new configuration ID.
	 *
	 * The PKG_VERSION field will not be updated.
	 *
	 * @param configId The configuration ID
	 * @param inputStream An InputStream reading the new configuration data
	 * @param force Override check for default config
	 *
	 * @throws ServiceConfigurationException If no matching configuration can be found or if the
	 *         configuration cannot be updated for external reasons
	 */
	public void updateConfiguration(final Guid configId, final InputStream inputStream, final boolean force) throws ServiceConfigurationException {
		Connection con = null;
		try {
			con = getConnection();
			updateConfiguration(con, configId, inputStream, force);
			// The delegate leaves its change uncommitted, so this commit is what writes it. An
			// exception skips it.
			con.commit();
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Replaces the configuration data for certain existing configuration, using a certain JDBC
	 * Connection, without creating a new configuration ID. The change is not committed.
	 *
	 * The PKG_VERSION field will not be updated.
	 *
	 * @param con The Connection to use
	 * @param configId The configuration ID
	 * @param inputStream An InputStream reading the new configuration data
	 * @param force Override check for default config
	 *
	 * @throws ServiceConfigurationException If no matching configuration can be found or if the
	 *         configuration cannot be updated for external reasons
	 */
	public void updateConfiguration(final Connection con, final Guid configId, final InputStream inputStream, final boolean force) throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// With force set, both the default check and its unknown-ID check are skipped. An
			// unknown ID is then caught only by the row count after the update.
			if (!force && isDefaultConfig(con, configId)) {
				// Don't allow the operation
				s_log.debug("Attempt to update the default configuration with ID '" + configId + "'");
				throw new ServiceConfigurationException("A default configuration cannot be updated");
			}

			// Example: a stored version of 3 is written back as 4. The starting value of 1
			// survives only when no row exists. In that case the update below matches nothing and
			// throws, so 1 is never stored by this path.
			Integer configVersion = 1;
			// Check current version of the configuration.
			// TODO: Check if autoincrement fits better here.
			pst = con.prepareStatement("select CONFIG_VERSION from SERVICE_CONFIGS where CONFIG_ID = ?");
			pst.setString(1, configId.toString());

			rs = pst.executeQuery();
			if (rs.next()) {
				configVersion = rs.getInt(1);
				// Configuration found; incrementing configuration version.
				configVersion++;
			}

			// Prepare for update
			ConnectionUtil.close(pst, rs);
			pst = null;
			rs = null;

			// Make update
			pst = con.prepareStatement("update SERVICE_CONFIGS set DATA = ?, MODIFICATION_DATE = (select TS from UTC_TIME) , CONFIG_VERSION = ? where CONFIG_ID = ?");
			final InputStream encryptedStream = CredentialTransformFactory.getInstance().getCredentialTransform().getEncryptedStream(inputStream);
			if (encryptedStream == null) {
				throw new ServiceConfigurationException("Unable to encrypt the service configuration");
			}
			pst.setBlob(1, encryptedStream);
			pst.setInt(2, configVersion);
			pst.setString(3, configId.toString());
			final int rowCount = pst.executeUpdate();

			// The caller owns the transaction, so this method commits nothing whether the row
			// count is right or wrong.
			if (rowCount != 1) {
				// Configuration does not exist
				s_log.debug("No configuration with ID '" + configId + "' found");
				throw new ServiceConfigurationException("No configuration with the given ID found");
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * Gets an existing configuration (NOT including the data) using its name.
	 *
	 * @param configName The configuration name
	 * @return The matching configuration, or {@code null} if no match could be obtained
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external
	 *         reasons
	 */
	public ServiceConfiguration getConfiguration(final String configName) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Find the configuration
			pst = con.prepareStatement(getConfigQuery());
			pst.setString(1, configName);
			rs = pst.executeQuery();
			if (rs.next()) {
				// Configuration was found
				final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				return rowToServiceConfig(rs, cal);
			} else {
				// No match
				s_log.debug("No configuration with name '" + configName + "' found");
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Deletes an existing configuration.
	 *
	 * @param configId The configuration ID
	 * @return {@code true} to indicate that the configuration was removed, or {@code false} if no
	 *         matching configuration was found
	 * @throws ServiceConfigurationException If a configuration cannot be deleted because of external
	 *         reasons
	 */
	public boolean deleteConfiguration(final Guid configId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = getConnection();

			// Delete the configuration;
			pst = con.prepareStatement("delete from SERVICE_CONFIGS where CONFIG_ID = ?");
			pst.setString(1, configId.toString());

			final int rowCount = pst.executeUpdate();

			con.commit();
			// Returns false when the ID matched no row, and the empty delete is still committed.
			// Rows in ACTIVE_SERVICE_CONFIGS or SITE_SERVICE_CONFIGS that refer to the
			// configuration are not touched here.
			return (rowCount == 1);
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, null);
		}
	}

	/**
	 * Gets the configuration assigned to a specific server service using the capability and the
	 * site of this server.
	 *
	 * @param capability The capability
	 * @return The configuration, or {@code null} if the service has no configuration assigned
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external
	 *         reasons
	 */
	public Attachment getConfigurationForServerService(final String capability) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// Try find service config
			pst = con.prepareStatement(getServerServiceConfigMySite());
			pst.setString(1, capability);
			// This server's own ID is matched against NODES.ID, which selects the site whose
			// assignment is read.
			pst.setString(2, m_serverId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				return rowToAttachment(rs);
			} else {
				// Match not found
				s_log.debug("No configuration assigned to the capability '{}' and serverId {}", capability, m_serverId);
				return null;
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/**
	 * Sets the active service configuration to use for a certain server service.
	 *
	 * @param siteId The site ID
	 * @param capability The service capability
	 * @param configId The configuration to use, or {@code null} to clear the configuration
	 * @throws ServiceConfigurationException If the configuration ID is invalid
	 */
	public void setServerServiceConfig(final Guid siteId, final String capability, final Guid configId) throws ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		try {
			con = getConnection();

			// As in setConfiguration, a non-null unknown ID throws from isDefaultConfig. Choosing
			// a default configuration deletes the site's row for the capability rather than
			// storing it.
			if (configId == null || isDefaultConfig(con, configId)) {
				// Clear current configuration
				pst = con.prepareStatement(deleteSiteServiceConfigStatement());
				pst.setString(1, siteId.toString());
				pst.setString(2, capability);
				final int rowCount = pst.executeUpdate();

				s_log.debug("The site with ID '" + siteId + "' had " + ((rowCount > 0) ? "a" : "no") + " previously configured service configuration for capability '" + capability
						+ "'");

			} else {
				// Ensure compatibility with service capability
				validateCompatibility(con, capability, configId);

				// Set new configuration, update existing or insert new row.
				pst = con.prepareStatement(updateSiteServiceConfigStatement());
				pst.setString(1, configId.toString());
				pst.setString(2, siteId.toString());
				pst.setString(3, capability);
				final int rowCount = pst.executeUpdate();

				// A row count of 0 means the site has no row for this capability yet. Both
				// statements commit together below.
				if (rowCount == 0) {
					// No active service config exists, inserting new row.
					ConnectionUtil.close(pst);
					pst = null;
					pst = con.prepareStatement("insert into SITE_SERVICE_CONFIGS (SITE_ID, CAPABILITY, CONFIG_ID) values (?, ?, ?)");
					pst.setString(1, siteId.toString());
					// The capability is upper-cased with an English locale so the result does not
					// depend on the JVM default locale. For example, a Turkish default locale
					// would map 'i' to a dotted capital I.
					pst.setString(2, capability.toUpperCase(Locale.ENGLISH));
					pst.setString(3, configId.toString());
					pst.executeUpdate();
				}
			}

			con.commit();
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, null);
		}
	}

	/**
	 * Checks if a configuration is a default configuration.
	 *
	 * @param configId The ID of the configuration to be checked
	 * @return True if the configuration is default
	 * @throws ServiceConfigurationException If a configuration cannot be retrieved because of external
	 *         reasons
	 */
	public boolean isDefaultConfig(final Guid configId) throws ServiceConfigurationException {
		Connection con = null;

		try {
			con = getConnection();
			return isDefaultConfig(con, configId);
		} finally {
			ConnectionUtil.close(con, null, null);
		}
	}

	/**
	 * Returns the query that is used for getting the default configuration ID for a capability and a
	 * certain deployment area name.
	 */
	protected String getDefaultConfigIdQuery() {
		return "select sc.CONFIG_ID from SERVICE_CONFIGS sc " + //
				"join DEP_PACKAGES dp on sc.PKG_ID = dp.SERIE_ID and sc.PKG_VERSION = dp.VERSION " + //
				"join DEP_DISTRIBUTION_CONTENTS ddc on dp.PACKAGE_ID = ddc.PACKAGE_ID " + //
				"join DEP_AREAS da on ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID " + //
				"join DEP_AREAS_DEF daf on da.AREA_ID = daf.AREA_ID " + //
				"where daf.DEP_AREA_NAME = ? and sc.CAPABILITY = ? and sc.IS_DEFAULT = ?";
	}

	/**
	 * Returns the query that is used for getting the default configuration data for a capability and
	 * a certain deployment area ID.
	 */
	protected String getDefaultConfigQuery() {
		return "select sc.DATA from SERVICE_CONFIGS sc " + //
				"join DEP_PACKAGES dp on sc.PKG_ID = dp.SERIE_ID and sc.PKG_VERSION = dp.VERSION " + //
				"join DEP_DISTRIBUTION_CONTENTS ddc on dp.PACKAGE_ID = ddc.PACKAGE_ID " + //
				"join DEP_AREAS da on ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID " + //
				"where da.AREA_ID = ? and sc.CAPABILITY = ? and sc.IS_DEFAULT = ?";
	}

	/**
	 * Returns the query that is used for getting the AREA_ID from the area name.
	 */
	protected String getAreaIdQuery() {
		return "select AREA_ID from DEP_AREAS_DEF where DEP_AREA_NAME = ?";
	}

	/**
	 * Returns the query that is used for getting a configuration.
	 */
	protected String getConfigQuery() {
		return "select CONFIG_ID, CONFIG_NAME, CAPABILITY, PKG_VERSION, IS_DEFAULT, MODIFICATION_DATE, CONFIG_VERSION from SERVICE_CONFIGS where CONFIG_NAME = ?";
	}

	/**
	 * Returns the query SQL clause used for capability-related query condition.
	 */
	protected String getCapabilityClause(final String tableName) {
		// Protected so subclasses can change the comparison. The trailing space keeps any SQL
		// appended afterwards separated.
		return tableName + ".CAPABILITY = ? ";
	}

	/**
	 * Returns the statement SQL for updating a site's assigned configuration.
	 */
	protected String updateSiteServiceConfigStatement() {
		return "update SITE_SERVICE_CONFIGS set CONFIG_ID = ? where SITE_ID = ? and CAPABILITY = ?";
	}

	/**
	 * Returns the statement SQL for removing an assigned configuration of a site.
	 */
	protected String deleteSiteServiceConfigStatement() {
		return "delete from SITE_SERVICE_CONFIGS where SITE_ID = ? and CAPABILITY = ?";
	}

	/**
	 * Returns the statement SQL for fetching the configuration of the site of this server.
	 */
	protected String getServerServiceConfigMySite() {
		// The server's node selects its site, and that site's assigned configuration for the
		// capability is returned. Only the first matching row is used by the caller.
		return "select DATA from SERVICE_CONFIGS SC " + " inner join SITE_SERVICE_CONFIGS SSC on SC.CONFIG_ID = SSC.CONFIG_ID " + " inner join NODES N on N.SITE_ID = SSC.SITE_ID "
				+ " where SSC.CAPABILITY = ? AND N.ID = ?";
	}

	/**
	 * Determines if the SQLException is caused by a unique constraint violation.
	 */
	protected abstract boolean isUniqueConstraintViolation(SQLException e);

	/**
	 * Returns a query that lists all non-default configurations together with the default
	 * configurations whose package is present in a specific deployment area, restricted to a
	 * capability and ordered with default configurations first, then by name.
	 */
	private String getListApplicableConfigsQuery() {
		// @formatter:off
		return "select CONFIG_ID, CONFIG_NAME, CAPABILITY, PKG_VERSION, IS_DEFAULT, MODIFICATION_DATE, CONFIG_VERSION from (" + //

				"select sc.CONFIG_ID, sc.CONFIG_NAME, sc.CAPABILITY, sc.PKG_VERSION, sc.IS_DEFAULT, sc.MODIFICATION_DATE, " + //
				" sc.CONFIG_VERSION " + //
				"  from SERVICE_CONFIGS sc" + //
				" where IS_DEFAULT = 0" + //

				" union all select sc.CONFIG_ID, sc.CONFIG_NAME, sc.CAPABILITY, sc.PKG_VERSION, sc.IS_DEFAULT, sc.MODIFICATION_DATE, " + //
				" sc.CONFIG_VERSION " + //
				"  from SERVICE_CONFIGS sc" + //
				"   join DEP_PACKAGES dp on sc.PKG_ID = dp.SERIE_ID and sc.PKG_VERSION = dp.VERSION" + //
				"   join DEP_DISTRIBUTION_CONTENTS ddc on dp.PACKAGE_ID = ddc.PACKAGE_ID" + //
				"   join DEP_AREAS da on ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID" + //
				"   where da.AREA_ID = ? and IS_DEFAULT = 1) res where " + //

				getCapabilityClause("res") + " order by res.IS_DEFAULT desc, res.CONFIG_NAME";
		// @formatter:on
	}

	/**
	 * Returns a query for listing configurations. Both the capability and the deployment area id
	 * criteria are optional. Notice that the query does not have all possible arguments bound, so the
	 * possible arguments need to be known to the caller.
	 */
	private String getListConfigsQuery(final String capability, final Guid deploymentAreaId) {
		final StringBuilder query = new StringBuilder();
		// Without an area ID no join is made. Without a capability no condition is added. A call
		// with both null therefore lists every configuration.
		if (deploymentAreaId == null) {
			query.append("select sc.CONFIG_ID, sc.CONFIG_NAME, sc.CAPABILITY, sc.PKG_VERSION, sc.IS_DEFAULT, sc.MODIFICATION_DATE, sc.CONFIG_VERSION from SERVICE_CONFIGS sc ");
			if (capability != null) {
				query.append(" where " + getCapabilityClause("sc"));
			}
		} else {
			query.append("select sc.CONFIG_ID, sc.CONFIG_NAME, sc.CAPABILITY, sc.PKG_VERSION, sc.IS_DEFAULT, sc.MODIFICATION_DATE, sc.CONFIG_VERSION from SERVICE_CONFIGS sc "
					+ "join DEP_PACKAGES dp on sc.PKG_ID = dp.SERIE_ID and sc.PKG_VERSION = dp.VERSION "
					+ "join DEP_DISTRIBUTION_CONTENTS ddc on dp.PACKAGE_ID = ddc.PACKAGE_ID "
					+ "join DEP_AREAS da on ddc.DISTRIBUTION_ID = da.DISTRIBUTION_ID " + "where da.AREA_ID = ? ");
			if (capability != null) {
				query.append(" and " + getCapabilityClause("sc"));
			}
		}
		// IS_DEFAULT descending puts default configurations before custom ones, and each group is
		// sorted by name.
		query.append(" order by sc.IS_DEFAULT desc, sc.CONFIG_NAME");
		return query.toString();
	}

	/** Prepares and runs a configuration listing query, binding the given optional arguments. */
	private List<ServiceConfiguration> doListConfigurations(final Connection con, final String query, final String capability, final Guid deploymentAreaId)
			throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			s_log.debug("Listing configurations using capability '" + capability + "' and deployment area ID '" + deploymentAreaId + "'");
			pst = con.prepareStatement(query);

			// Placeholders are numbered in the order the queries place them: area ID first, then
			// capability. Example: with both set, the area ID binds to 1 and the capability to 2.
			// With only a capability, it binds to 1. This order must stay in step with
			// getListConfigsQuery and getListApplicableConfigsQuery.
			int parameter = 1;
			if (deploymentAreaId != null) {
				// There is a deployment area set via the query
				pst.setString(parameter++, deploymentAreaId.toString());
			}
			if (capability != null) {
				// There is a capability set via the query
				pst.setString(parameter, capability);
			}

			rs = pst.executeQuery();
			final List<ServiceConfiguration> result = new ArrayList<>();
			// UTC calendar for the same reason as in getAllActiveConfigurations. It is created
			// once and reused for every row.
			final Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			while (rs.next()) {
				result.add(rowToServiceConfig(rs, cal));
			}
			return result;
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/** Returns a SQL Connection using our DataSource that will not auto commit. */
	private Connection getConnection() throws ServiceConfigurationException {
		// Instances built with the no-argument constructor have no DataSource. Every method that
		// opens its own connection fails here, and only the methods taking a Connection can be
		// used.
		if (m_dataSource == null) {
			throw new IllegalStateException("No data source given, only public methods that take a connection may be used");
		}

		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			// Auto-commit is off, so each method's statements form one transaction. That
			// transaction is written only by the method's explicit commit, and read-only methods
			// never commit.
			con.setAutoCommit(false);
			return con;
		} catch (final SQLException e) {
			// setAutoCommit can fail after a connection was obtained, which is the only way con is
			// non-null here.
			if (con != null) {
				// Don't leak a connection that could not be set up.
				ConnectionUtil.close(con);
			}
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		}
	}

	/** Extracts the attachment from a result set row. */
	private Attachment rowToAttachment(final ResultSet rs) throws ServiceConfigurationException {
		InputStream is = null;
		AttachmentOutputStream os = null;
		try {
			// TODO: Optimize by letting os refer to rs data and skip its output stream?
			final Blob data = rs.getBlob(1);
			is = data.getBinaryStream();
			// The size given is the stored blob length. That is the length before decryption and
			// may differ from the data copied below.
			os = getAttachmentManager().createOutputStream(data.length());
			// Decrypt if possible.
			InputStream decryptedInputStream = CredentialTransformFactory.getInstance().getCredentialTransform().getDecryptedStream(is);
			// As in export, the stored bytes are used unchanged when no decrypted stream is
			// available.
			if (decryptedInputStream == null) {
				s_log.debug("Failed to decrypt service configuration");
				decryptedInputStream = is;
			}
			os.readAll(decryptedInputStream);
			return os.toAttachment();
		} catch (final IOException | SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			StreamUtil.close(is);
			StreamUtil.close(os);
		}
	}

	/** Returns the AttachmentManager this ServiceConfigurationManager uses for its binary data. */
	private AttachmentManager getAttachmentManager() {
		if (m_attachmentManager == null) {
			throw new IllegalStateException("No AttachmentManager has been set");
		}
		return m_attachmentManager;
	}

	/**
	 * Inserts a service configuration into the database.
	 *
	 * <p>
	 * Notice that no default configuration will be inserted if there already is a default one for
	 * the same capability, package ID and package version; the operation is then a no-op.
	 */
	private void insertConfiguration(final Guid configId, final String configName, final String capability, final boolean isDefault, final String packageVersion,
			final Guid packageId, final InputStream inputStream) throws SQLException, ServiceConfigurationException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			con = getConnection();

			// The existence check and the insert run on the same uncommitted connection.
			if (isDefault) {
				// Make sure there isn't already such a configuration
				pst = con.prepareStatement("select CONFIG_ID from SERVICE_CONFIGS where CAPABILITY = ? and PKG_ID = ? and PKG_VERSION = ? and IS_DEFAULT = ?");
				pst.setString(1, capability);
				pst.setString(2, packageId.toString());
				pst.setString(3, packageVersion);
				pst.setBoolean(4, isDefault);
				rs = pst.executeQuery();

				if (rs.next()) {
					s_log.debug("There is already a default configuration (with ID '" + rs.getString(1) + "') for capability = " + capability + ", package ID = " + packageId
							+ " and package version = " + packageVersion);
					// Returning here skips the commit and the insert. The existing default for the
					// same capability, package ID and version is kept, and the input stream is
					// left unread.
					return;
				}

				ConnectionUtil.close(pst, rs);
				pst = null;
				rs = null;
			}

			// Insert new version
			pst = con.prepareStatement(
					"insert into SERVICE_CONFIGS (CONFIG_ID, CONFIG_NAME, CAPABILITY, PKG_ID, PKG_VERSION, IS_DEFAULT, MODIFICATION_DATE, DATA,  CONFIG_VERSION)"
							+ " values (?, ?, ?, ?, ?, ?, (select TS from UTC_TIME), ?, ?) ");
			pst.setString(1, configId.toString());
			// The name is bound as a national character string, matching the getNString calls that
			// read it back.
			pst.setNString(2, configName);
			pst.setString(3, capability);
			pst.setString(4, packageId.toString());
			pst.setString(5, packageVersion);
			pst.setBoolean(6, isDefault);
			// The import fails rather than storing the data unencrypted. The insert has not been
			// executed yet at this point.
			final InputStream encryptedStream = CredentialTransformFactory.getInstance().getCredentialTransform().getEncryptedStream(inputStream);
			if (encryptedStream == null) {
				throw new ServiceConfigurationException("Unable to encrypt the service configuration");
			}
			pst.setBlob(7, encryptedStream);
			pst.setInt(8, 1); // Initial version is 1
			pst.executeUpdate();

			con.commit();
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}

	/** (Internal) method to check if a configId is default. */
	private boolean isDefaultConfig(final Connection con, final Guid configId) throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Throws for an unknown ID rather than returning false, so every caller treats a
			// missing configuration as an error.
			pst = con.prepareStatement("select IS_DEFAULT from SERVICE_CONFIGS where CONFIG_ID = ?");
			pst.setString(1, configId.toString());
			rs = pst.executeQuery();
			if (rs.next()) {
				return rs.getBoolean(1);
			} else {
				s_log.debug("No configuration with ID '" + configId + "' found");
				throw new ServiceConfigurationException("No configuration with the given ID found");
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/** Makes sure that a service and a configuration have matching capabilities */
	private void validateCompatibility(final Connection con, final Guid serviceId, final Guid configId) throws ServiceConfigurationException {
		// Find explicitly configured capability of the service
		PreparedStatement pst = null;
		ResultSet rs = null;

		final String serviceCapability;
		try {
			pst = con.prepareStatement("select CAPABILITIES from NODE_SERVICES where ID = ?");
			pst.setString(1, serviceId.toString());
			rs = pst.executeQuery();
			if (!rs.next()) {
				s_log.debug("No service with ID '" + serviceId + "' found");
				throw new ServiceConfigurationException("No matching service found");
			} else {
				serviceCapability = rs.getString(1);
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}

		// The stored CAPABILITIES value is wrapped in two characters on each side. A 10-character
		// value therefore yields the 6 characters at positions 2 to 7. A value shorter than four
		// characters makes substring throw, and a null value throws before any comparison. Neither
		// case is turned into a ServiceConfigurationException.
		validateCompatibility(con, serviceCapability.substring(2, serviceCapability.length() - 2), configId); // Strip two enclosing characters on each side
	}

	/** Make sure that a capability and a configuration have matching capabilities */
	private void validateCompatibility(final Connection con, final String capability, final Guid configId) throws ServiceConfigurationException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Make sure that the service capability is the same as the configuration capability
			pst = con.prepareStatement("select CAPABILITY from SERVICE_CONFIGS where CONFIG_ID = ?");
			pst.setString(1, configId.toString());
			rs = pst.executeQuery();

			if (!rs.next()) {
				s_log.debug("No configuration with ID '" + configId + "' found");
				throw new ServiceConfigurationException("No matching configuration found");
			} else {
				final String configCapability = rs.getString(1);
				// Capabilities match regardless of case. A configuration whose stored capability
				// is null is reported as incompatible.
				if (!capability.equalsIgnoreCase(configCapability)) {
					throw new ServiceConfigurationException("The configuration is not compatible with the service");
				}
			}
		} catch (final SQLException e) {
			throw new ServiceConfigurationException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/** Extracts the service config metadata from a result set row */
	private static ServiceConfiguration rowToServiceConfig(final ResultSet rs, final Calendar cal) throws SQLException {
		final Guid id = new Guid(rs.getString(1));
		final String name = rs.getNString(2);
		final String cap = rs.getString(3);
		final String packageVersion = rs.getString(4);
		final boolean isDefault = rs.getBoolean(5);
		// Database is utc, so get utc time
		final Date modificationDate = new Date(rs.getTimestamp(6, cal).getTime());
		// getInt returns 0 for SQL NULL, so a missing version is reported as 0, not null.
		final Integer configVersion = rs.getInt(7);
		return new ServiceConfiguration(id, name, cap, packageVersion, isDefault, modificationDate, configVersion);
	}
}
