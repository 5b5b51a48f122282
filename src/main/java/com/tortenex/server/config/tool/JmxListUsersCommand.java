/*
 * Prints every JMX user with its access level, sorted by user name, and keeps the rows for
 * callers. run gets a pooled data source and calls listJmxUsers. That method reads USER_NAME and
 * ACCESS_LEVEL, stores each row as a two-element list in m_values, then prints either "No users
 * found" or a table through print with two headers. getList returns the stored rows afterwards.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Lists the JMX_USERS table.
 */
@Command(
        name = "list-jmx-users",
        group = "jmx",
        properties = {"m_bootstrapConfigFile", "m_toolPassword"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JmxListUsersCommand")
public class JmxListUsersCommand extends AbstractDatabaseCommand {
    private static Logger s_log = LogManager.getLogger(JmxListUsersCommand.class.getName());
    // Null until listJmxUsers reaches its query; from then on it holds a fresh list built by that
    // call.
    private List<List<String>> m_values;

    public JmxListUsersCommand() {
    }

    public JmxListUsersCommand(String bootstrapConfigFile, String toolPassword) {
        super(bootstrapConfigFile, toolPassword);
    }

    @Override
    public void run() throws CommandException {
        PoolingDataSource dataSource = getPoolingDataSource();
        s_log.debug("Listing JMX users");
        listJmxUsers(dataSource);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[name=");
        sb.append(getName());
        sb.append("]");
        return sb.toString();
    }

    private void listJmxUsers(PoolingDataSource dataSource) {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = dataSource.getConnection();
            // The order by clause keeps both the printed table and the rows from getList sorted by
            // user name.
            pst = con.prepareStatement("select USER_NAME, ACCESS_LEVEL from JMX_USERS order by USER_NAME");
            rs = pst.executeQuery();
            m_values = new ArrayList<List<String>>();
            while (rs.next()) {
                List<String> row = new ArrayList<String>();
                // Column order here must match the header order below: index 0 holds the user name
                // and index 1 the access level.
                row.add(rs.getNString(1));
                row.add(rs.getString(2));
                m_values.add(row);
            }
            // With no users, print is not called and only the message appears; m_values is then an
            // empty list rather than null.
            if (m_values.isEmpty()) {
                System.out.println("No users found");
            } else {
                List<String> headers = new ArrayList<String>();
                headers.add("User name");
                headers.add("Access level");
                print(headers, m_values);
            }
        } catch (SQLInvalidAuthorizationSpecException e) {
            throw new CommandException("Invalid username/password", e);
        } catch (SQLException e) {
            throw new CommandException("Unable to list the JMX users: " + e.getMessage(), e);
        } finally {
            // Closes the result set, statement and connection on every exit, including when a
            // CommandException is thrown.
            ConnectionUtil.close(con, pst, rs);
        }
    }

    /**
     * Returns the result of the command: one row per JMX user, each row holding the user name and the access level.
     *
     * @return the list of user rows, or {@code null} if the command has not listed any users yet.
     */
    public List<List<String>> getList() {
        return m_values;
    }
}
