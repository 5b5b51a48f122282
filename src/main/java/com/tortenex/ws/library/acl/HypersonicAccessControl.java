package com.tortenex.ws.library.acl;

import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.ws.library.StorageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.sql.DataSource;

/**
 * HSQLDB implementation of the library access control.
 * 
 */
public final class HypersonicAccessControl extends AbstractAccessControl {

  private static final int INTEGRITY_CONSTRAINT_VIOLATION_NOPARENT = -177;

  /**
   * @param dataSource
   * @param userDirectory
   * @param roleManager
   */
  public HypersonicAccessControl(DataSource dataSource, UserDirectoryImpl userDirectory,
      RoleManager roleManager) {
    super(dataSource, userDirectory, roleManager);
  }

  /**
   * {@inheritDoc}
   * <p>
   * HSQL version of the clear all permissions. The recursive part is handled by
   * querying for a list of all children items, and then handling all
   * permissions separately.
   */
  @Override
  void clearAllPermissions(Connection con, Guid item, boolean recursive) throws StorageException {
    PreparedStatement pst = null;
    PreparedStatement descendantPst = null;
    ResultSet rs = null;
    try {
      // One delete statement is reused for the item and for each descendant. Rows are only added
      // to the batch here, and nothing is deleted until executeBatch.
      pst = con.prepareStatement("delete from LIB_ACCESS where ITEM_ID = ?");
      pst.setString(1, item.toString());
      pst.addBatch();
      if (recursive) {
        // get all children
        descendantPst = con.prepareStatement("select ITEM_ID, ITEM_TYPE from LIB_ITEMS where PARENT_ID = ?");
        // Depth-first walk over PARENT_ID. Each child found is queued for deletion and pushed, so
        // its own children are read in turn.
        Stack<String> stack = new Stack<String>();
        stack.add(item.toString());
        String childGuid = null;
        while (!stack.isEmpty()) {
          descendantPst.setString(1, stack.pop());
          rs = descendantPst.executeQuery();
          while (rs.next()) {
            childGuid = rs.getString(1);
            pst.setString(1, childGuid);
            pst.addBatch();

            stack.add(childGuid);
          }
        }
      }
      // All deletes run in one batch and are committed together, after the whole tree has been
      // read.
      pst.executeBatch();
      commit(con);
    } catch (SQLException ex) {
      throw new StorageException(toExceptionFault(ex), ex);
    } finally {
      cleanup(null, descendantPst, rs);
      cleanup(null, pst, null);
    }
  }

  @Override
  protected List<AccessControlEntry> doGetEffectivePermissions(Connection con, Guid item,
      TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists)
      throws StorageException {
    return doGetEffectivePermissions(con, item, principal, groups, verifyItemExists, false);
  }

  @Override
  protected List<AccessControlEntry> doGetEffectivePermissionsForParent(
      Connection con, Guid item, TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists)
      throws StorageException {
    return doGetEffectivePermissions(con, item, principal, groups, verifyItemExists, true);
  }

  private List<AccessControlEntry> doGetEffectivePermissions(Connection con, Guid item,
      TortenexPrincipalImpl principal, List<GroupPrincipalImpl> groups, boolean verifyItemExists,
      boolean forParent) throws StorageException {
    // Does not check read permission on the folders above the item.
    // An item always inherits its permissions from the closest
    // ancestor with explicitly set permissions.

    PreparedStatement explicitRightsStmt = null;
    PreparedStatement parentItemStmt = null;
    ResultSet rs = null;
    String guid = item.toString();
    try {
      if (verifyItemExists && !itemExists(con, item)) {
        throw new StorageException(StorageException.Fault.ITEM_DOES_NOT_EXIST, item);
      }
      //First check for parent id, and start the processing from here
      parentItemStmt = con.prepareStatement("select PARENT_ID from LIB_ITEMS where ITEM_ID = ?");
      if (forParent) {
        parentItemStmt.setString(1, guid);
        rs = parentItemStmt.executeQuery();
        // A missing item yields an empty list. A top-level item yields a null PARENT_ID, which the
        // walk below handles.
        if (rs.next()) {
          guid = rs.getString(1);
          //Check for null must take place at every select
        } else {
          return Collections.emptyList();
        }
        cleanup(null, null, rs);
        rs = null;
      }

      // get explicit rights
      explicitRightsStmt = con
          .prepareStatement(" select ITEM_ID, USER_ID, GROUP_ID,  PERMISSION from LIB_ACCESS where ITEM_ID = ? ");
      explicitRightsStmt.setString(1, guid);
      rs = explicitRightsStmt.executeQuery();
      // Walks up the tree until it finds an item with at least one explicit row. A null id matches
      // no row, since = NULL is never true in SQL, so the loop ends at the root.
      while (!rs.next() && guid != null) {
        // if none, get next step in tree
        parentItemStmt.setString(1, guid);
        rs = parentItemStmt.executeQuery();
        if (rs.next()) {
          guid = rs.getString(1);
          explicitRightsStmt.setString(1, guid);
          rs = explicitRightsStmt.executeQuery();
        } else {
          break;
        }
        // check rights again
      }
      // The loop condition already consumed the first row with next(). The query is run again so
      // extractEffectivePermissons gets the full result.
      explicitRightsStmt.setString(1, guid);
      rs = explicitRightsStmt.executeQuery();
      // return the permissions of the rule that has been set
      return extractEffectivePermissons(item, principal, groups, rs);
    } catch (SQLException ex) {
      throw new StorageException(toExceptionFault(ex), ex);
    } finally {
      cleanup(null, parentItemStmt, null);
      cleanup(null, explicitRightsStmt, rs);
    }
  }

  @Override
  StorageException.Fault toExceptionFault(SQLException ex) {
    StorageException.Fault sex = null;
    // The no-parent integrity violation and error code 0 are both reported as ITEM_DOES_NOT_EXIST.
    // Any other code becomes DATABASE_ERROR.
    switch (ex.getErrorCode()) {
      case INTEGRITY_CONSTRAINT_VIOLATION_NOPARENT:
      case 0:
        sex = StorageException.Fault.ITEM_DOES_NOT_EXIST;
        break;
      default:
        sex = StorageException.Fault.DATABASE_ERROR;
        break;
    }
    return sex;
  }

}
