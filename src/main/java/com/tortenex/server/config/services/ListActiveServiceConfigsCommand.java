/*
 * Prints two tables of active service configurations read directly via SQL: first the
 * configurations assigned to individual node services, then those assigned to the server for one
 * site. run executes the node query, then calls listServerServiceConfigs with the same connection
 * and UTC calendar. It closes the connection only after both listings, so the second query relies
 * on the connection run opened.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@Command(
  name = "list-active-service-configs",
  group = "services",
  properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_siteName"}
)
@CommandHelp(
  resourceBundle = "com.tortenex.server.config.services.ListActiveServiceConfigsCommand"
)
public class ListActiveServiceConfigsCommand extends AbstractDatabaseCommand
{
  // Site whose server-level assignments are listed; defaults to "Default" and is compared for
  // equality with SITES.NAME.
  @CommandArgument(labels={"-s", "--site-name"}, flag=true, required=false, defaultValue="Default") @CommandArgumentHelp(sectionKey="arg.site-name")
  private String m_siteName;

  @Override
  public void run() throws CommandException
  {
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      con = getConnection();
      // The left join on ALIAS attributes keeps services that have no alias, with SERVICE_ALIAS
      // null for them.
      pst = con.prepareStatement("select ns.SERVICENAME, s.VALUE as SERVICE_ALIAS, ns.ID, ns.NODE_ID, " +
                                 "sc.CAPABILITY, sc.CONFIG_NAME, sc.PKG_VERSION, sc.MODIFICATION_DATE" +
                                 " from SERVICE_CONFIGS sc" +
                                 " join ACTIVE_SERVICE_CONFIGS actsc on sc.CONFIG_ID = actsc.CONFIG_ID" +
                                 " join NODE_SERVICES ns on actsc.SERVICE_ID = ns.ID" +
                                 " left join (select nsa.SERVICE_ID, sa.VALUE from NODE_SERVICES_ATTRIBUTES nsa join SERVICE_ATTRIBUTES sa on nsa.ATTRIBUTE_ID = sa.ID and sa.ATTRIBUTE_TYPE = 'ALIAS') s on ns.ID = s.SERVICE_ID" +
                                 " order by sc.CONFIG_NAME, ns.SERVICENAME");

      rs = pst.executeQuery();
      List<List<String>> rows = new ArrayList<>();
      // Timestamps are read through a UTC calendar so stored values are interpreted as UTC before
      // formatting.
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      while (rs.next())
      {
        List<String> row = new ArrayList<String>();
        String serviceName = rs.getString(1);
        String serviceAlias = rs.getString(2);
        // A non-empty alias replaces the service name in the first column; e.g. a service with
        // alias "Web" shows "Web", one without an alias shows its SERVICENAME.
        if(StringUtil.isEmpty(serviceAlias))
          row.add(serviceName);
        else
          row.add(serviceAlias);
        // Remaining columns keep the select order (service ID, node ID, capability, config name,
        // package version, date), matching the header order below, where PKG_VERSION is labelled
        // the format version.
        row.add(rs.getString(3));
        row.add(rs.getString(4));
        row.add(rs.getString(5));
        row.add(rs.getString(6));
        row.add(rs.getString(7));
        row.add(DATE_TIME_FORMATTER.format(rs.getTimestamp(8, cal).toInstant()));
        rows.add(row);
      }

      System.out.println("Active node service configurations (set using the 'set-service-config' command):");
      // An empty result still prints the section title, followed by a note instead of a table.
      if (rows.isEmpty())
        System.out.println("None (all services use their default configurations)");
      else
      {
        List<String> headers = new ArrayList<>();
        headers.add("Service Name");
        headers.add("Service ID");
        headers.add("Node ID");
        headers.add("Capability");
        headers.add("Config Name");
        headers.add("Config Format Version");
        headers.add("Config Modification Date");
        print(headers, rows);
      }

      // Called inside the try so its SQLException is wrapped like the first query's, and before
      // the finally closes the shared connection.
      listServerServiceConfigs(con, cal, m_siteName);
    }
    catch (SQLException e)
    {
      throw new CommandException("Error listing active service configurations: " + e.getMessage(), e);
    }
    finally
    {
      ConnectionUtil.close(con, pst, rs);
    }
  }

  // Closes only its own statement and result set; the connection belongs to run. The site name is
  // bound as a parameter rather than concatenated into the SQL.
  private static void listServerServiceConfigs(Connection con, Calendar cal, String siteName) throws SQLException
  {
    PreparedStatement pst = null;
    ResultSet rs = null;
    try
    {
      pst = con.prepareStatement(" select sc.CAPABILITY, sc.CONFIG_NAME, sc.PKG_VERSION, " +
        " sc.MODIFICATION_DATE from SERVICE_CONFIGS sc join SITE_SERVICE_CONFIGS ssc " +
        " on sc.CONFIG_ID = ssc.CONFIG_ID join SITES s on ssc.SITE_ID = s.SITE_ID " +
        " where s.NAME = ?");
      pst.setNString(1, siteName);
      rs = pst.executeQuery();

      List<List<String>> rows = new ArrayList<>();
      while (rs.next())
      {
        List<String> row = new ArrayList<String>();
        row.add(rs.getString(1));
        row.add(rs.getString(2));
        row.add(rs.getString(3));
        row.add(DATE_TIME_FORMATTER.format(rs.getTimestamp(4, cal).toInstant()));
        rows.add(row);
      }

      System.out.println("\nActive Tortenex Server service configurations (set using the 'set-server-service-config' command):");
      if (rows.isEmpty())
        System.out.println("None (all services use their default configurations)");
      else
      {
        List<String> headers = new ArrayList<>();
        headers.add("Capability");
        headers.add("Config Name");
        headers.add("Config Format Version");
        headers.add("Config Modification Date");
        print(headers, rows);
      }
    }
    finally
    {
      ConnectionUtil.close(pst, rs);
    }
  }

}
