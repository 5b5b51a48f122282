/*
 * Removes one user from JMX_USERS by exact user name. run gets a pooled data source from the base
 * class and calls deleteJmxUser. It prints success when that call reports a removal and otherwise
 * throws a CommandException naming the user, so deleting a missing user ends the command as an
 * error.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;

import org.apache.logging.log4j.Logger;

/**
 * Deletes a JMX user from the JMX_USERS table.
 */
@Command(
        name = "delete-jmx-user",
        group = "jmx",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_username"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JmxDeleteUserCommand")
public class JmxDeleteUserCommand extends AbstractDatabaseCommand {
    private static Logger s_log = LogManager.getLogger(JmxDeleteUserCommand.class.getName());

    @CommandArgument(
            labels = {"-u", "--username"}, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.username")
    private String m_username;

    public JmxDeleteUserCommand() {
    }

    // Sets the same fields the command-line arguments would, for callers that run the command from
    // code.
    public JmxDeleteUserCommand(String bootstrapConfigFile, String toolPassword, String username) {
        super(bootstrapConfigFile, toolPassword);
        m_username = username;
    }

    @Override
    public void run() throws CommandException {
        PoolingDataSource dataSource = getPoolingDataSource();
        s_log.debug("Deleting JMX user: " + m_username);
        boolean deleted = deleteJmxUser(dataSource, m_username);

        if (deleted) {
            System.out.println("Successfully deleted the JMX user");
        } else {
            throw new CommandException("No JMX user with user name '" + m_username + "' found");
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());

        sb.append("[name=");
        sb.append(getName());

        sb.append(", username=");
        sb.append(m_username);

        sb.append("]");

        return sb.toString();
    }

    private static boolean deleteJmxUser(PoolingDataSource dataSource, String username) throws CommandException {
        Connection con = null;
        PreparedStatement pst = null;

        try {
            con = dataSource.getConnection();
            pst = con.prepareStatement("delete from JMX_USERS where USER_NAME = ?");
            // Binds the name with setNString, the same way JmxCreateUserCommand inserts it.
            pst.setNString(1, username);
            int rowCount = pst.executeUpdate();
            // True only when exactly one row was removed; zero rows means no such user, and run
            // then throws.
            return rowCount == 1;
        } catch (SQLInvalidAuthorizationSpecException e) {
            throw new CommandException("Invalid username/password", e);
        } catch (SQLException e) {
            throw new CommandException("Unable to delete JMX user: " + e.getMessage(), e);
        } finally {
            ConnectionUtil.close(con, pst, null);
        }
    }
}
