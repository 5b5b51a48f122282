/*
 * Adds a row to the JMX_USERS table for a new JMX login. run prompts for a missing password and
 * reads the jmx.rmi configuration from the database, printing a warning to stderr when its JAAS
 * entry is not TortenexJmx. It then lowercases the access level and calls createJmxUser. That
 * method checks the name length and the access level, inserts the name, a stored password hash and
 * the level in one committed transaction, and turns SQL failures into CommandException,
 * recognising duplicate users through getMessage.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationPropertiesImpl;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.monitoring.JmxRmiConfiguration;
import com.tortenex.server.security.PasswordUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

@Command(
        name = "create-jmx-user",
        group = "jmx",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_username", "m_password", "m_accessLevel"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.JmxCreateUserCommand")
public class JmxCreateUserCommand extends AbstractDatabaseCommand {
    // Compared with SQLException.getErrorCode() in getMessage; a match is reported as an existing
    // user.
    private static final int VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY = 2627;
    // Searched for anywhere in the SQLException message text; a match is reported as an existing
    // user.
    private static final String UNIQUE_CONSTRAINT_VIOLATED = "ORA-00001";

    private static Logger s_log = LogManager.getLogger(JmxCreateUserCommand.class.getName());

    @CommandArgument(
            labels = {"-u", "--username"}, flag = true)
    @CommandArgumentHelp(sectionKey = "arg.username")
    private String m_username;

    @CommandArgument(
            labels = {"-p", "--password"}, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.password")
    private String m_password;

    // Defaults to "r"; run lowercases it, so "RW" given on the command line is stored as "rw".
    @CommandArgument(
            labels = {"-l", "--access-level"}, flag = true, required = false, defaultValue = "r")
    @CommandArgumentHelp(sectionKey = "arg.access-level")
    private String m_accessLevel;

    public JmxCreateUserCommand() {
    }

    // Sets the same fields the command-line arguments would; accessLevel must not be null, because
    // run calls toLowerCase on it.
    public JmxCreateUserCommand(String bootstrapConfigFile, String toolPassword, String username, String password, String accessLevel) {
        super(bootstrapConfigFile, toolPassword);
        m_username = username;
        m_password = password;
        m_accessLevel = accessLevel;
    }

    @Override
    public void run() throws CommandException {
        if (StringUtil.isEmpty(m_password)) {
            m_password = PromptUtil.promptForPassword("Password for new JMX user: ", true, "--password");
        }

        PoolingDataSource dataSource = getPoolingDataSource();
        DatabaseConfigurationProvider provider = new DatabaseConfigurationProvider(dataSource);
        ConfigurationPropertiesImpl configProps = new ConfigurationPropertiesImpl(provider);
        // The configuration is read only to decide whether to print the warning below; the user is
        // created either way.
        JmxRmiConfiguration configuration = configProps.getValue("jmx.rmi", JmxRmiConfiguration.class);

        if (!"TortenexJmx".equals(configuration.getJaasConfig())) {
            System.err.println(
                    "The default JAAS configuration isn't used, the new JMX user won't be able to log in unless the JAAS configuration is changed back to the default value.");
        }

        s_log.debug("Creating new JMX user: " + m_username);
        // Locale.ENGLISH keeps lowercasing independent of the default locale, so "FULL" always
        // becomes "full" and passes the check in createJmxUser.
        createJmxUser(dataSource, m_username, m_password, m_accessLevel.toLowerCase(Locale.ENGLISH));
        System.out.println("Successfully created the JMX user");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append(getClass().getSimpleName());

        sb.append("[name=");
        sb.append(getName());

        sb.append(", username=");
        sb.append(m_username);

        sb.append(", password=");
        sb.append("*****"); // don't print the password

        sb.append(", accessLevel=");
        sb.append(m_accessLevel);

        sb.append("]");

        return sb.toString();
    }

    private static void createJmxUser(PoolingDataSource dataSource, String username, String password, String access) throws CommandException {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            // check length of username parameter
            if (username.length() > 50) {
                throw new CommandException("The username must not be longer than 50 characters");
            }
            if (!"r".equals(access) && !"rw".equals(access) && !"full".equals(access)) {
                throw new CommandException("Unable to create the JMX user. Unknown access level: " + access);
            }
            con = dataSource.getConnection();
            // With auto-commit off, the insert takes effect only at the commit below.
            con.setAutoCommit(false);
            pst = con.prepareStatement("insert into JMX_USERS (USER_NAME, PASSWORD_HASH, ACCESS_LEVEL) values (?, ?, ?)");
            pst.setNString(1, username);
            // Only the value from PasswordUtil.createStoredHash is stored, not the plain password;
            // its NoSuchAlgorithmException is caught below.
            pst.setString(2, PasswordUtil.createStoredHash(password));
            pst.setString(3, access);
            pst.execute();
            con.commit();
        } catch (SQLInvalidAuthorizationSpecException e) {
            throw new CommandException("Invalid username/password", e);
        } catch (SQLException e) {
            throw new CommandException("Unable to create the JMX user: " + getMessage(e), e);
        } catch (NoSuchAlgorithmException e) {
            throw new CommandException("Unable to create the JMX user: " + e.getMessage(), e);
        } finally {
            // Also runs when validation throws before any connection exists, in which case con and
            // pst are still null.
            ConnectionUtil.close(con, pst, null);
        }
    }

    // Both checks give the same message, and any other SQLException keeps its own message text.
    private static String getMessage(SQLException e) {
        String msg = e.getMessage();
        if (msg.indexOf(UNIQUE_CONSTRAINT_VIOLATED) != -1) {
            msg = "The user already exists.";
        } else if (e.getErrorCode() == VIOLATION_OF_CONSTRAINT_DUPLICATE_KEY) {
            msg = "The user already exists.";
        }
        return msg;
    }
}
