/*
 * Lists the CONFIG_HISTORY table in the database, oldest entry first. Each row becomes an
 * immutable ConfigurationHistoryEntry, kept in m_entries. A matching display row holds the hash
 * cut to m_hashAbbrev characters, the formatted date and the comment. The rows are printed as a
 * table, or a message is printed when the table is empty. Callers can read the entries afterwards
 * through getResult.
 */
package com.tortenex.server.config.tool;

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

@Command(
  name = "show-config-history",
  group = "serverconf",
  properties =
  {"m_bootstrapConfigFile", "m_toolPassword", "m_hashAbbrev"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowConfigHistoryCommand")
public final class ShowConfigHistoryCommand extends AbstractDatabaseCommand {

  // Defaults to 7 characters, and run only accepts values from 6 to 40.
  @CommandArgument(labels =
  {"-h", "--hash-abbrev"}, flag = true, required = false, defaultValue = "7")
  @CommandArgumentHelp(sectionKey = "arg.hash-abbrev")
  private int m_hashAbbrev;

  private List<ConfigurationHistoryEntry> m_entries;

  public ShowConfigHistoryCommand() {
    super();
  }

  public ShowConfigHistoryCommand(String bootstrapConfigFile, String toolPassword) {
    super(bootstrapConfigFile, toolPassword);
  }

  @Override
  public void run() throws CommandException {
    final PoolingDataSource dataSource = getPoolingDataSource();

    // substring at the row-building step also requires each stored hash to be at least this long.
    if (m_hashAbbrev < 6 || m_hashAbbrev > 40) {
      throw new CommandException("Invalid hash abbrevation: " + m_hashAbbrev);
    }

    showConfigurationHistory(dataSource, m_hashAbbrev);
  }

  // m_entries is assigned only after the query executes, so a failed query also leaves getResult
  // throwing.
  public List<ConfigurationHistoryEntry> getResult() {
    if (m_entries == null) {
      throw new IllegalStateException("The command has not yet been run");
    }
    return m_entries;
  }

  private void showConfigurationHistory(PoolingDataSource dataSource, int hashAbbrev) {

    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;

    try {
      con = dataSource.getConnection();
      pst = con.prepareStatement("select CONFIG_HASH, CONFIG_DATE, CONFIG_COMMENT from CONFIG_HISTORY order by CONFIG_DATE asc");
      rs = pst.executeQuery();

      m_entries = new ArrayList<>();
      final List<List<String>> values = new ArrayList<>();

      // Passing a UTC calendar to getTimestamp reads the stored CONFIG_DATE values as UTC instead
      // of the JVM's default zone.
      final Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

      while (rs.next()) {
        final ConfigurationHistoryEntry entry = new ConfigurationHistoryEntry(rs.getString(1), rs.getTimestamp(2, utcCal), rs.getString(3));

        m_entries.add(entry);

        final List<String> row = new ArrayList<>();
        // With the default of 7, a hash "a1b2c3d4e5f6" is shown as "a1b2c3d".
        row.add(entry.getHash().substring(0, hashAbbrev));
        row.add(DATE_TIME_FORMATTER.format(entry.getDate().toInstant()));
        row.add(entry.getComment());
        values.add(row);
      }

      if (m_entries.isEmpty()) {
        System.out.println("The configuration history is empty");
      } else {
        final List<String> headers = new ArrayList<>();
        headers.add("Hash");
        headers.add("Date");
        headers.add("Comment");

        print(headers, values);
      }

    } catch (SQLInvalidAuthorizationSpecException ex) {
      throw new CommandException("Invalid username/password", ex);
    } catch (SQLException ex) {
      throw new CommandException("Unable to show the configuration history: " + ex.getMessage(), ex);
    } finally {
      // Runs on both the success and the failure path, releasing the connection, statement and
      // result set.
      ConnectionUtil.close(con, pst, rs);
    }
  }

  // Read-only snapshot of one history row; the private constructor means only the enclosing
  // command creates instances.
  public static final class ConfigurationHistoryEntry {

    private final String m_hash;
    private final Date m_date;
    private final String m_comment;

    private ConfigurationHistoryEntry(String hash, Date date, String comment) {
      m_hash = hash;
      m_date = date;
      m_comment = comment;
    }

    public String getHash() {
      return m_hash;
    }

    public Date getDate() {
      // Returns a copy so that callers cannot change the stored date.
      return new Date(m_date.getTime());
    }

    public String getComment() {
      return m_comment;
    }
  }
}
