/*
 * Holds the settings for one connection pool, which ConnectionPoolFactory reads to build a data
 * source. All shorter constructors delegate to the full one, which checks the pool bounds,
 * replaces the old Oracle driver class with the current one and copies the init command list. Only
 * the name and the password can change after construction. Equality and hashing use the name
 * alone.
 */
package com.tortenex.server.util;

import com.tortenex.server.util.sql.DatabaseType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ConnectionPoolProperties {
    private String m_name;
    private String m_databaseUserName;
    private String m_databasePassword;
    private String m_jdbcDriverClass;
    private int m_minPoolSize;
    private int m_maxPoolSize;
    private String m_pingCommand;
    private List<String> m_initCommands;
    private String m_connectionURL;
    private boolean m_autoCommit;
    private Properties m_connectionProperties;

    /**
     * Copies fields directly, skipping the bounds check and driver mapping, because the original
     * already passed through them. The init command list is shared, since nothing shown mutates it
     * and its getter copies. The connection properties are cloned, so the two objects do not share
     * that map.
     */
    public ConnectionPoolProperties(ConnectionPoolProperties original) {
        super();

        m_name = original.m_name;
        m_databaseUserName = original.m_databaseUserName;
        m_databasePassword = original.m_databasePassword;
        m_jdbcDriverClass = original.m_jdbcDriverClass;
        m_minPoolSize = original.m_minPoolSize;
        m_maxPoolSize = original.m_maxPoolSize;
        m_pingCommand = original.m_pingCommand;
        m_initCommands = original.m_initCommands;
        m_connectionURL = original.m_connectionURL;
        m_autoCommit = original.m_autoCommit;
        if(original.m_connectionProperties != null) {
            m_connectionProperties = (Properties) original.m_connectionProperties.clone();
        }
    }

    /**
     * Defaults to auto-commit true and no connection properties.
     */
    public ConnectionPoolProperties(String name, String databaseUserName, String databasePassword,
            String jdbcDriverClass, int minPoolSize, int maxPoolSize, String pingCommand,
            List<String> initCommands, String connectionURL) {
        this(name, databaseUserName, databasePassword, jdbcDriverClass, minPoolSize, maxPoolSize, pingCommand,
                initCommands, connectionURL, true, null);
    }

    /**
     * Leaves the connection properties null, which the factory reads as pooling type with no extra
     * driver properties.
     */
    public ConnectionPoolProperties(String name, String databaseUserName, String databasePassword,
            String jdbcDriverClass, int minPoolSize, int maxPoolSize, String pingCommand,
            List<String> initCommands, String connectionURL, boolean autoCommit) {
        this(name, databaseUserName, databasePassword, jdbcDriverClass, minPoolSize, maxPoolSize, pingCommand,
                initCommands, connectionURL, autoCommit, null);
    }

    /**
     * Defaults to auto-commit true.
     */
    public ConnectionPoolProperties(String name, String databaseUserName, String databasePassword,
            String jdbcDriverClass, int minPoolSize, int maxPoolSize, String pingCommand,
            List<String> initCommands, String connectionURL, Properties connectionProperties) {
        this(name, databaseUserName, databasePassword, jdbcDriverClass, minPoolSize, maxPoolSize, pingCommand,
                initCommands, connectionURL, true, connectionProperties);
    }

    public ConnectionPoolProperties(String name, String databaseUserName, String databasePassword,
            String jdbcDriverClass, int minPoolSize, int maxPoolSize, String pingCommand,
            List<String> initCommands, String connectionURL, boolean autoCommit, Properties connectionProperties) {
        super();

        // For example, min 5 with max 2 throws, while equal bounds are allowed.
        if(minPoolSize > maxPoolSize) {
            throw new IllegalArgumentException("Min size must not be greater than max size.");
        }

        m_name = name;
        m_databaseUserName = databaseUserName;
        m_databasePassword = databasePassword;
        // The comparison is called on the constant, so a null driver class is accepted and stored
        // unchanged.
        if(DatabaseType.ORACLE_OLD.getDriverClass().equals(jdbcDriverClass)) {
            m_jdbcDriverClass = DatabaseType.ORACLE.getDriverClass();
        } else {
            m_jdbcDriverClass = jdbcDriverClass;
        }
        m_minPoolSize = minPoolSize;
        m_maxPoolSize = maxPoolSize;
        m_pingCommand = pingCommand;
        // A defensive copy, so later changes to the caller's list do not alter this configuration.
        m_initCommands = initCommands == null ? null : new ArrayList<String>(initCommands);
        m_connectionURL = connectionURL;
        m_autoCommit = autoCommit;
        // Stored by reference, unlike the init commands, and returned as the same object by
        // getConnectionProperties, so changes the caller makes to the map show through.
        m_connectionProperties = connectionProperties;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    public String getUserName() {
        return m_databaseUserName;
    }

    public String getPassword() {
        return m_databasePassword;
    }

    public void setPassword(String password) {
        m_databasePassword = password;
    }

    public String getJdbcDriverClass() {
        return m_jdbcDriverClass;
    }

    public int getMinPoolSize() {
        return m_minPoolSize;
    }

    public int getMaxPoolSize() {
        return m_maxPoolSize;
    }

    public String getPingCommand() {
        return m_pingCommand;
    }

    public List<String> getInitCommands() {
        // Never returns null and always returns a new list, so callers may modify the result
        // freely.
        return m_initCommands == null ? new ArrayList<String>() : new ArrayList<String>(m_initCommands);
    }

    public String getConnectionURL() {
        return m_connectionURL;
    }

    public boolean getAutoCommit() {
        return m_autoCommit;
    }

    public Properties getConnectionProperties() {
        return m_connectionProperties;
    }

    @Override
    public boolean equals(Object object) {
        if(this == object) {
            return true;
        }

        if(!(object instanceof ConnectionPoolProperties)) {
            return false;
        }

        // Two distinct instances with null names are never equal, even though each still equals
        // itself through the reference check above.
        return m_name != null && m_name.equals(((ConnectionPoolProperties) object).getName());
    }

    @Override
    public int hashCode() {
        // Hashes the name alone, consistent with equals; a null name hashes to 0.
        return m_name == null ? 0 : m_name.hashCode();
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();

        sb.append("name: ");
        sb.append(m_name);
        sb.append(" user: ");
        sb.append(m_databaseUserName);
        sb.append(" password: ");
        // The password is masked when set. The connection properties below are printed in full
        // through Properties.toString.
        sb.append(m_databasePassword == null ? null : "********");
        sb.append(" driver class: ");
        sb.append(m_jdbcDriverClass);
        sb.append(" min size: ");
        sb.append(m_minPoolSize);
        sb.append(" max size: ");
        sb.append(m_maxPoolSize);
        sb.append(" ping command: ");
        sb.append(m_pingCommand);

        if(m_initCommands != null) {
            for(String initCommand : m_initCommands) {
                sb.append(" init command: ");
                sb.append(initCommand);
            }
        }

        sb.append(" connection url: ");
        sb.append(m_connectionURL);
        sb.append(" auto commit: ");
        sb.append(m_autoCommit);
        sb.append(" connection properties: ");
        sb.append(m_connectionProperties);

        return sb.toString();
    }
}
