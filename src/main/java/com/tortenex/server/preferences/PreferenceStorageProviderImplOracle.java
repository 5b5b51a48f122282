/*
 * Reads and writes user and group preferences and preference objects in Oracle SQL, extending
 * PreferenceStorageProviderImpl. Group reads walk the group membership tree with START WITH /
 * CONNECT BY, starting from the user's direct memberships. For principals outside the ANONYMOUS
 * domain, the walk also starts from the everyone group. Large values are written in two steps:
 * first a row is inserted or updated with empty_blob(), then that row is selected FOR UPDATE and
 * UTF-8 bytes are streamed into the locator before commit. Short values go escaped into the text
 * column, and reads unescape them or decode the blob. Each method takes its own connection from
 * getConnection and closes it in finally.
 */
package com.tortenex.server.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.DataSourceManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

import org.apache.logging.log4j.Logger;

public class PreferenceStorageProviderImplOracle extends PreferenceStorageProviderImpl
{
    /**
     * Limit handed to the base class through getBlobThreshold.
     */
    private static final int BLOB_THRESHOLD = 4000;
    private static final Logger s_log = LogManager.getLogger(PreferenceStorageProviderImplOracle.class.getName());

    public PreferenceStorageProviderImplOracle(DataSourceManager dataSourceManager,
            ConfigurationProperties configurationProperties) throws PreferenceException
    {
        super(dataSourceManager, configurationProperties);
    }

    @Override
    protected int getBlobThreshold()
    {
        return BLOB_THRESHOLD;
    }

    @Override
    public Preference[] getModifiedGroupPreferencesCore(UserPrincipalImpl principal, Date lastSynchTime)
        throws PreferenceException
    {
        s_log.debug("Retrieving all group preferences modified after timestamp " + lastSynchTime
            + " for user principal " + principal);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // Anonymous principals get only their own membership tree. The everyone branch and its
            // two bind parameters are left out, so the statement has two placeholders instead of
            // four.
            boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());
            // Select all preferences in the priority of the group they belong to, secondarily by whether the group
            // is a primary group or not. LEVEL is to make sure groups skipped because of the START WITH are excluded.
            String sql = "select pk.CATEGORY_NAME, pk.PREFERENCE_NAME, pk.CLASS_TYPE, "
                + "     pv.PREFERENCE_VALUE, pv.PREFERENCE_BLOB_VALUE, pv.LAST_MODIFIED from ("
                + "     select level l, g.GROUP_ID, g.GROUP_NAME, "
                + "         (case when (PRIOR g.PRIMARY_GROUP_ID = g.GROUP_ID "
                + "           or (level = 1 and (select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID)) "
                + "         then 1 else 0 end) ISPRIM "
                + "       from GROUPS g, GROUP_MEMBERS gm "
                + "       where gm.GROUP_ID = g.GROUP_ID "
                + "       start with gm.MEMBER_USER_ID = ? "
                + "       connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";
            // The everyone tree is ranked 999 + level, so its depth-1 row gets l = 1000 and sorts
            // after a user group at depth 3 (l = 3), as long as the user's own tree is under 999
            // levels deep.
            if (!anonymousUser) {
                // If the user is authenticated the everyone group is added with a low priority
                sql += "    union all "
                     + "     select 999 + level l, g.GROUP_ID, g.GROUP_NAME, "
                     + "         (case when (PRIOR g.PRIMARY_GROUP_ID = g.GROUP_ID "
                     + "           or (level = 1 and (select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID)) "
                     + "         then 1 else 0 end) ISPRIM "
                     + "       from GROUPS g, GROUP_MEMBERS gm "
                     + "       where gm.GROUP_ID = g.GROUP_ID "
                     + "       start with gm.GROUP_ID = ? "
                     + "       connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";
            }
            // Rows come out grouped by category and preference name. Within each name, the
            // shallowest group comes first, then primary before non-primary at equal depth, then
            // group name as a tie-break. The SQL has no time filter; lastSynchTime goes to
            // extractKeysAndValues with these ordered rows.
            sql += " ) x, PREFERENCE_KEYS pk, PREFERENCE_VALUES pv "
                 + " where pv.GROUP_ID = x.GROUP_ID and pv.PREFERENCE_ID = pk.PREFERENCE_ID "
                 + " order by pk.CATEGORY_NAME, pk.PREFERENCE_NAME, x.l, ISPRIM desc, x.GROUP_NAME";

            stmt = conn.prepareStatement(sql);

            // Parameters in placeholder order: 1 is the first USERS subquery, 2 is the user's
            // START WITH, 3 is the everyone branch's USERS subquery, and 4 is the everyone group's
            // START WITH.
            stmt.setString(1, principal.getGuid().toString());
            stmt.setString(2, principal.getGuid().toString());
            if (!anonymousUser) {
                stmt.setString(3, principal.getGuid().toString());
                stmt.setString(4, getEveryoneGUID());
            }

            rs = stmt.executeQuery();
            // The finally block closes rs as soon as this returns, so extractKeysAndValues has to
            // read everything it needs from the result set before it returns.
            return extractKeysAndValues(rs, lastSynchTime);
        }
        catch (SQLException e)
        {
            String message = "Error retrieving group preferences modified after timestamp " + lastSynchTime
                + " for user principal " + principal;
            s_log.error(message, e);
            throw new PreferenceException(message, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    public PreferenceObjectEntry[] getModifiedGroupPreferenceObjectsCore(UserPrincipalImpl principal, Date timestamp)
        throws PreferenceException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<PreferenceObjectEntry> list = new ArrayList<PreferenceObjectEntry>();
        try {
            conn = getConnection();

            // Returns ALL group preferences objects modified after the provided timestamp
            boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());

            // Unlike the preference query above, the time cut-off is in the SQL and is strict
            // (LAST_MODIFIED > ?). Groups are matched as a plain IN set, with no depth ranking and
            // no ORDER BY, so the order of entries is not fixed.
            String sql = " select CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, OBJECT_BLOB_VALUE, IS_DEFAULT "
                    + " from PREFERENCE_OBJECTS po where po.LAST_MODIFIED > ? and po.GROUP_ID in ( "
                    + " select gm.GROUP_ID from GROUP_MEMBERS gm "
                    + " start with gm.MEMBER_USER_ID = ? ";
            // The everyone group becomes a second START WITH root, so groups above it in the tree
            // are included too.
            if (!anonymousUser) {
                sql += "   or gm.GROUP_ID = ?";
            }
            sql += " connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID) ";
            stmt = conn.prepareStatement(sql);

            // The JDBC setTimestamp overload with a Calendar builds the SQL timestamp in that
            // calendar's time zone rather than the JVM default.
            stmt.setTimestamp(1, new java.sql.Timestamp(timestamp.getTime()), t_cal.get());
            stmt.setString(2, principal.getGuid().toString());
            if (!anonymousUser) {
                stmt.setString(3, getEveryoneGUID());
            }

            rs = stmt.executeQuery();
            while (rs.next()) {
                PreferenceObjectKey key = new PreferenceObjectKey(rs.getString(1), rs.getString(2));
                // A null text column means the value was stored through one of the
                // addValueAsBlob/updateValueAsBlob paths, which leave OBJECT_VALUE null. In that
                // case the value is read from the blob instead of being unescaped.
                String escapedValue = rs.getString(3);
                String unescapedValue = escapedValue != null ?
                        EscapeUtil.unescapeValue(escapedValue) :
                        blobToString(rs.getBlob(4));
                PreferenceObjectEntry preferenceObject =
                    new PreferenceObjectEntry(key, unescapedValue, rs.getBoolean(5));
                list.add(preferenceObject);
            }
        }
        catch (SQLException e)
        {
            String message = "Error retrieving modified group preference objects from database";
            s_log.error(message, e);
            throw new PreferenceException(message, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
        // With no matching rows, this returns an empty array rather than null.
        return list.toArray(new PreferenceObjectEntry[list.size()]);
    }

    @Override
    public String getDefaultGroupPreferenceObjectForUser(String className, UserPrincipalImpl principal)
            throws PreferenceException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            boolean anonymousUser = "ANONYMOUS".equals(principal.getDomainName());

            // Select default from all preferences in the priority of the group they belong to, secondarily by whether the group
            // is a primary group or not. LEVEL is to make sure groups skipped because of the START WITH are excluded.
            String sql = "select po.OBJECT_NAME from ("
                + "     select level l, g.GROUP_ID, g.GROUP_NAME, "
                + "         (case when (PRIOR g.PRIMARY_GROUP_ID = g.GROUP_ID "
                + "           or (level = 1 and (select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID)) "
                + "         then 1 else 0 end) ISPRIM "
                + "       from GROUPS g, GROUP_MEMBERS gm "
                + "       where gm.GROUP_ID = g.GROUP_ID "
                + "       start with gm.MEMBER_USER_ID = ? "
                + "       connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";
            if (!anonymousUser) {
                // If the user is authenticated the everyone group is added with a low priority
                sql += "    union all "
                     + "     select 999 + level l, g.GROUP_ID, g.GROUP_NAME, "
                     + "         (case when (PRIOR g.PRIMARY_GROUP_ID = g.GROUP_ID "
                     + "           or (level = 1 and (select PRIMARY_GROUP_ID from USERS where USER_ID = ?) = g.GROUP_ID)) "
                     + "         then 1 else 0 end) ISPRIM "
                     + "       from GROUPS g, GROUP_MEMBERS gm "
                     + "       where gm.GROUP_ID = g.GROUP_ID "
                     + "       start with gm.GROUP_ID = ? "
                     + "       connect by gm.MEMBER_GROUP_ID = prior gm.GROUP_ID ";
            }
            // A row qualifies only if it is marked as the default for className and has a value.
            // If OBJECT_VALUE is null, the <> comparison is unknown in SQL, so such a row passes
            // only through the OBJECT_BLOB_VALUE test. A row holding the literal '#null' text is
            // skipped.
            sql += " ) x, PREFERENCE_OBJECTS po where po.GROUP_ID = x.GROUP_ID and po.CLASS_NAME = ? "
                 + " and po.IS_DEFAULT = '1' and (po.OBJECT_VALUE <> '#null' or po.OBJECT_BLOB_VALUE is not null) "
                 + " order by x.l, ISPRIM desc, x.GROUP_NAME";

            stmt = conn.prepareStatement(sql);
            stmt.setString(1, principal.getGuid().toString());
            stmt.setString(2, principal.getGuid().toString());

            // className's position depends on the branch. It is index 5 when the everyone branch
            // adds two placeholders, and index 3 for anonymous users.
            if (!anonymousUser) {
                stmt.setString(3, principal.getGuid().toString());
                stmt.setString(4, getEveryoneGUID());
                stmt.setString(5, className);
            } else {
                stmt.setString(3, className);
            }
            rs = stmt.executeQuery();

            // Only the first row is used, which is the default from the highest-ranked group. The
            // result is null when no group has a default for this class.
            if (rs.next())
                return rs.getString(1);
            else
                return null;

        } catch (SQLException e) {
            String message = "Error retrieving user preference objects from database";
            s_log.error(message, e);
            throw new PreferenceException(message, e);
        }

        finally {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    protected void updateValueAsBlob(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
        throws PreferenceException
    {
        if (s_log.isDebugEnabled())
            s_log.debug("Updating preference " + preference + " as BLOB for principal " + principal);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            // groupOrUser picks the owner column name for this principal. The name is concatenated
            // into the SQL, while the GUID itself is bound as a parameter.
            String groupOrUser = groupOrUser(principal);

            // First replace the stored value with an empty blob
            stmt =
                conn.prepareStatement("update PREFERENCE_VALUES "
                    + " set PREFERENCE_VALUE = null, PREFERENCE_BLOB_VALUE = empty_blob() "
                    + " , LAST_MODIFIED = (select TS from UTC_TIME) "
                    + " where PREFERENCE_ID = ? and " + groupOrUser + " = ?");
            stmt.setString(1, preferenceId);
            stmt.setString(2, principal.getGuid().toString());
            stmt.executeUpdate();

            // Only the statement is closed. conn stays open so the locking select and the blob
            // write run on the same connection as the update.
            ConnectionUtil.close(null, stmt, null);

            // Then we fill the blob with binary data
            stmt =
                conn.prepareStatement("select PREFERENCE_BLOB_VALUE from PREFERENCE_VALUES "
                    + " where PREFERENCE_ID = ? and " + groupOrUser + " = ? for update");
            stmt.setString(1, preferenceId);
            stmt.setString(2, principal.getGuid().toString());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                Blob blob = rs.getBlob(1);

                // getBytes with a charset name can throw UnsupportedEncodingException, an
                // IOException, which is handled by the IOException branch below.
                byte[] data = preference.getValue().getBytes("UTF-8");
                // Resize the BLOB only if the new BLOB is shorter.
                if (blob.length() > data.length)
                    blob.truncate(data.length);

                // JDBC blob positions are 1-based, so 1L writes from the first byte.
                OutputStream os = blob.setBinaryStream(1L);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                StreamPumper.pumpAndClose(bais, os);

                conn.commit();
            }
            else
            {
                // If the select finds no row, the preceding update matched nothing either. The
                // transaction is rolled back before the exception is thrown.
                rollback(conn);
                throw new PreferenceException("Error updating preference " + preference
                    + " as BLOB for principal " + principal + " - no row found");
            }
        }
        catch (java.io.IOException e)
        {
            // This covers both the encoding step and failures while copying bytes into the blob
            // stream.
            rollback(conn);
            throw new PreferenceException("Error updating preference " + preference +
                " as BLOB for principal " + principal, e);
        }
        catch (SQLException e)
        {
            rollback(conn);
            throw new PreferenceException("Error updating preference " + preference +
                " as BLOB for principal " + principal, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    protected void addValueAsBlob(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
        throws PreferenceException
    {
        s_log.debug("Adding preference " + preference + " as BLOB for principal " + principal);

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String groupOrUser = groupOrUser(principal);

            // First create a 'shell' row in the database with an empty blob
            stmt = conn.prepareStatement("insert into PREFERENCE_VALUES " +
                    "(PREFERENCE_ID, PREFERENCE_BLOB_VALUE, LAST_MODIFIED, " + groupOrUser + ") " +
                    "values (?, empty_blob(), (select TS from UTC_TIME), ?) ");
            stmt.setString(1, preferenceId);
            stmt.setString(2, principal.getGuid().toString());
            stmt.executeUpdate();

            // The insert statement is closed, but the connection is kept so the locking select
            // sees the uncommitted row.
            ConnectionUtil.close(null, stmt, null);

            // Then we fill the blob with binary data
            stmt =
                conn.prepareStatement("select PREFERENCE_BLOB_VALUE from PREFERENCE_VALUES "
                    + " where PREFERENCE_ID = ? and " + groupOrUser + " = ? for update");
            stmt.setString(1, preferenceId);
            stmt.setString(2, principal.getGuid().toString());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                Blob blob = rs.getBlob(1);

                byte[] data = preference.getValue().getBytes("UTF-8");
                // The row was just created with empty_blob(), so the bytes are written from
                // position 1 without checking the length first.
                OutputStream os = blob.setBinaryStream(1L);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                StreamPumper.pumpAndClose(bais, os);
                conn.commit();
            }
            else
            {
                // A missing row right after a successful insert means the select keys did not
                // match the inserted keys. The insert is rolled back here.
                rollback(conn);
                throw new PreferenceException("Error adding preference " + preference
                    + " as BLOB for principal " + principal + " - no row found");
            }
        }
        catch (java.io.IOException e)
        {
            rollback(conn);
            throw new PreferenceException("Error adding preference " + preference +
                " as BLOB for principal " + principal, e);
        }
        catch (SQLException e)
        {
            rollback(conn);
            throw new PreferenceException("Error adding preference " + preference +
                " as BLOB for principal " + principal, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    protected void updateValueAsBlob(
            TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
            throws PreferenceException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String groupOrUser = groupOrUser(principal);

            // First replace the stored value with an empty blob
            stmt = conn.prepareStatement(
                    "update PREFERENCE_OBJECTS " +
                    " set OBJECT_VALUE = null , OBJECT_BLOB_VALUE = empty_blob(), " +
                    " IS_DEFAULT = ?, LAST_MODIFIED = (select TS from UTC_TIME)" +
                    " where CLASS_NAME = ? and OBJECT_NAME = ? and " + groupOrUser + " = ?");
            stmt.setBoolean(1, preferenceObject.getDefault());
            PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
            stmt.setString(2, key.getClassName());
            stmt.setString(3, key.getName());
            stmt.setString(4, principal.getGuid().toString());
            stmt.executeUpdate();

            // The statement is closed, but the connection is kept so the locking select runs in
            // the same transaction as the update.
            ConnectionUtil.close(null, stmt, null);

            // Then we fill the blob with binary data
            stmt =
                conn.prepareStatement("select OBJECT_BLOB_VALUE from PREFERENCE_OBJECTS "
                    + " where CLASS_NAME = ? and OBJECT_NAME = ? and " + groupOrUser + " = ? for update");
            stmt.setString(1, key.getClassName());
            stmt.setString(2, key.getName());
            stmt.setString(3, principal.getGuid().toString());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                Blob blob = rs.getBlob(1);

                byte[] data = preferenceObject.getValue().getBytes("UTF-8");
                // Resize the BLOB only if the new BLOB is shorter.
                if (blob.length() > data.length)
                    blob.truncate(data.length);

                OutputStream os = blob.setBinaryStream(1L);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                StreamPumper.pumpAndClose(bais, os);

                conn.commit();
            }
            else
            {
                // No row means the update matched no object for this class, name and owner. The
                // rollback leaves the table untouched.
                rollback(conn);
                throw new PreferenceException("Error updating preference object" +
                    " as BLOB for principal " + principal + " - no row found");
            }
        }
        catch (java.io.IOException e)
        {
            // Unlike the preference-value variants, the object variants log before rolling back
            // and rethrowing.
            String message = "Error updating preference object as BLOB in database";
            s_log.error(message, e);
            rollback(conn);
            throw new PreferenceException(message, e);
        }
        catch (SQLException e)
        {
            String message = "Error updating preference object as BLOB in database";
            s_log.error(message, e);
            rollback(conn);
            throw new PreferenceException(message, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    protected void addValueAsBlob(
            TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
            throws PreferenceException {

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            String groupOrUser = groupOrUser(principal);

            // The shell row gets its IS_DEFAULT flag and timestamp here. Only the value is filled
            // in afterwards through the locked locator.
            stmt =
                conn.prepareStatement(
                        "insert into PREFERENCE_OBJECTS "
                        + "(CLASS_NAME, OBJECT_NAME, OBJECT_BLOB_VALUE,   IS_DEFAULT, LAST_MODIFIED, "
                        + groupOrUser
                        + ") values (?, ?, empty_blob(), ?, (select TS from UTC_TIME), ?)");
            PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
            stmt.setString(1, key.getClassName());
            stmt.setString(2, key.getName());
            stmt.setBoolean(3, preferenceObject.getDefault());
            stmt.setString(4, principal.getGuid().toString());
            stmt.executeUpdate();

            // The connection is kept open so the blob write and the insert are committed or rolled
            // back together.
            ConnectionUtil.close(null, stmt, null);

            // Then we fill the blob with binary data
            stmt =
                conn.prepareStatement("select OBJECT_BLOB_VALUE from PREFERENCE_OBJECTS "
                    + " where CLASS_NAME = ? and OBJECT_NAME = ? and " + groupOrUser + " = ? for update");
            stmt.setString(1, key.getClassName());
            stmt.setString(2, key.getName());
            stmt.setString(3, principal.getGuid().toString());
            rs = stmt.executeQuery();

            if (rs.next())
            {
                Blob blob = rs.getBlob(1);

                // The value is encoded as UTF-8 bytes. readers decode the blob through
                // blobToString.
                byte[] data = preferenceObject.getValue().getBytes("UTF-8");
                OutputStream os = blob.setBinaryStream(1L);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                StreamPumper.pumpAndClose(bais, os);
                conn.commit();
            }
            else
            {
                rollback(conn);
                throw new PreferenceException("Error adding preference object" +
                    " as BLOB for principal " + principal + " - no row found");
            }
        }
        catch (java.io.IOException e)
        {
            String message = "Error adding preference object as BLOB to database";
            s_log.error(message, e);
            rollback(conn);
            throw new PreferenceException(message, e);
        }
        catch (SQLException e)
        {
            String message = "Error adding preference object as BLOB to database";
            s_log.error(message, e);
            rollback(conn);
            throw new PreferenceException(message, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, rs);
        }
    }

    @Override
    protected void addValueAsString(
            TortenexPrincipalImpl principal, PreferenceObjectEntry preferenceObject)
            throws PreferenceException {

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            String groupOrUser = groupOrUser(principal);

            // A single insert stores short object values in the text column with OBJECT_BLOB_VALUE
            // left out. getModifiedGroupPreferenceObjectsCore reverses the escaping with
            // EscapeUtil.unescapeValue.
            stmt = conn.prepareStatement(""
                    + "insert into PREFERENCE_OBJECTS "
                    + " (CLASS_NAME, OBJECT_NAME, OBJECT_VALUE, IS_DEFAULT, LAST_MODIFIED, "
                    + groupOrUser + ") "
                    + " values (?, ?, ?, ?, (select TS from UTC_TIME), ?)");
            PreferenceObjectKey key = preferenceObject.getPreferenceObjectKey();
            stmt.setString(1, key.getClassName());
            stmt.setString(2, key.getName());
            stmt.setString(3, EscapeUtil.escapeValue(preferenceObject.getValue()));
            stmt.setBoolean(4, preferenceObject.getDefault());
            stmt.setString(5, principal.getGuid().toString());
            stmt.executeUpdate();

            // One statement means one commit. On failure, the rollback in the catch block discards
            // the insert.
            conn.commit();
        }
        catch (SQLException e)
        {
            String message = "Error adding preference object to database";
            s_log.error(message, e);
            rollback(conn);
            throw new PreferenceException(message, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, null);
        }
    }

    @Override
    protected void addValueAsString(String preferenceId, TortenexPrincipalImpl principal, Preference preference)
        throws PreferenceException
    {
        s_log.debug("Adding preference " + preference + " as string for principal " + principal);

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = getConnection();
            String groupOrUser = groupOrUser(principal);
            // This is the text-column counterpart of addValueAsBlob for preference values. It is a
            // single insert with PREFERENCE_BLOB_VALUE left out and the value escaped through
            // EscapeUtil.
            stmt = conn.prepareStatement("insert into PREFERENCE_VALUES " +
                    "(PREFERENCE_ID, PREFERENCE_VALUE, LAST_MODIFIED, " + groupOrUser + ") " +
                    "values (?, ?, (select TS from UTC_TIME), ?)");

            stmt.setString(1, preferenceId);
            stmt.setString(2, EscapeUtil.escapeValue(preference.getValue()));
            stmt.setString(3, principal.getGuid().toString());
            stmt.executeUpdate();

            conn.commit();
        }
        catch (SQLException e)
        {
            rollback(conn);
            throw new PreferenceException("Error adding preference " + preference +
                " as string for principal " + principal, e);
        }
        finally
        {
            ConnectionUtil.close(conn, stmt, null);
        }
    }
}
