/*
 * Permanently deletes disabled rows from the USERS table, leaving alone two reserved domain names
 * and whatever the four keep options protect. Counting and deleting both build their SQL through
 * createStatement, so the count shown in the confirmation prompt uses the same WHERE clause as the
 * delete. Without --force, run first counts the matching rows and asks for confirmation. With
 * --force, it skips both the count and the prompt. The delete and its commit run on one
 * connection, which is always closed in the finally block.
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
 * This is a tool for deleting disabled users from the users database table. The purpose of this
 * tool is to remove references to the user accounts from the users table in the case an almost
 * unmanageable number of users needs to be cleared out.
 */

@Command(
        name = "delete-disabled-users",
        group = "Administration",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_keepOnceActive",
                "m_keepGroupMembers", "m_keepWithLibraryPermissions", "m_keepLibraryAuthors",
                "m_force"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DeleteDisabledUsersCommand")
public class DeleteDisabledUsersCommand extends AbstractDatabaseCommand {

    private static final Logger s_log =
            LogManager.getLogger(DeleteDisabledUsersCommand.class.getName());

    // Defaults to true. While true, createStatement adds "LAST_LOGIN is null", so only users who
    // have never logged in can be deleted. Each of the next three keep flags adds a similar "not
    // exists" condition. Setting a flag to false drops its condition and widens the delete.
    @CommandArgument(
            labels = {"-a", "--keep-once-active-users"},
            flag = true,
            required = false,
            defaultValue = "true")
    @CommandArgumentHelp(sectionKey = "arg.keep-once-active-users")
    private boolean m_keepOnceActive;

    @CommandArgument(
            labels = {"-m", "--keep-group-members"},
            flag = true,
            required = false,
            defaultValue = "true")
    @CommandArgumentHelp(sectionKey = "arg.keep-group-members")
    private boolean m_keepGroupMembers;

    @CommandArgument(
            labels = {"-p", "--keep-users-with-library-permissions"},
            flag = true,
            required = false,
            defaultValue = "true")
    @CommandArgumentHelp(sectionKey = "arg.keep-users-with-library-permissions")
    private boolean m_keepWithLibraryPermissions;

    @CommandArgument(
            labels = {"-l", "--keep-library-authors"},
            flag = true,
            required = false,
            defaultValue = "true")
    @CommandArgumentHelp(sectionKey = "arg.keep-library-authors")
    private boolean m_keepLibraryAuthors;

    // Has no explicit value, so giving the flag alone turns it on. It skips the count query and
    // the confirmation prompt entirely.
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

            // Only the prompt path runs the extra count query. The number shown is taken at prompt
            // time, so the later delete can affect a different number of rows if USERS changes in
            // between.
            if (!m_force) {
                int count = getCount(con);
                s_log.debug("Prompting for confirmation, " + count + " matching users found.");
                shouldDelete =
                        PromptUtil.promptForConfirmation(
                                "Warning. This will permanently delete " + count + " users. "
                                        + "Do you wish to continue (Y/N)? ",
                                "--force");
            }

            if (shouldDelete) {
                int deleted = delete(con);
                // The commit runs only after delete returns. If delete throws, it is skipped and
                // the connection is closed without committing.
                commit(con);
                String message = deleted + " users succesfully deleted.";
                s_log.debug(message);
                System.out.println(message);
            } else {
                s_log.debug("Operation canceled, no users deleted.");
                System.out.println("No users deleted.");
            }
        } finally {
            ConnectionUtil.close(con);
        }
    }

    // Turns a failed commit into a CommandException, which carries the SQL error message.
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
            rs = stmt.executeQuery(createStatement("select count(1) from USERS"));
            // A count query normally returns exactly one row. The missing-row case is turned into
            // a CommandException rather than being reported as zero.
            if (!rs.next()) {
                throw new CommandException(
                        "Unable to determine the number of users to " + "be deleted");
            }
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new CommandException(
                    "Unable to determine the number of users to " + "be deleted: " + e.getMessage(),
                    e);
        } finally {
            ConnectionUtil.close(stmt, rs);
        }
    }

    private int delete(Connection con) throws CommandException {
        Statement stmt = null;
        try {
            stmt = con.createStatement();
            System.out.println("Deleting users - this may take several minutes.");
            // executeUpdate returns the number of rows removed, which run reports as the deleted
            // count.
            return stmt.executeUpdate(createStatement("delete from USERS"));
        } catch (SQLException e) {
            throw new CommandException("Unable to delete users: " + e.getMessage(), e);
        } finally {
            ConnectionUtil.close(stmt);
        }
    }

    // Appends the filter shared by counting and deleting to the given operation. With all keep
    // flags false, the result is the operation plus "where ENABLED = 0" and the domain-name
    // exclusion. Each true flag then appends one more "and" condition, narrowing the set of rows.
    private String createStatement(String operation) {
        StringBuilder statement = new StringBuilder();
        statement.append(operation);
        statement.append(" where ENABLED = 0");
        statement.append(" and DOMAIN_NAME not in " + "(N'ANONYMOUS', N'SPOTFIRESYSTEM')");

        if (m_keepOnceActive) {
            statement.append(" and LAST_LOGIN is null");
        }
        // Protects any user referenced in GROUP_MEMBERS as a member.
        if (m_keepGroupMembers) {
            statement.append(
                    " and not exists " + "(select 1 from GROUP_MEMBERS where "
                            + "MEMBER_USER_ID = USERS.USER_ID)");
        }
        // Protects any user with a row in LIB_ACCESS.
        if (m_keepWithLibraryPermissions) {
            statement.append(
                    " and not exists " + "(select 1 from LIB_ACCESS where USER_ID = USERS.USER_ID)");
        }

        // Protects users who created or last modified any LIB_ITEMS row. Either column alone is
        // enough to match.
        if (m_keepLibraryAuthors) {
            statement.append(
                    " and not exists (select 1 from LIB_ITEMS where CREATED_BY = USERS.USER_ID"
                            + " or MODIFIED_BY = USERS.USER_ID)");
        }

        return statement.toString();
    }
}
