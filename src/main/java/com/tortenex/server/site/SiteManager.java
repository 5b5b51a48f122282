package com.tortenex.server.site;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tortenex.logging.LogManager;
import com.tortenex.server.site.Site.SiteProperties;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DatabaseType;
import com.tortenex.server.util.sql.PoolingDataSource;
import com.tortenex.util.Robustness;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Provides access to the information stored about the various sites.
 *
 */
public class SiteManager {
	private static final Logger s_log = LogManager.getLogger(SiteManager.class.getName());

	/**
	 * One shared mapper, never configured, used by all methods, including the static ones.
	 */
	private static final ObjectMapper s_mapper = new ObjectMapper();

	private final PoolingDataSource m_dataSource;

	/**
	 * The type of the database that is being used (Postgres/Oracle/SQLServer/etc).
	 */
	private final DatabaseType m_databaseType;

	/**
	 * The ID of the current server node.
	 * <p>If the SiteManager is constructed without this value, only the functions
	 * that do not need this value can be used.
	 */
	private final Guid m_serverNodeId;

	/**
	 * The ID of the site of the current server.
	 */
	private final Guid m_localSiteId;
	
	/**
	 * The name of the site of the current server.
	 */
	private final String m_localSiteName;

	/**
	 * Builds a new site manager instance.	
	 *  
	 * @param dataSource the datasource to use when querying this server's site
	 * @param serverNodeID the ID of this server, or null of we don't have an ID yet
	 * @throws SiteException if the site of this server could not be looked up
	 */
	public SiteManager(PoolingDataSource dataSource, Guid serverNodeID) throws SiteException {
		m_dataSource = dataSource;
		// The type is fixed once here. It selects the uppercase name comparison used for Oracle.
		m_databaseType = DatabaseType.createFromDriverClass(m_dataSource.getDriverClass());
		
		m_serverNodeId = serverNodeID;
		// Without a node ID, only the current-site accessors are unusable. They throw
		// IllegalStateException.
		if (m_serverNodeId == null) {
			s_log.debug("No server ID given");
			m_localSiteId = null;
			m_localSiteName = null;
		} else {
			// The constructor runs a database lookup and fails with SiteException when the node
			// has no site. The ID and name are then cached for the life of this instance.
			Site localSite = getSiteForNode(serverNodeID);
			m_localSiteId = localSite.getId();
			m_localSiteName = localSite.getName();
		}
	}
	
	/**
	 * 
	 * @return the name of the current site
	 * @throws IllegalStateException if no server ID was given to the SiteManager
	 */
	public String getCurrentSiteName() {
		if (m_localSiteName == null) {
			throw new IllegalStateException("The SiteManager was not initialized with a server node ID");
		}
		return m_localSiteName;
	} 

	/**
	 * 
	 * @return the current site
	 * @throws IllegalStateException if no server ID was given to the SiteManager
	 * @throws SiteException If the site could not be looked up
	 */
	public Site getCurrentSite() throws SiteException {
		if (m_serverNodeId == null) {
			throw new IllegalStateException("The SiteManager was not initialized with a server node ID");
		}
		// Unlike the cached ID and name, this reads the site again on each call, so it sees later
		// property updates.
		return getSiteForNode(m_serverNodeId);
	}
	
	/**
	 * 
	 * @return the ID of the current site
	 * @throws IllegalStateException if no server ID was given to the SiteManager
	 */
	public Guid getCurrentSiteId() {
		if (m_localSiteId == null) {
			throw new IllegalStateException("The SiteManager was not initialized with a server node ID");
		}
		return m_localSiteId;
	}
	
	/**
	 * 
	 * @return the list of all the available sites.
	 * @throws SiteException if the sites could not be looked up
	 */
	public List<Site> getSites() throws SiteException {
		Connection con = null;
		try {
			con = getConnection();
			return getSites(con);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * 
	 * @param con the connection to get the information with
	 * @return the list of all the available sites.
	 * @throws SiteException if the sites could not be looked up
	 */
	public static List<Site> getSites(Connection con) throws SiteException {
		// The static variants use the caller's connection and never commit or close it. The caller
		// owns the transaction and the connection.
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Do the query
			pst = con.prepareStatement(" select SITE_ID, NAME, PROPERTIES_JSON from SITES order by NAME");
			rs = pst.executeQuery();
			
			ArrayList<Site> sites = new ArrayList<Site>();
			while (rs.next()) {
				sites.add(rowToSite(rs, s_mapper));
			}
			
			return sites;
		} catch (SQLException | IOException e) {
			throw new SiteException("Error while looking up the available sites", e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * Finds the site with the specified name.
	 * @param siteName the name of the site to find 
	 * @return the site with the specified name, or null if there is no site with that name
	 * @throws SiteException if the site could not retrieved from the database
	 */
	public Site getSite(String siteName) throws SiteException {
		Connection con = null;
		try {
			con = getConnection();
			return getSite(con, siteName);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Finds the site with the specified name.
	 * @param con the connection to use when looking up the site
	 * @param siteName the name of the site to find 
	 * @return the site with the specified name, or null if there is no site with that name
	 * @throws SiteException if the site could not retrieved from the database
	 */
	public static Site getSite(Connection con, String siteName) throws SiteException {
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Do the query
			pst = con.prepareStatement(" select SITE_ID, NAME, PROPERTIES_JSON from SITES where NAME = ? ");
			// There is no uppercase branch here, so on Oracle this lookup uses the plain
			// comparison, unlike createSite and deleteSite.
			pst.setNString(1, siteName);
			rs = pst.executeQuery();
			
			// Only the first matching row is used.
			if (!rs.next()) {
				s_log.debug("No site with name '" + siteName + "' found");
				return null;
			}
			
			return rowToSite(rs, s_mapper);
		} catch (SQLException | IOException e) {
			throw new SiteException("Unexpected error: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}

	/**
	 * Creates a new site with the specified name and properties.
	 *
	 * @param name the name of the new site
	 * @param properties the properties of the new site
	 * @return the ID of the new site
	 * @throws SiteException in case there already is a site with the given name, or if there was another problem creating the site
	 */
	public Guid createSite(String name, SiteProperties properties) throws SiteException {
		Connection con = null;
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// Grab a database connection we can use
			con = getConnection();

			// Check for existing sites with this name
			if (DatabaseType.ORACLE.isCompatibleWith(m_databaseType)) {
				// Do the comparison in uppercase
				pst = con.prepareStatement(" select SITE_ID from SITES where upper(NAME) = upper(?) ");
			} else {
				// Use the default database collation when comparing
				pst = con.prepareStatement(" select SITE_ID from SITES where NAME = ? ");
			}
			// On Oracle the check compares in uppercase, so "Site" and "SITE" count as the same
			// name. Elsewhere the database collation decides.
			pst.setNString(1, name);
			rs = pst.executeQuery();
			if (rs.next()) {
				// SiteException is not caught below, so the finally closes the connection without
				// committing anything.
				throw new SiteException("There is already a site with the name '" + name + "'");
			}
			// Close the check query and null the variables before pst and rs are reassigned.
			// Otherwise the first statement stays open and the finally would close the handles
			// twice.
			ConnectionUtil.close(pst, rs);
			pst = null;
			rs = null;

			s_log.debug("Creating a new site '" + name + "'");

			// Create the actual site
			pst = con.prepareStatement(" insert into SITES (SITE_ID, NAME, PROPERTIES_JSON) values (?, ?, ?) ");
			// The ID is generated here before the insert, so it is returned without a second
			// query.
			Guid siteID = new Guid();
			pst.setString(1, siteID.toString());
			pst.setNString(2, name);
			pst.setBytes(3, s_mapper.writeValueAsBytes(properties));
			pst.executeUpdate();
			
			// Needed because auto-commit is off: this method does not commit the insert otherwise.
			con.commit();

			return siteID;

		} catch (SQLException | JsonProcessingException e) {
			throw new SiteException("Error creating the site: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con, pst, rs);
		}
	}
	/**
	 * Deletes the site with the specified name if it exists.
	 *
	 * @param name the name of the site to delete
	 * @return true if the site was deleted, otherwise false.
	 * @throws SiteException if the site could not be deleted from the database
	 */
	public boolean deleteSite(String name) throws SiteException {
		Connection con = null;
		try {
			// Grab a database connection we can use
			con = getConnection();
			// The static delete does not commit, so the commit here makes it take effect.
			boolean deleted = deleteSite(con, m_databaseType, name);
		    con.commit();
		    return deleted;
		} catch (SQLException e) {
			throw new SiteException("Error deleting the site: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con);
		}
	}
		
	
	
	/**
	 * Deletes the specified site if it exists.
	 *
	 * @param con the connection to use
	 * @param databaseType the type of database that we are using
	 * @param name the name of the site to delete
	 * @return true if the site was deleted, otherwise false.
	 * @throws SiteException if the site could not be deleted from the database
	 */
	public static boolean deleteSite(Connection con, DatabaseType databaseType, String name)	throws SiteException
	{
		PreparedStatement pst = null;
		try {

			// Delete the actual site
			s_log.debug("Deleting site with name '" + name + "'");
			// On Oracle the match ignores case, so one call can remove several rows. The result is
			// true only when exactly one row went: two rows deleted gives false even though both
			// are gone.
			if (DatabaseType.ORACLE.isCompatibleWith(databaseType)) {
				// Build a case-insensitive where clause in uppercase
				pst = con.prepareStatement(" delete from SITES where upper(NAME) = upper(?) ");
			} else {
				// Use the default database collation when comparing
				pst = con.prepareStatement(" delete from SITES where NAME = ? ");
			}
			pst.setNString(1, name);
			int rowCount = pst.executeUpdate();
			s_log.trace("Deleted " + rowCount + " rows");
			return (rowCount == 1);
		} catch (SQLException e) {
			throw new SiteException("Error deleting the site: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst);
		}
	}

	/**
	 * Updates the properties of the specified site. Note that the name cannot be updated.
	 *
	 * @param site the site to update
	 * @throws SiteException if the properties of the site could not be updated
	 */
	public void updateSiteProperties(Site site) throws SiteException {
		Connection con = null;
		try {

			con = getConnection();
			updateSiteProperties(con, site);
			con.commit();
		} catch (SQLException e) {
			throw new SiteException("Error updating the site properties: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(con);
		}
	}

	/**
	 * Updates the properties of the specified site. Note that the name cannot be updated.
	 *
	 * @param con the connection to the database to use when doing the update
	 * @param site the site to update
	 * @throws SiteException if the properties of the site could not be updated
	 */
	public static void updateSiteProperties(Connection con, Site site) throws SiteException {
		PreparedStatement pst = null;
		try {

			s_log.debug("Updating the properties of site '" + site.getName() + "'");
			pst = con.prepareStatement(" update SITES set PROPERTIES_JSON = ? where SITE_ID = ? ");
			pst.setBytes(1, s_mapper.writeValueAsBytes(site.getProperties()));
			pst.setString(2, site.getId().toString());
			int rowCount = pst.executeUpdate();
			s_log.trace("Updated" + rowCount + " rows");

			// Zero rows means no site has this ID, because the update matches SITE_ID, not the
			// name in the message.
			if (rowCount < 1) {
				throw new SiteException("There is no site with the name '" + site.getName() + "'");
			}

		} catch (SQLException | JsonProcessingException e) {
			throw new SiteException("Error updating the site properties: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(pst);
		}
	}

	/**
	 * Gives the site a specific node belongs to.
	 * 
	 * @param nodeId The id of the node whose site is requested
	 * @return The site for the requested node
	 * @throws SiteException if the site could not retrieved from the database
	 */
	public Site getSiteForNode(Guid nodeId) throws SiteException {
		Robustness.validateArgumentNotNull("nodeId", nodeId);
		Connection con = null;
		try {
			// This bypasses getConnection(), so auto-commit stays as the pool hands it out. The
			// lookup only reads.
			con = m_dataSource.getConnection();
			return getSiteForNode(con, nodeId);
		} catch (SQLException e) {
			throw new SiteException("Error while looking up a site", e);
		} finally {
			ConnectionUtil.close(con);
		}
	}
	
	/**
	 * Gives the site a specific node belongs to.
	 * 
	 * @param con The connection to be used for retrieving the Site
	 * @param nodeId The id of the node whose site is requested
	 * @return The site for the requested node
	 * @throws SiteException if the site could not retrieved from the database
	 */
	public static Site getSiteForNode(Connection con, Guid nodeId) throws SiteException {
		Robustness.validateArgumentNotNull("con", con);
		Robustness.validateArgumentNotNull("nodeId", nodeId);
		
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			// The subquery yields no row when the node is not in NODES or has no SITE_ID. That
			// case ends in the SiteException below.
			pst = con.prepareStatement(" select SITE_ID, NAME, PROPERTIES_JSON from SITES where SITE_ID = (select SITE_ID from NODES where ID = ?) ");
			pst.setString(1, nodeId.toString());
			rs = pst.executeQuery();
			if (!rs.next()) {
				throw new SiteException("Unable to find the site for the node");
			}
			return rowToSite(rs, s_mapper);
		} catch (SQLException | IOException e) {
			throw new SiteException("Error while looking up the site for the node", e);
		} finally {
			ConnectionUtil.close(pst, rs);
		}
	}
	
	/**
	 * Gets a connection that we can use to work with the configuration in the database.
	 *
	 * @return a database connection that we can use
	 * @throws SiteException Thrown if a database connection cannot be retrieved
	 */
	private Connection getConnection() throws SiteException {
		Connection con = null;
		try {
			con = m_dataSource.getConnection();
			// Auto-commit is off, so writes take effect only on the explicit commit in create,
			// delete and update. The read paths just close.
			con.setAutoCommit(false);
			return con;
		} catch (SQLException e) {
			// The connection is non-null here only when setAutoCommit failed. Close it so it is
			// not left open.
			if (con != null) {
				ConnectionUtil.close(con);
			}
			throw new SiteException("Error retrieving a database connection: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Converts a row from a result set (using the default column ordering) to a Site instance.
	 *
	 * @param rs the result set that contains the row to turn into a site
	 * @param mapper a prepared object mapper to use when reading the properties JSON
	 * @return a site representing the row
	 */
	private static Site rowToSite(ResultSet rs, ObjectMapper mapper) throws SQLException, IOException {
		InputStream is = null;
		try {
			// Column positions must match the SELECT order in every caller: SITE_ID, NAME,
			// PROPERTIES_JSON.
			Guid id = new Guid(rs.getString(1));
			String name = rs.getString(2);
			Blob jsonBlob = rs.getBlob(3);

			SiteProperties properties;
			// A null blob gives default properties instead of a parse.
			if (jsonBlob == null) {
				s_log.debug("No site properties blob found");
				properties = new SiteProperties();
			} else {
				is = jsonBlob.getBinaryStream();

				// Read the data into a buffer
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The whole blob is read into memory before parsing. The stream is closed in the
				// finally even when parsing fails.
				StreamPumper.pump(is, bos);

				properties = mapper.readValue(bos.toByteArray(), SiteProperties.class);
			}

			// Create the site
			return new Site(id, name, properties);

		} finally {
			StreamUtil.close(is);
		}
	}
}
