/*
 * Lists the server configurations stored in the SERVER_CONFIGURATIONS table as a console table,
 * oldest first. The row matching the hash the database provider reports as current is marked.
 * Configurations whose format version falls outside the range the server supports are skipped
 * unless --include-incompatible is set. Each kept row is also collected as a ConfigurationSet, so
 * API callers can read getResult and getCurrentConfigurationHashCode once run has finished.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.ServerVersion;
import com.tortenex.server.config.DatabaseConfigurationProvider;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Command to list configurations available in the database.
 */
@Command(name = "list-configs", group = "serverconf", properties = { 
    "m_bootstrapConfigFile",
    "m_toolPassword", 
    "m_includeIncompatible", 
    "m_hashAbbrev" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListConfigsCommand")
public final class ListConfigsCommand extends AbstractDatabaseCommand {
    
    @CommandArgument(labels = { "-i", "--include-incompatible" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.include-incompatible")
    private boolean m_includeIncompatible;

    // The number of leading hash characters to show. run accepts only 6 to 40 inclusive, and the
    // API constructor sets it to 7, matching the command-line default.
    @CommandArgument(labels = { "-h", "--hash-abbrev" }, flag = true, required = false, defaultValue = "7")
    @CommandArgumentHelp(sectionKey = "arg.hash-abbrev")
    private int m_hashAbbrev;

    // Stays null until the listing query has run; getResult relies on this to detect that run has
    // not happened. It holds only the rows kept after version filtering.
    private List<ConfigurationSet> m_entries;

    // The hash of the active configuration, compared with each row's hash to decide where the *
    // marker goes.
    private String m_currentConfigurationHashCode;

    /**
     * Constructor to be used with the command line.
     */
    public ListConfigsCommand() {
    }

    /**
     * Constructor for use with the API.
     * 
     * @param bootstrapConfigFile  the bootstrap configuration file
     * @param toolPassword         the tool password
     * @param includeIncompatible  if incompatible configurations should be listed
     */
    public ListConfigsCommand(final String bootstrapConfigFile, final String toolPassword, final boolean includeIncompatible) {
        super(bootstrapConfigFile, toolPassword);
        m_includeIncompatible = includeIncompatible;
        m_hashAbbrev = 7;
    }

    @Override
    public void run() throws CommandException {

        PoolingDataSource dataSource = getPoolingDataSource();
        // For example, -h 5 or -h 41 is rejected here before any listing query runs.
        if (m_hashAbbrev < 6 || m_hashAbbrev > 40) {
            throw new CommandException("Invalid hash abbrevation: " + m_hashAbbrev);
        }
        
        listConfigurations(dataSource, m_includeIncompatible, m_hashAbbrev);
    }

    public List<ConfigurationSet> getResult() {
        if(m_entries == null) {
            throw new IllegalStateException("The command has not yet been run");
        }
        
        return m_entries;
    }
    
    public String getCurrentConfigurationHashCode() {
        return m_currentConfigurationHashCode;
    }
    
    private void listConfigurations(PoolingDataSource dataSource, boolean includeIncompatible, int hashAbbrev) {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        try {
            //
            // Determine the active config
            //
            DatabaseConfigurationProvider provider = new DatabaseConfigurationProvider(dataSource);
            // Read before the listing query so that the marker can be placed on each row as it is
            // read.
            final String currentConfiguration = provider.determineCurrentConfiguration();
            m_currentConfigurationHashCode = currentConfiguration;
            
            //
            // List 
            //
            con = dataSource.getConnection();
            pst = con.prepareStatement("select CONFIG_HASH, CONFIG_DATE, CONFIG_VERSION, CONFIG_DESCRIPTION from SERVER_CONFIGURATIONS order by CONFIG_DATE asc");
            rs = pst.executeQuery();

            // Created only after the query has executed. An empty list afterwards therefore means
            // no rows were kept, not that run never happened.
            m_entries = new ArrayList<>();
            List<List<String>> values = new ArrayList<>();

            // Timestamps are read against a UTC calendar, so the stored date is not shifted by the
            // JVM's default time zone.
            Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            while(rs.next()) {
                ConfigurationSet configuration = new ConfigurationSet(rs.getString(1), rs.getTimestamp(2, utcCal), rs.getString(3), rs.getString(4));
                
                if (!includeIncompatible) {
                    // The version column is parsed as an int only when filtering. For example, if
                    // the server supports versions 3 to 5, rows with version 2 or 6 are dropped.
                    int versionInt = Integer.parseInt(configuration.getFormatVersion());
                    if (versionInt < ServerVersion.getMinConfigurationFormatVersion() || versionInt > ServerVersion.getCurrentConfigurationFormatVersion()) {
                        continue;
                    }
                }
                
                List<String> row = new ArrayList<>();
                // The first column holds * for the active configuration and is blank for every
                // other row.
                if (configuration.getHash().equals(currentConfiguration)) {
                    row.add("*");
                } else {
                    row.add("");
                }                    
                // Shows the first hashAbbrev characters; with the default of 7, a full hash is cut
                // to its first seven characters.
                row.add(configuration.getHash().substring(0, hashAbbrev));
                row.add(DATE_TIME_FORMATTER.format(configuration.getDate().toInstant()));
                row.add(configuration.getFormatVersion());
                row.add(configuration.getDescription());

                values.add(row);
                
                m_entries.add(configuration);
            }

            // With no kept rows, only this message is printed and no header. m_entries remains an
            // empty list.
            if (m_entries.isEmpty()) {
                System.out.println("No configurations found");
                return;
            }
            
            // Five headers, in the same order as the five values added to each row above.
            List<String> headers = new ArrayList<>();
            headers.add("C");
            headers.add("Hash");
            headers.add("Date");
            headers.add("Version");
            headers.add("Description");
            
            print(headers, values);
         } catch (SQLInvalidAuthorizationSpecException e) {
             throw new CommandException("Invalid username/password", e);
         } catch (SQLException e) {
             throw new CommandException("Unable to list the configurations: " + e.getMessage(), e);
         } finally {
             ConnectionUtil.close(con, pst, rs);
         }
    }
    
    // An immutable record of one table row. getDate returns a fresh copy so that callers cannot
    // change the stored date.
    public static final class ConfigurationSet {
        private final String m_hash;
        private final Date m_date;
        private final String m_formatVersion;
        private final String m_description;
        
        private ConfigurationSet(String hash, Date date, String formatVersion, String description) {
            m_hash = hash;
            m_date = date;
            m_formatVersion = formatVersion;
            m_description = description;
        }

        public String getHash() {
            return m_hash;
        }
        
        public Date getDate() {
            return new Date(m_date.getTime());
        }
        
        public String getFormatVersion() {
            return m_formatVersion;
        }
        
        public String getDescription() {
            return m_description;
        }
    }
}
