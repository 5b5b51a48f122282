package com.tortenex.server.util.sql;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Root XML configuration class
 */
@XmlRootElement(name = "data-source")
@XmlAccessorType(XmlAccessType.FIELD)
public class DataSourceConfiguration {

    // JDBC Configuration
    /**
     * The driver class to be used by this DataSource.
     */
    @XmlElement(name = "driver-class", required = true)
    private String                        m_driverClass;

    /** The URL for the database.*/
    @XmlElement(name = "database-url", required = true)
    private String                        m_databaseURL;

    /** The user name for logging into the database. */
    @XmlElement(name = "username", required = true)
    private String                        m_username;

    /** The password for logging into the database. */
    @XmlElement(name = "password", required = true)
    private String                        m_password;

    /** The name of the Kerberos login context, or null if Kerberos authentication is not used. */
    @XmlElement(name = "kerberos-login-context", required = false)
    private String                        m_kerberosLoginContextName;

    /** If true and using Kerberos authentication, the login context will be relogged before each connection is made. */
    @XmlElement(name = "refresh-tgt", required = false)
    private Boolean                       m_refreshTGT;

    /** The login timeout for new database connections, in seconds */
    @XmlElement(name = "login-timeout", required = false)
    private Integer                       m_loginTimeout;

    /** The max pooled connection's time to live in the pool (only applicable when pooling connections). */
    @XmlElement(name = "connection-timeout", required = false)
    private Long                          m_connectionTimeout;

    /** The default read only setting to use with new Connections. */
    @XmlElement(name = "read-only", required = false)
    private Boolean                       m_readOnly;

    /** The default auto-commit setting to use with new Connections. */
    @XmlElement(name = "auto-commit", required = false)
    private Boolean                       m_autoCommit;

    // Connection Pool Configuration
    /** The minimum number of connections in the pool. */
    @XmlElement(name = "min-connections", required = false)
    private Integer                       m_minConnections;

    /** The maximum number of connections in the pool. */
    @XmlElement(name = "max-connections", required = false)
    private Integer                       m_maxConnections;

    /** The type of pooling scheme to use. */
    @XmlElement(name = "pooling-scheme", required = false)
    private String                        m_poolingScheme;

    /** Command sent to database to verify that a connection from the connection pool can be used. */
    @XmlElement(name = "ping-command", required = false)
    private String                        m_pingCommand;

    /** SQL query to send to the database to verify that a connection from the connection pool can be used. */
    @XmlElement(name = "ping-query", required = false)
    private String                        m_pingQuery;

    /** List of initialization queries */
    @XmlElementWrapper(name = "init-queries", required = false)
    @XmlElement(name = "init-query")
    private List<String>                  m_initQueries            = new ArrayList<>();

    // Other Configuration
    @XmlElementWrapper(name = "connection-properties", required = false)
    @XmlElement(name = "connection-property")
    private List<ConnectionProperty>      m_connectionProperties   = new ArrayList<>();

    /**
     * Returns the fully qualified class name of the JDBC driver.
     *
     * @return the JDBC driver class name.
     */
    public String getDriverClass() { return m_driverClass; }
    /**
     * Sets the fully qualified class name of the JDBC driver.
     *
     * @param driverClass The class name of the JDBC.
     */
    public void setDriverClass(String driverClass) { m_driverClass = driverClass; }

    /**
     * Returns the database URL containing the information needed to establish a connection.
     *
     * @return the database URL.
     */
    public String getDatabaseURL() { return m_databaseURL; }
    /**
     * Sets the database URL containing the information needed to establish a connection.
     *
     * @param databaseURL the database URL
     */
    public void setDatabaseURL(String databaseURL) { m_databaseURL = databaseURL; }

    /**
     * Returns the user name used to authenticate the database connection.
     *
     * @return the user name used to authentication.
     */
    public String getUsername() { return m_username; }
    /**
     * Sets the user name used to authenticate the database connection.
     *
     * @param username the user name used to authentication.
     */
    public void setUsername(String username) { m_username = username; }

    /**
     * Returns the password used to authenticate the connections.
     *
     * @return the password.
     */
    public String getPassword() { return m_password; }
    /**
     * Sets the password used to authenticate the connections.
     *
     * @param password The password to set.
     */
    public void setPassword(String password) { m_password = password; }


    /**
     * Returns the name of the Kerberos login context.
     *
     * @return the Kerberos login context name, or null.
     */
    public String getKerberosLoginContextName() { return m_kerberosLoginContextName; }
    /**
     * Sets the name of the Kerberos login context.
     *
     * @param kerberosLoginContextName the Kerberos login context to set.
     */
    public void setKerberosLoginContextName(String kerberosLoginContextName) { m_kerberosLoginContextName = kerberosLoginContextName; }

    /**
     * Gets a value indicating if the Kerberos ticket should be automatically refreshed
     * for each new connection attempt.
     *
     * @return true if the Kerberos ticket should be refreshed.
     */
    public Boolean getRefreshTGT() { return m_refreshTGT; }
    /**
     * Sets a value indicating if the Kerberos ticket should be automatically refreshed
     * for each new connection attempt.
     *
     * @param refreshTGT A value indicating if the Kerberos ticket should be refreshed.
     */
    public void setRefreshTGT(Boolean refreshTGT) { m_refreshTGT = refreshTGT; }

    /**
     * The maximum time in seconds that this data source will wait while attempting to
     * connect to a database.
     *
     * @return the login timeout in seconds.
     */
    public Integer getLoginTimeout() { return m_loginTimeout; }
    /**
     * The maximum time in seconds that this data source will wait while attempting to
     * connect to a database.
     *
     * @param loginTimeout the login timeout in seconds.
     */
    public void setLoginTimeout(Integer loginTimeout) { m_loginTimeout = loginTimeout; }

    /**
     * Duration of the allowed lifespan of the db connection.
     *
     * @return the duration of the allowed db connection lifespan.
     */
    public Long getConnectionTimeout() { return m_connectionTimeout; }
    /**
     * Sets duration of the allowed lifespan of the db connection.
     *
     * @param connectionTimeout the duration of the allowed db connection lifespan.
     */
    public void setConnectionTimeout(Long connectionTimeout) { m_connectionTimeout = connectionTimeout; }

    /**
     * Whether or not the connections from this data source should be read only
     *
     * @return boolean value of the configured setting
     */
    public Boolean getReadOnly() { return m_readOnly; }
    /**
     * Sets whether or not the connections from this data source should be read only
     *
     * @param readOnly new setting
     */
    public void setReadOnly(Boolean readOnly) { m_readOnly = readOnly; }

    /**
     * Whether or not the connections from this data source should auto-commit
     *
     * @return boolean value of the configured setting
     */
    public Boolean getAutoCommit() { return m_autoCommit; }
    /**
     * Sets whether or not the connections from this data source should auto-commit
     *
     * @param autoCommit new setting
     */
    public void setAutoCommit(Boolean autoCommit) { m_autoCommit = autoCommit; }

    /**
     * Gets the minimum number of connections to maintain in the pool.
     *
     * @return the minimum number of connections to maintain in the pool.
     */
    public Integer getMinConnections() { return m_minConnections; }
    /**
     * Sets the minimum number of connections to maintain in the pool.
     *
     * @param minConnections the minimum number of connections
     */
    public void setMinConnections(Integer minConnections) { m_minConnections = minConnections; }

    /**
     * Gets the maximum number of connections to maintain in the pool.
     *
     * @return the maximum number of connections to maintain in the pool.
     */
    public Integer getMaxConnections() { return m_maxConnections; }
    /**
     * Sets the maximum number of connections to maintain in the pool.
     *
     * @param maxConnections The maximum number of connections to maintain in the pool.
     */
    public void setMaxConnections(Integer maxConnections) { m_maxConnections = maxConnections; }

    /**
     * Gets the scheme used for connection pooling.
     *
     * @return the scheme used for connection pooling.
     */
    public String getPoolingScheme() { return m_poolingScheme; }
    /**
     * Sets the scheme used for connection pooling.
     *
     * @param poolingScheme the scheme used for connection pooling.
     */
    public void setPoolingScheme(String poolingScheme) { m_poolingScheme = poolingScheme; }

    /**
     * Gets the ping command to send to validate a DB connection.
     *
     * @return the ping command to send to validate a DB connection.
     */
    public String getPingCommand() { return m_pingCommand; }
    /**
     * Sets the ping command to send to validate a DB connection.
     *
     * @param pingCommand the ping command.
     */
    public void setPingCommand(String pingCommand) { m_pingCommand = pingCommand; }

    /**
     * Gets the SQL query to send to validate a DB connection.
     *
     * @return the SQL query.
     */
    public String getPingQuery() { return m_pingQuery; }
    /**
     * Sets the SQL query to send to validate a DB connection.
     *
     * @param pingQuery the SQL query.
     */
    public void setPingQuery(String pingQuery) { m_pingQuery = pingQuery; }

    /**
     * Gets the list of queries that should be run after connecting to the database
     * but before checking its validity, or providing it to a user.
     * @return a list of queries that are run after the database is connected.
     */
    public List<String> getInitQueries() {
        // The live list is returned, not a copy, so changes by the caller alter this
        // configuration.
        return m_initQueries;
    }

    /**
     * Sets the list of queries that should be run after connecting to the database
     * but before checking its validity, or providing it to a user.
     *
     * @param initQueries the list of init queries
     */
    public void setInitQueries(List<String> initQueries) {
        // The given list is stored as is, null included, and getInitQueries then returns null.
        m_initQueries = initQueries;
    }

    /**
     * As with init queries, the live list is returned, in the order the entries appear in the XML.
     */
    public List<ConnectionProperty> getConnectionProperties() {
        return m_connectionProperties;
    }

    public void setConnectionProperties(List<ConnectionProperty> connectionProperties) {
        // Null empties the current list in place instead of storing null. Anyone holding the
        // previous list sees it emptied.
        if (connectionProperties == null) {
            m_connectionProperties.clear();
        } else {
            // A non-null list is stored without copying, so later changes by the caller show up
            // here.
            m_connectionProperties = connectionProperties;
        }
    }

    @Override
    public String toString() {
        // Boxed fields print as "null" when their element was absent, which keeps an unset value
        // apart from false or 0.
        StringBuilder sb = new StringBuilder();
        sb.append("driverClass=");
        sb.append(m_driverClass);
        sb.append(", url='");
        sb.append(m_databaseURL);
        if (m_username != null) {
            sb.append("', username='");
            sb.append(m_username);
            sb.append("'");
        } else {
            sb.append("', username=null");
        }
        // Only whether a password is set is shown, never its value, so the result can be written
        // to logs.
        if (m_password != null) {
            sb.append(", password=[NOT SHOWN]");
        } else {
            sb.append(", password=null");
        }
        sb.append(", kerberosLoginContextName=");
        sb.append(m_kerberosLoginContextName);
        sb.append(", refreshTGT=");
        sb.append(m_refreshTGT);
        // These three are always printed as false; this class holds no such state.
        sb.append(", initialized="); sb.append(false);
        sb.append(", destroyed="); sb.append(false);
        sb.append(", active="); sb.append(false);
        sb.append(", minConnections=");
        sb.append(m_minConnections);
        sb.append(", maxConnections=");
        sb.append(m_maxConnections);
        sb.append(", connectionTimeout="); sb.append(m_connectionTimeout);
        sb.append(", poolingScheme="); if (m_poolingScheme != null) { sb.append(m_poolingScheme); } else { sb.append("null"); }
        sb.append(", loginTimeout=");
        sb.append(m_loginTimeout);
        sb.append(", autoCommit="); sb.append(m_autoCommit);
        sb.append(", readOnly="); sb.append(m_readOnly);
        if (m_connectionProperties != null) {
            sb.append(", properties={");
            String sep = "";
            for(ConnectionProperty cp : m_connectionProperties) {
                sb.append(sep);
                sep = ", ";
                final String key = cp.getKey();
                sb.append(key);
                sb.append("=");
                // Only a key equal to "password" is masked. The match ignores case,
                // so values under keys such as "Password" are masked too.
                if ("password".equalsIgnoreCase(key)) {
                    sb.append("[NOT SHOWN]");
                } else {
                    sb.append(cp.getValue());
                }
            }
            sb.append("}");
        } else {
            sb.append(", properties=null");
        }
        return sb.toString();
    }

    /**
     * Represents a DataSource property.
     */
    @XmlRootElement(name = "connection-property")
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class ConnectionProperty {

        /**
         * JAXB binds the fields directly. The key has no setter, so it is set only by the
         * constructor or by unmarshalling.
         */
        @XmlElement(name = "key")
        private String m_key;

        @XmlElement(name = "value")
        private String m_value;

        /**
         * JAXB needs a no-argument constructor to create instances while unmarshalling.
         */
        public ConnectionProperty() {
        }

        public ConnectionProperty(String key, String value) {
            m_key = key;
            m_value = value;
        }

        public String getKey() {
            return m_key;
        }

        public String getValue() {
            return m_value;
        }

        /**
         * Only the value can change after construction; the key stays as created.
         */
        public void setValue(String value) {
            m_value = value;
        }
    }
}
