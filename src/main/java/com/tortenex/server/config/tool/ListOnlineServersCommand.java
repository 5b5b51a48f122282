/*
 * Lists, as a table with one row per server, the servers that LifecycleUtil reports as online in
 * the database reached through the tool's pooled data source. run fetches the data source and
 * configuration. listOnlineServers reads the lifecycle settings, builds the rows and hands them to
 * print together with a matching header list.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.LifecycleUtil;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.SQLException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Lists online servers
 */
@Command(name = "list-online-servers",
         group = "Administration",
         properties = { "m_bootstrapConfigFile", "m_toolPassword" })
@CommandHelp(
	         resourceBundle = "com.tortenex.server.config.tool.ListOnlineServersCommand",
	         sectionKeys = { "output" })
public class ListOnlineServersCommand extends AbstractDatabaseCommand
{

    /** A logger, of course. */
    private static Logger s_log = LogManager.getLogger(ListOnlineServersCommand.class.getName());

    /*
     * @see com.tortenex.server.config.tool.Command#run()
     */
    @Override
    public void run() throws CommandException
    {

        PoolingDataSource dataSource = getPoolingDataSource();
        ConfigurationProperties config = getConfiguration();

        s_log.debug("Listing online servers");

        listOnlineServers(dataSource, config);

    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {

        // The result is the simple class name plus the command name, for example
        // ListOnlineServersCommand[name=...].
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());

        sb.append("[name=");
        sb.append(getName());
        sb.append("]");

        return sb.toString();

    }

    private void listOnlineServers(PoolingDataSource dataSource, ConfigurationProperties config)
    {
		try
		{

			// The ping interval and online margin come from the configuration, with defaults of 15
			// and 5. Both go unchanged to LifecycleUtil.listOnlineServers, which uses them to
			// decide which servers count as online.
			int pingInterval = config.getInteger("lifecycle.ping-interval", 15);
			int serverOnlineMargin = config.getInteger("lifecycle.server-online-margin", 5);
	        List<LifecycleUtil.Server> servers = LifecycleUtil.listOnlineServers(dataSource, pingInterval, serverOnlineMargin, null);

	        List<List<String>> values = new ArrayList<>();

	        for (LifecycleUtil.Server server : servers)
	        {
	            ArrayList<String> row = new ArrayList<>();
	            // The P and SP columns hold an asterisk for the primus and the site primus and
	            // stay blank otherwise, so every row fills all five columns.
	            if (server.isPrimus())
	            {
	            	row.add("*");
	            }
	            else
	            {
					row.add("");
	            }
	            if (server.isSitePrimus())
	            {
	            	row.add("*");
	            }
	            else
	            {
					row.add("");
	            }
                s_log.debug(server.toString());
                row.add(server.getServerAlias());
                row.add(server.getVersion());
                // A server's backend addresses are joined with a comma and a space into one cell.
                row.add(server.getAddresses().stream().collect(Collectors.joining(", ")));

                values.add(row);
	        }

	        // With no online servers, a message is printed instead of an empty table.
	        if (values.isEmpty())
	        {
	        	System.out.println("No online servers");
	        }
	        else
	        {
		        // The header order must match the order in which each row's cells were added
		        // above.
		        List<String> headers = new ArrayList<>();
		        headers.add("P");
		        headers.add("SP");
		        headers.add("Server Name");
		        headers.add("Version");
		        headers.add("Backend Addresses");

		        print(headers, values);
	        }

		}
		catch (SQLInvalidAuthorizationSpecException e)
		{
            // SQLInvalidAuthorizationSpecException is a subclass of SQLException, so its catch
            // must come first; it reports a rejected login as a short message.
            throw new CommandException("Invalid username/password", e);
		}
		catch (SQLException e)
		{
            throw new CommandException("Unable to list the online servers: " + e.getMessage(), e);
		}
    }
}
