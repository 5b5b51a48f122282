/*
 * Stores and reads licensing data in relational tables: license names, the functions of each
 * license, where each function came from (assembly qualified name and package), customized
 * licenses that grant a license to a group, and the functions each customized license excludes.
 * Subclasses supply the user and group lookups of customized licenses, the core per-user license
 * map and SQL exception translation, while this class does the shared JDBC work. Enabled functions
 * are the license's functions minus those excluded by a customized license, tallied per group.
 * Reads take a pooled connection as it comes, whereas writes go through getConnection, which turns
 * autocommit off, and then commit after their single statement. getLicenses puts an optional
 * cache, keyed by user id and expiring over time, in front of getLicensesCore.
 */
package com.tortenex.server.license;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.actionlog.ActionLog;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.ItemCache;
import com.tortenex.server.util.ItemCacheManager;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

public abstract class LicenseManager {
  private static final String CLASS = LicenseManager.class.getName();
  private static final Logger s_log = LogManager.getLogger(CLASS);

  protected static final int MAX_BATCH_SIZE = 50;
  /**
   * Shared with subclasses so their queries use the same pool; read methods take connections from
   * it directly and leave autocommit as the pool sets it.
   */
  protected final PoolingDataSource m_dataSource;

  /**
   * Used for the administrator check in hasLicensedFunction and for resolving a user's groups
   * recursively in getGroupsForUser.
   */
  private final UserDirectoryImpl m_userDirectory;
  /**
   * Null when caching is disabled by configuration; getLicenses checks for null before each use.
   */
  private final ItemCache<Guid, ?, Map<String, List<String>>> m_userLicensesCache;

  public LicenseManager(PoolingDataSource dataSource, UserDirectoryImpl userDirectory,
      ConfigurationProperties configurationProperties) {
    m_dataSource = dataSource;
    m_userDirectory = userDirectory;

    // Caching is on unless the property is set to false, and both expiration times default to 60
    // seconds when unset.
    if (configurationProperties.getBoolean("licenses.cache.user-licenses.enabled", true)) {
      m_userLicensesCache =
          ItemCacheManager.getInstance().createItemCache("user licenses",
              configurationProperties.getInteger(
                  "licenses.cache.user-licenses.absolute-expiration-time-seconds", 60),
              configurationProperties.getInteger(
                  "licenses.cache.user-licenses.idle-expiration-time-seconds", 60), false, null);
    } else {
      m_userLicensesCache = null;
    }
  }


  /**
   * Retrieves the list of licenses provided directly for the selected user. Does not include
   * licenses provided by groups.
   * 
   * @param userID the selected user
   * @return the list of licenses
   * @throws LicenseException
   */
  public abstract List<String> getLicensesForUser(Guid userID) throws LicenseException;

  protected abstract List<String[]> getCustomizedLicenseIDsForGroup(Guid groupID,
      String licenseName) throws LicenseException;

  protected abstract List<String[]> getCustomizedLicenseIDsForUser(Guid userID, String licenseName)
      throws LicenseException;

  /**
   * Retrieves all license functions enabled for a particular group. Does not consider users and
   * nested groups.
   * 
   * @param groupID The group for which the license functions are enabled
   * @return A list of license functions (represented with LicenseNameGroupIDs objects)
   * @throws LicenseException
   */
  public abstract List<LicenseNameGroupIDs> getLicensesForGroup(Guid groupID)
      throws LicenseException;

  /**
   * Translates a SQLException into a LicenseException.
   */
  protected abstract LicenseException toException(SQLException e);

  /**
   * checks if a user is an Information Modeler
   * 
   * @param user
   * @return
   * @throws LicenseException
   */
  public boolean isInformationModeler(UserPrincipalImpl user) throws LicenseException {
    // Administrators get true before any license lookup, because hasLicensedFunction checks the
    // role first.
    return hasLicensedFunction(user, "Tortenex.Dxp.InformationModeler",
        "informationModelAdministrate");
  }

  /**
   * checks if a user is a Information Link Creator
   * 
   * @param user
   * @return
   * @throws LicenseException
   */
  public boolean isInformationLinkCreator(UserPrincipalImpl user) throws LicenseException {
    // A modeler is always also a link creator; the Professional license's createInformationLink
    // function is checked only when the modeler check fails.
    return isInformationModeler(user)
        || hasLicensedFunction(user, "Tortenex.Dxp.Professional", "createInformationLink");
  }

  /**
   * Returns true at the first enabled function whose name matches. The name is read through
   * getLicenseName, which licenseIDsToEnabledFunctions fills with the license function name, not
   * the license name.
   */
  private boolean hasLicensedFunction(final UserPrincipalImpl user, final String licenseName,
      String functionName) throws LicenseException {
    // Administrators skip the database entirely, so they pass even with no customized licenses at
    // all.
    if (m_userDirectory.getRoleManager().isAdministrator(user))
      return true;

    // Uses only the customized licenses that the subclass reports for this user and license; an
    // empty report gives an empty list and therefore false.
    List<LicenseNameGroupIDs> licensedFunctions =
        getAllEnabledFunctionsForUser(user.getGuid(), licenseName);
    for (LicenseNameGroupIDs function : licensedFunctions) {
      if (functionName.equals(function.getLicenseName()))
        return true;
    }

    return false;
  }

  /**
   * Returns a user's licenses. In this context licenses are the values of the License claim type.
   * 
   * @param userID The userID for which to retrieve the licenses.
   * @return a Map mapping license types to their corresponding values.
   */
  public Map<String, List<String>> getLicenses(Guid userID) throws LicenseException {
    // With the cache on, a hit returns the stored map as is, and a miss calls getLicensesCore once
    // and stores its result. With the cache off, every call goes to getLicensesCore.
    Map<String, List<String>> result = null;

    if (m_userLicensesCache != null) {
      // A null from the cache is treated as a miss, so the value is reloaded from the store.
      result = m_userLicensesCache.get(userID);
      if (result != null) {
        if (s_log.isTraceEnabled()) {
          s_log.trace("User licenses for " + userID + " (cached data)");
        }
        return result;
      }

      result = getLicensesCore(userID);
      // The fresh result is stored before it is returned, so calls within the expiration window
      // get this same map.
      m_userLicensesCache.put(userID, result);

      if (s_log.isTraceEnabled()) {
        s_log.trace("User licenses for " + userID);
      }
      return result;
    } else {
      if (s_log.isTraceEnabled()) {
        s_log.trace("User licenses for " + userID);
      }
      // No cache configured: each call reads through getLicensesCore.
      return getLicensesCore(userID);
    }
  }

  protected abstract Map<String, List<String>> getLicensesCore(Guid userID)
      throws LicenseException;

  /**
   * Returns a list of LicenseNameGroupIDs objects referring to all the functions enabled by a
   * specific group, for a particular license. The license functions result from groups memberships:
   * a user might have a license function enabled only due to a membership in a single group.
   * 
   * On the DB level this is achieved by filtering out the functions that are excluded for the
   * groups
   * 
   * @param groupID
   * @param licenseName
   * @return
   * @throws LicenseException
   */
  public List<LicenseNameGroupIDs> getAllEnabledFunctionsForGroup(Guid groupID, String licenseName)
      throws LicenseException {
    // The group's customized licenses (pairs of customized license id and group id) feed the same
    // computation that the user variant uses.
    List<String[]> customizedLicenses = getCustomizedLicenseIDsForGroup(groupID, licenseName);
    return licenseIDsToEnabledFunctions(customizedLicenses, licenseName);

  }

  /**
   * Returns a list of LicenseNameGroupIDs objects referring to all the functions enabled for a
   * specific user, for a particular license. The license functions result from groups memberships:
   * a user might have a license function enabled only due to a membership in a single group.
   * 
   * On the DB level this is achieved by filtering out the functions that are excluded for the
   * groups
   * 
   * @param userID
   * @param licenseName
   * @return
   * @throws LicenseException
   */
  public List<LicenseNameGroupIDs> getAllEnabledFunctionsForUser(Guid userID, String licenseName)
      throws LicenseException {
    // The subclass returns the customized licenses that reach this user for the license, each as a
    // pair of customized license id and group id.
    List<String[]> customizedLicenses = getCustomizedLicenseIDsForUser(userID, licenseName);
    return licenseIDsToEnabledFunctions(customizedLicenses, licenseName);
  }

  /**
   * Each element of customizedLicenses is read as [customizedLicenseId, groupId]. For each pair
   * the query lists every function of licenseName together with its exclusion for that customized
   * license, and keeps the functions with no exclusion. Example: license L has functions a and b,
   * customized license c1 (group g1) excludes b and c2 (group g2) excludes nothing, which gives a
   * -> [g1, g2] and b -> [g2]. An empty input gives an empty result without touching the database.
   */
  protected List<LicenseNameGroupIDs> licenseIDsToEnabledFunctions(
      List<String[]> customizedLicenses, String licenseName) throws LicenseException {
    // Maps each enabled function name to the group ids that enable it. A group appearing in two
    // pairs that both enable a function is listed twice.
    HashMap<String, List<String>> lfNameToGrp = new HashMap<String, List<String>>();
    for (String[] clidGrpID : customizedLicenses) {
      String clid = clidGrpID[0];
      String grpID = clidGrpID[1];

      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        // A separate pooled connection is opened and closed for each customized license.
        conn = m_dataSource.getConnection();
        // The customized license id sits in the join condition, not in WHERE, so functions without
        // an exclusion row still come back with a null second column. Moving it into WHERE would
        // drop exactly the enabled functions.
        final String ALL_LICENSE_FUNCTIONS =
            "select lf.LICENSE_FUNCTION_NAME, ef.LICENSE_FUNCTION_ID " + " from LICENSE_FUNCTIONS lf"
                + " left outer join  EXCLUDED_FUNCTIONS ef "
                + " on lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID "
                + " and ef.CUSTOMIZED_LICENSE_ID = ? " + " where lf.LICENSE_NAME = ? ";

        stmt = conn.prepareStatement(ALL_LICENSE_FUNCTIONS);
        stmt.setString(1, clid);
        stmt.setString(2, licenseName);

        rs = stmt.executeQuery();
        while (rs.next()) {
          String lfn = rs.getString(1);
          String excluded = rs.getString(2);
          // A null exclusion id means this customized license does not exclude the function, so
          // the function counts as enabled for this pair's group.
          if (excluded == null) {
            List<String> grps = lfNameToGrp.get(lfn);
            if (grps == null) {
              grps = new ArrayList<String>();
              lfNameToGrp.put(lfn, grps);
            }
            grps.add(grpID);
          }
        }

      } catch (SQLException e) {
        // The first SQL failure aborts the whole computation; pairs already processed are
        // discarded with the partial map.
        throw toException(e);
      } finally {
        ConnectionUtil.close(conn, stmt, rs);
      }
    }

    // Result order follows HashMap iteration, so callers cannot rely on any ordering of functions.
    final List<LicenseNameGroupIDs> results = new ArrayList<LicenseNameGroupIDs>();
    for (Map.Entry<String, List<String>> entry : lfNameToGrp.entrySet()) {
      String lfn = entry.getKey();
      List<String> grps = entry.getValue();
      LicenseNameGroupIDs lngids = new LicenseNameGroupIDs();
      lngids.setLicenseName(lfn);
      lngids.setGroupIDs(grps.toArray(new String[grps.size()]));
      results.add(lngids);
    }
    return results;
  }

  /**
   * Creates license functions for a license. The existing license functions are not affected.
   * 
   * @param licenseName
   * @param licenseFunctionNames
   * @throws LicenseException
   */
  public void createLicenseFunctions(String licenseName, List<String> licenseFunctionNames,
      String assemblyQualifiedName, String packageID) throws LicenseException {
    // The license name row is created first, if missing, so that every function belongs to a
    // recorded license.
    ensureLicenseNameExists(licenseName);
    for (String fnName : licenseFunctionNames) {
      createLicenseFunction(licenseName, fnName, assemblyQualifiedName, packageID);
    }
  }

  protected void ensureLicenseNameExists(String licenseName) throws LicenseException {
    if (!licenseNameExists(licenseName))
      createLicenseName(licenseName);
  }

  protected void createLicenseFunction(String licenseName, String licenseFunctionName,
      String assemblyQualifiedName, String packageID) throws LicenseException {
    // An existing function id is reused, so a function name is created once per license. The
    // origin insert below still runs on every call, so repeating a call with the same arguments
    // adds another origin row.
    String lfid = getLicenseFunctionID(licenseName, licenseFunctionName);
    if (lfid == null) {
      lfid = createLicenseFunctionID(licenseName, licenseFunctionName);
    }

    addLicenseFunctionToLicenseOrigin(lfid, assemblyQualifiedName, packageID);
  }

  protected void addLicenseFunctionToLicenseOrigin(String licenseFunctionID,
      String assemblyQualifiedName, String packageID) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      // getConnection turns autocommit off, so the commit after the insert is what persists it.
      conn = getConnection();
      stmt =
          conn.prepareStatement("insert into LICENSE_ORIGIN "
              + " (LICENSE_FUNCTION_ID, ASSEMBLY_QUALIFIED_NAME, PACKAGE_ID) "
              + " values (?, ?, ?)");

      stmt.setString(1, licenseFunctionID);
      stmt.setString(2, assemblyQualifiedName);
      stmt.setString(3, packageID);
      stmt.executeUpdate();

      conn.commit();
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }

  }

  protected String createLicenseFunctionID(String licenseName, String licenseFunctionName)
      throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    // The new id is generated before the insert and returned, so callers can link origin rows to
    // it without querying again.
    String licenseFunctionID = new Guid().toString();
    try {
      conn = getConnection();
      stmt =
          conn.prepareStatement("insert into LICENSE_FUNCTIONS "
              + " (LICENSE_FUNCTION_ID, LICENSE_NAME, LICENSE_FUNCTION_NAME) "
              + " values (?, ?, ?)");

      stmt.setString(1, licenseFunctionID);
      stmt.setString(2, licenseName);
      stmt.setString(3, licenseFunctionName);
      stmt.executeUpdate();

      conn.commit();
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }
    return licenseFunctionID;
  }

  /**
   * returns null if not found
   * 
   * @param licenseName
   * @param licenseFunctionName
   * @return
   * @throws LicenseException
   */
  protected String getLicenseFunctionID(String licenseName, String licenseFunctionName)
      throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // A read, so it uses the pool directly rather than getConnection.
      conn = m_dataSource.getConnection();

      stmt =
          conn.prepareStatement("select LICENSE_FUNCTION_ID from LICENSE_FUNCTIONS "
              + " where LICENSE_NAME = ? and LICENSE_FUNCTION_NAME = ? ");

      stmt.setString(1, licenseName);
      stmt.setString(2, licenseFunctionName);

      rs = stmt.executeQuery();
      // Only the first matching row is read; with no match the caller gets null, which
      // createLicenseFunction and createExcludedFunction test for.
      if (!rs.next())
        return null;
      else
        return rs.getString(1);

    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
  }

  /**
   * Disabling a license that doesn't exist will not result in an error.
   * 
   * @param groupID
   * @param licenseName
   * @throws LicenseException
   */
  public void disableLicenseForGroup(Guid groupID, String licenseName) throws LicenseException {
    // Deletes every customized license row for this group and license, so repeated or unknown
    // pairs simply affect zero rows. The action log entry is written only after the commit
    // succeeds and only when the admin category is enabled.
    Connection conn = null;
    PreparedStatement stmt = null;

    if (s_log.isDebugEnabled()) {
      s_log.debug("will disable license for group: " + groupID + ", with license name: "
          + licenseName);
    }
    try {
      conn = getConnection();

      stmt =
          conn.prepareStatement("delete from CUSTOMIZED_LICENSES where LICENSE_NAME = ? and GROUP_ID = ?");

      stmt.setString(1, licenseName);
      stmt.setString(2, groupID.toString());
      stmt.executeUpdate();

      conn.commit();
      if (ActionLog.isCategoryEnabled("admin")) {
        // The principal may be null if the directory lookup fails; it is passed to the action log
        // unchanged.
        GroupPrincipalImpl princ = getGroupPrincipalImpl(groupID);
        ActionLog.logLicenseRemoval(princ, licenseName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }
  }

  /**
   * Sets the Excluded Functions for the given group and license - overriding any previous setting.
   * 
   * 
   * @param groupID
   * @param licenseName
   * @param licenseFunctionsNames
   * @throws LicenseException
   */
  public void setLicenseAndExcludedFunctionsForGroup(Guid groupID, String licenseName,
      List<String> licenseFunctionsNames) throws LicenseException {
    // Runs in three steps, each committed on its own: remove the old customized license, create
    // one with a fresh id, then add one exclusion per name. An empty name list leaves the group
    // with the license and all of its functions. If a later step fails, the earlier steps stay
    // committed.
    disableLicenseForGroup(groupID, licenseName);

    String customizedLicenseID = createCustomizedLicense(licenseName, groupID);
    createExcludedFunctions(licenseName, customizedLicenseID, licenseFunctionsNames, groupID);
  }

  protected void createExcludedFunctions(String licenseName, String customizedLicenseID,
      List<String> licenseFunctionsNames, Guid groupID) throws LicenseException {
    // Each exclusion is inserted and committed separately, so a failure on one name leaves the
    // names before it in place.
    for (String lfn : licenseFunctionsNames) {
      createExcludedFunction(licenseName, customizedLicenseID, lfn, groupID);
    }
  }


  protected void createExcludedFunction(String licenseName, String customizedLicenseID,
      String licenseFunctionName, Guid groupID) throws LicenseException {
    // An unknown function name throws before any insert for that name; exclusions already inserted
    // by earlier loop iterations remain.
    String lfid = getLicenseFunctionID(licenseName, licenseFunctionName);
    if (lfid == null) {
      if (s_log.isDebugEnabled())
        s_log.debug("Unknown license function: " + licenseFunctionName + " for license name: "
            + licenseName);
      throw new LicenseException("Unknown license function: " + licenseFunctionName
          + " for license name: " + licenseName);
    }

    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = getConnection();

      stmt =
          conn.prepareStatement("insert into EXCLUDED_FUNCTIONS "
              + " (LICENSE_FUNCTION_ID, CUSTOMIZED_LICENSE_ID ) " + " values (?, ?) ");

      stmt.setString(1, lfid);
      stmt.setString(2, customizedLicenseID);
      stmt.executeUpdate();

      // The action log entry names the excluded function and is written only after the commit.
      conn.commit();
      if (ActionLog.isCategoryEnabled("admin")) {
        GroupPrincipalImpl princ = getGroupPrincipalImpl(groupID);
        ActionLog.logLicenseSetting(princ, licenseName, licenseFunctionName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }
  }

  private GroupPrincipalImpl getGroupPrincipalImpl(Guid groupID) {
    // Resolves the directory through the application context's userDirectory bean, not through the
    // injected m_userDirectory field.
    final UserDirectoryImpl userDirectory =
        (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
    GroupPrincipalImpl princ = null;
    try {
      // On DirectoryException the trace is printed and null is returned, so the caller's action
      // log entry goes ahead with a null principal.
      princ = userDirectory.getGroupPrincipal(groupID);
    } catch (DirectoryException e) {
      e.printStackTrace();
    }
    return princ;
  }

  protected String createCustomizedLicense(String licenseName, Guid groupID)
      throws LicenseException {
    // A new Guid is generated per call, so each enabling of a license for a group gets a distinct
    // customized license id, which createExcludedFunctions then uses.
    String customizedLicenseID = new Guid().toString();
    createCustomizedLicense(customizedLicenseID, licenseName, groupID);
    return customizedLicenseID;
  }

  protected void createCustomizedLicense(String customizedLicenseID, String licenseName,
      Guid groupID) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = getConnection();

      stmt =
          conn.prepareStatement("insert into CUSTOMIZED_LICENSES "
              + " (CUSTOMIZED_LICENSE_ID, LICENSE_NAME, GROUP_ID) " + " values (?, ?, ?)");

      stmt.setString(1, customizedLicenseID);
      stmt.setString(2, licenseName);
      stmt.setString(3, groupID.toString());
      stmt.executeUpdate();

      conn.commit();
      if (ActionLog.isCategoryEnabled("admin")) {
        GroupPrincipalImpl princ = getGroupPrincipalImpl(groupID);
        // A null function name is passed here because this entry records the license being set for
        // the group, not a specific function.
        ActionLog.logLicenseSetting(princ, licenseName, null);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }
  }

  /**
   * returns all AssemblyQualifiedNames that contain license function(s)
   * 
   * @return
   * @throws LicenseException
   */
  public List<String> getAllAssemblyQualifiedNames() throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    // Every distinct origin name is returned, in whatever order the database yields; an empty
    // table gives an empty list.
    List<String> results = new ArrayList<String>();
    try {
      conn = m_dataSource.getConnection();
      stmt =
          conn.prepareStatement("select distinct ASSEMBLY_QUALIFIED_NAME from LICENSE_ORIGIN");

      rs = stmt.executeQuery();

      while (rs.next()) {
        String assembly = rs.getString(1);
        results.add(assembly);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
    return results;
  }

  /**
   * Creates a new license entry in LicenseNames. CreateLicense is idempotent, meaning that a
   * license can only be created once.
   * 
   * @param licenseName
   * @throws LicenseException
   */
  public void createLicense(String licenseName) throws LicenseException {
    // Checks for existence before inserting, so a repeated call with the same name inserts
    // nothing. The check and the insert run on separate connections.
    if (!licenseNameExists(licenseName))
      createLicenseName(licenseName);
  }

  protected void createLicenseName(String licenseName) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = getConnection();
      // Runs through getConnection, so the commit below is needed to persist the row.
      stmt = conn.prepareStatement("insert into LICENSE_NAMES (LICENSE_NAME) values (?)");

      stmt.setString(1, licenseName);
      stmt.executeUpdate();

      conn.commit();
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, null);
    }
  }

  /**
   * The included license might not have any functions.
   * 
   * @param licenseName
   * @return true if the license exists
   * @throws LicenseException
   */
  public boolean licenseNameExists(String licenseName) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = m_dataSource.getConnection();
      stmt = conn.prepareStatement("select 1 from LICENSE_NAMES where LICENSE_NAME = ?");

      stmt.setString(1, licenseName);
      rs = stmt.executeQuery();

      // True as soon as one row matches; the license may still have no functions.
      return rs.next();
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
  }


  /**
   * The included licenses might not have any functions.
   * 
   * @param groupID
   * @param licenseName
   * @return
   * @throws LicenseException
   */
  public List<String> getExcludedFunctionsForGroup(String groupID, String licenseName)
      throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> results = new ArrayList<String>();
    try {
      conn = m_dataSource.getConnection();
      // Inner joins over all three tables: the names of every function excluded by any customized
      // license of this group and license. Exclusions whose function id has no LICENSE_FUNCTIONS
      // row are not listed.
      stmt =
          conn.prepareStatement("select lf.LICENSE_FUNCTION_NAME"
              + " from EXCLUDED_FUNCTIONS ef,  CUSTOMIZED_LICENSES cl, LICENSE_FUNCTIONS lf where "
              + " cl.CUSTOMIZED_LICENSE_ID = ef.CUSTOMIZED_LICENSE_ID "
              + " and cl.GROUP_ID = ? and cl.LICENSE_NAME = ? "
              + " and lf.LICENSE_FUNCTION_ID = ef.LICENSE_FUNCTION_ID");

      stmt.setString(1, groupID);
      stmt.setString(2, licenseName);
      rs = stmt.executeQuery();

      while (rs.next()) {
        String fnName = rs.getString(1);
        results.add(fnName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }

    return results;
  }

  /**
   * Connection for write methods: autocommit is turned off so that each caller's commit persists
   * its change. If setting autocommit fails, the connection is closed before the translated
   * exception is thrown.
   */
  private Connection getConnection() throws LicenseException {
    Connection con = null;
    try {
      con = m_dataSource.getConnection();
      con.setAutoCommit(false);
      return con;
    } catch (SQLException ex) {
      if (con != null) {
        ConnectionUtil.close(con, null, null);
      }
      throw toException(ex);
    }
  }

  /**
   * list all licenses
   * 
   * @return
   * @throws LicenseException
   */
  public List<String> listLicenses() throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> results = new ArrayList<String>();
    try {
      conn = m_dataSource.getConnection();
      // Distinct license names, including licenses without functions.
      stmt = conn.prepareStatement("select distinct LICENSE_NAME from LICENSE_NAMES ");

      rs = stmt.executeQuery();

      while (rs.next()) {
        String licenseName = rs.getString(1);
        results.add(licenseName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
    return results;
  }

  public List<String> listFunctionsForLicense(String licenseName) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> results = new ArrayList<String>();
    try {
      conn = m_dataSource.getConnection();
      // Distinct function names of one license; an unknown license gives an empty list.
      stmt =
          conn.prepareStatement("select distinct LICENSE_FUNCTION_NAME from LICENSE_FUNCTIONS where LICENSE_NAME = ? ");
      stmt.setString(1, licenseName);
      rs = stmt.executeQuery();

      while (rs.next()) {
        String licenseFunctionName = rs.getString(1);
        results.add(licenseFunctionName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
    return results;
  }

  public List<String> getDirectLicensesForGroup(Guid groupId) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    List<String> results = new ArrayList<String>();
    try {
      conn = m_dataSource.getConnection();
      // Distinct license names the group holds directly through customized licenses; groups nested
      // inside it are not considered.
      stmt =
          conn.prepareStatement("select distinct LICENSE_NAME from CUSTOMIZED_LICENSES where GROUP_ID = ? ");
      stmt.setString(1, groupId.toString());
      rs = stmt.executeQuery();

      while (rs.next()) {
        String licenseFunctionName = rs.getString(1);
        results.add(licenseFunctionName);
      }
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
    return results;
  }



  /**
   * return true when at least one customized license has no excluded functions
   * 
   * @param groupId
   * @param licenseName
   * @return
   * @throws LicenseException
   */
  private boolean existsLicenseNoExcludedForDirectGroup(Guid groupId, String licenseName)
      throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = m_dataSource.getConnection();
      // The NOT IN subquery keeps only customized licenses of this group and license that have no
      // exclusion rows at all; one such row means the license is granted in full.
      stmt =
          conn.prepareStatement("select cl.CUSTOMIZED_LICENSE_ID"
              + " from CUSTOMIZED_LICENSES cl where " + " cl.LICENSE_NAME = ? and cl.GROUP_ID = ? "
              + " and cl.CUSTOMIZED_LICENSE_ID not in (select CUSTOMIZED_LICENSE_ID from EXCLUDED_FUNCTIONS ) ");

      stmt.setString(1, licenseName);
      stmt.setString(2, groupId.toString());
      rs = stmt.executeQuery();

      if (rs.next()) {
        return true;
      } else
        return false;
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
  }

  /**
   * return direct license functions enable as it is given by group so it is either all direct
   * license functions for a group for a particular license or it might be the list of the enabled
   * functions like intersect with the list of included functions
   * 
   * @param groupId
   * @param licenseName
   * @return
   * @throws LicenseException
   */
  public List<String> getDirectLicenseFunctionsForGroup(Guid groupId, String licenseName)
      throws LicenseException {
    // A license the group does not hold directly gives an empty list before any function lookup.
    List<String> directLicensesForGroup = getDirectLicensesForGroup(groupId);
    if (!directLicensesForGroup.contains(licenseName))
      return new ArrayList<String>();

    List<String> allFunctionsForLicense = listFunctionsForLicense(licenseName);
    // One customized license without exclusions enables every function, so the full list is
    // returned without looking at other customized licenses.
    if (existsLicenseNoExcludedForDirectGroup(groupId, licenseName)) {
      return allFunctionsForLicense;
    } else {
      Connection conn = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
        conn = m_dataSource.getConnection();
        // Lists every (customized license, excluded function name) pair for this group and
        // license. At this point each of the group's customized licenses for the license has at
        // least one exclusion.
        stmt =
            conn.prepareStatement(" select cl.CUSTOMIZED_LICENSE_ID, lf.LICENSE_FUNCTION_NAME "
                + " from CUSTOMIZED_LICENSES cl, LICENSE_FUNCTIONS lf, EXCLUDED_FUNCTIONS ef where "
                + " cl.LICENSE_NAME = ? and cl.GROUP_ID = ? "
                + " and cl.CUSTOMIZED_LICENSE_ID = ef.CUSTOMIZED_LICENSE_ID and "
                + " ef.LICENSE_FUNCTION_ID = lf.LICENSE_FUNCTION_ID ");

        stmt.setString(1, licenseName);
        stmt.setString(2, groupId.toString());
        rs = stmt.executeQuery();

        // Counts the customized licenses seen and, for each excluded function name, the customized
        // licenses that exclude it.
        HashSet<String> uniqueCustomizedLicenseId = new HashSet<String>();
        HashMap<String, HashSet<String>> excludedFunctionsVsCustomizedLic =
            new HashMap<String, HashSet<String>>();

        while (rs.next()) {
          final String customizedLicenseId = rs.getString(1);
          final String licenseFunctionName = rs.getString(2);

          uniqueCustomizedLicenseId.add(customizedLicenseId);

          HashSet<String> cids = excludedFunctionsVsCustomizedLic.get(licenseFunctionName);
          if (cids == null) {
            cids = new HashSet<String>();
            excludedFunctionsVsCustomizedLic.put(licenseFunctionName, cids);
          }

          cids.add(customizedLicenseId);
        }

        // No joined exclusion rows means nothing can be removed, so all functions are returned.
        if (uniqueCustomizedLicenseId.isEmpty())
          return allFunctionsForLicense;

        int numberOfCustomizedLics = uniqueCustomizedLicenseId.size();

        List<String> result = new ArrayList<String>();
        // a function is dropped only when every customized license excludes it
        for (String licenseFunction : allFunctionsForLicense) {
          HashSet<String> cids = excludedFunctionsVsCustomizedLic.get(licenseFunction);
          // A function stays unless every customized license excludes it. Example: c1 excludes {a,
          // b} and c2 excludes {b} with functions a, b and c; the count is 2, a is excluded once
          // and kept, b twice and dropped, and c never and kept, giving [a, c].
          if (cids == null || cids.size() < numberOfCustomizedLics) {
            result.add(licenseFunction);
          }
        }

        return result;
      } catch (SQLException e) {
        throw toException(e);
      } finally {
        ConnectionUtil.close(conn, stmt, rs);
      }
    }

  }

  /**
   * return list[triplet(customizedLicenseId, GroupId, LicenseName)]
   * 
   * @return
   * @throws LicenseException
   */
  public List<String[]> listCustomizedLicenses() throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = m_dataSource.getConnection();
      // Each row becomes a three-element array in column order: customized license id, group id,
      // license name.
      stmt =
          conn.prepareStatement(" select cl.CUSTOMIZED_LICENSE_ID, cl.GROUP_ID, cl.LICENSE_NAME "
              + " from CUSTOMIZED_LICENSES cl ");

      rs = stmt.executeQuery();

      ArrayList<String[]> result = new ArrayList<String[]>();

      while (rs.next()) {
        final String customizedLicenseId = rs.getString(1);
        final String groupId = rs.getString(2);
        final String licenseName = rs.getString(3);

        result.add(new String[] {customizedLicenseId, groupId, licenseName});
      }

      return result;
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
  }

  /**
   * return all excluded function
   * 
   * @param custLicId
   * @return
   * @throws LicenseException
   */
  public List<String> listExcludedFunctionsForCustLic(String custLicId) throws LicenseException {
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      conn = m_dataSource.getConnection();
      // Joins through LICENSE_FUNCTIONS to return names rather than ids; exclusions pointing at
      // unknown function ids are left out.
      stmt =
          conn.prepareStatement(" select lf.LICENSE_FUNCTION_NAME " + " from LICENSE_FUNCTIONS lf,"
              + " EXCLUDED_FUNCTIONS ef where " + " ef.CUSTOMIZED_LICENSE_ID = ? and "
              + " ef.LICENSE_FUNCTION_ID = lf.LICENSE_FUNCTION_ID ");

      stmt.setString(1, custLicId);
      rs = stmt.executeQuery();

      List<String> result = new ArrayList<String>();
      while (rs.next()) {
        final String licenseFunctionName = rs.getString(1);
        result.add(licenseFunctionName);
      }
      return result;
    } catch (SQLException e) {
      throw toException(e);
    } finally {
      ConnectionUtil.close(conn, stmt, rs);
    }
  }

  /**
   * Returns null, not an empty list, when no user directory was supplied. Otherwise returns the
   * groups the directory reports recursively for the user's principal.
   */
  protected List<GroupPrincipalImpl> getGroupsForUser(Guid userID) throws DirectoryException {
    if (m_userDirectory == null)
      return null;
    TortenexPrincipalImpl principal = m_userDirectory.getPrincipal(userID);
    return m_userDirectory.getGroupsRecursive(principal);
  }

  /**
   * Appends "?, " once per parameter and then trims the final two characters, so 3 gives "(?, ?,
   * ?)". Expects at least one parameter, since the trim assumes a trailing ", " is present.
   */
  protected void appendParameterList(StringBuilder query, int numberOfParameters) {
    query.append('(');
    for (int i = 0; i < numberOfParameters; i++) {
      query.append("?, ");
    }

    query.delete(query.length() - 2, query.length());
    query.append(')');
  }

}
