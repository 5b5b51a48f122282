/*
 * Permanently deletes rows from GROUPS whose CONNECTED flag is 0 and that have an EXTERNAL_ID.
 * Counting and deleting share the WHERE clause from createStatement, so the prompt's count and the
 * delete use the same filter. Without --force, the matching rows are counted and the user is asked
 * to confirm. With --force, the command deletes straight away. The delete is committed explicitly,
 * and the connection is closed in the finally block on every path.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.logging.log4j.Logger;

/**
 * This is a tool for deleting disconnected groups from the groups database table. The purpose of
 * this tool is to remove references to the group accounts from the groups table in the case an
 * almost unmanageable number of groups needs to be cleared out.
 */

@Command(
        name = "delete-disconnected-groups",
        group = "Administration",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_force"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DeleteDisconnectedGroupsCommand")
public class DeleteDisconnectedGroupsCommand extends AbstractDatabaseCommand {

    private static final Logger s_log =
            LogManager.getLogger(DeleteDisconnectedGroupsCommand.class.getName());

    // Giving the flag alone turns it on. It bypasses the count and the confirmation prompt.
    @CommandArgument(
            labels = {"-f", "--force"},
            flag = true,
            hasExplicitValue = false,
            required = false,
            defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.force")
    private boolean m_force;

    @Override
    public void run() throws CommandException {
        Connection con = null;
        try {
            con = getConnection();
            boolean shouldDelete = m_force;

            // The count is taken only on the prompt path, just before asking. Rows that change
            // afterwards are not reflected in the number shown.
            if (!m_force) {
                int count = getCount(con);
                s_log.debug("Prompting for confirmation, " + count + " matching groups found.");
                shouldDelete =
                        PromptUtil.promptForConfirmation(
                                "Warning. This will permanently delete " + count + " groups. "
                                        + "Do you wish to continue (Y/N)? ",
                                "--force");
            }

            if (shouldDelete) {
                int deleted = delete(con);
                // Reached only after delete succeeds. A failure in delete skips the commit and
                // leaves nothing committed.
                commit(con);
                String message = deleted + " groups succesfully deleted.";
                s_log.debug(message);
                System.out.println(message);
            } else {
                String message = "Operation cancelled, no groups deleted.";
                s_log.debug(message);
                System.out.println(message);
            }
        } finally {
            ConnectionUtil.close(con);
        }
    }

    private void commit(Connection con) {
        try {
            con.commit();
        } catch (SQLException e) {
            throw new CommandException(
                    "Unable to commit the database changes: " + e.getMessage(), e);
        }
    }

    private int getCount(Connection con) throws CommandException {
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = con.createStatement();
            rs = stmt.executeQuery(createStatement("select count(1) from GROUPS"));
            // A count query should always return one row. The missing-row case is treated as an
            // error rather than as zero.
            if (!rs.next()) {
                throw new CommandException(
                        "Unable to determine the number of groups to " + "be deleted");
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new CommandException(
                    "Unable to determine the number of groups to "
                            + "be deleted: "
                            + e.getMessage(),
                    e);
        } finally {
            ConnectionUtil.close(stmt, rs);
        }
    }

    private int delete(Connection con) throws CommandException {
        Statement stmt = null;
        try {
            System.out.println("Deleting groups - this may take several minutes.");
            stmt = con.createStatement();
            // The returned update count becomes the "groups succesfully deleted" number printed by
            // run.
            return stmt.executeUpdate(createStatement("delete from GROUPS"));
        } catch (SQLException e) {
            throw new CommandException("Unable to delete groups: " + e.getMessage(), e);
        } finally {
            ConnectionUtil.close(stmt);
        }
    }

    // There are no options, so the filter is fixed. For example, "select count(1) from GROUPS"
    // becomes "select count(1) from GROUPS where CONNECTED = 0 and EXTERNAL_ID is not null".
    private String createStatement(String operation) {
        StringBuilder statement = new StringBuilder();
        statement.append(operation);
        statement.append(" where CONNECTED = 0");
        statement.append(" and EXTERNAL_ID is not null");

        return statement.toString();
    }
}
