/*
 * Assigns a named service configuration to a site for one capability, or clears that assignment
 * when no name is given. It first resolves the site, then updates the assignment through the
 * database-specific manager. It then lists the site's servers that are currently considered
 * online, because those servers must be restarted to pick up the change. Checked service, site,
 * initialization and SQL errors are wrapped in CommandException.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.LifecycleUtil;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class contains the command to apply a service configuration to a server.
 */
@Command(   
        name = "set-server-service-config", 
        group = "services", 
        properties = { 
                "m_bootstrapConfigFile", 
                "m_toolPassword", 
                "m_siteName", 
                "m_capability", 
                "m_configName" 
        }
        )
@CommandHelp(
        resourceBundle = "com.tortenex.server.config.services.SetServerServiceConfigCommand"
)
public class SetServerServiceConfigCommand extends AbstractDatabaseCommand {

    @CommandArgument(
            labels = {"-s", "--site-name"},
            flag = true,
            required = false
    )
    @CommandArgumentHelp(
            sectionKey = "arg.site-name",
            autoDocument = false
    )
    private String m_siteName;

    // When -a is omitted, the capability assigned or cleared is WEB_PLAYER.
    @CommandArgument(
            labels = {"-a", "--capability"},
            flag = true,
            required = false,
            defaultValue = "WEB_PLAYER"
    )
    @CommandArgumentHelp(
            sectionKey = "arg.capability"
    )
    private String m_capability;

    // If omitted, the command clears the site's assignment for the capability instead of setting
    // one.
    @CommandArgument(
            labels = {"-c", "--config-name"},
            flag = true,
            required = false
    )
    @CommandArgumentHelp(
            sectionKey = "arg.config-name"
    )
    private String m_configName;

    @Override
    public void run() throws CommandException {
        try {
            SiteManager siteManager = new SiteManager(getPoolingDataSource(), null);
            // The site is resolved first because its id is needed for both the update and the
            // online-server lookup.
            Site site = getSite(siteManager, m_siteName);

            ServiceConfigurationManagerFactory factory = new ServiceConfigurationManagerFactory(getPoolingDataSource());
            ServiceConfigurationManager scm = factory.create();

            if (m_configName == null) {
                // Passing a null config id is how the manager is asked to clear the assignment.
                scm.setServerServiceConfig(site.getId(), m_capability, null);
                System.out.println("Successfully cleared the server service configuration");
            } else {
                ServiceConfiguration config = scm.getConfiguration(m_configName);
                if (config != null) {
                    scm.setServerServiceConfig(site.getId(), m_capability, config.getId());
                    System.out.println("Successfully set the server service configuration");
                } else {
                    // This CommandException is not one of the caught types, so it propagates
                    // unwrapped and the online-server report is skipped.
                    throw new CommandException("No service configuration with the given name found");
                }
            }

            ConfigurationProperties config = getConfiguration();
            // These two settings default to 15 and 5 when they are absent, and they determine
            // which servers listOnlineServers counts as online.
            int pingInterval = config.getInteger("lifecycle.ping-interval", 15);
            int serverOnlineMargin = config.getInteger("lifecycle.server-online-margin", 5);
            // Only servers of the site just changed are listed, since other sites are not
            // affected.
            List<LifecycleUtil.Server> onlineServers = LifecycleUtil.listOnlineServers(getPoolingDataSource(), pingInterval, serverOnlineMargin, site.getId());

            List<List<String>> values = new ArrayList<List<String>>();
            for (LifecycleUtil.Server server : onlineServers) {
                // Cells follow the header order Node ID, Server Name, Version, Site; the site name
                // is the same on every row.
                ArrayList<String> row = new ArrayList<String>();
                row.add(server.getServerId().toString());
                row.add(server.getServerAlias());
                row.add(server.getVersion());
                row.add(site.getName());
                values.add(row);
            }

            System.out.println();

            if (values.isEmpty()) {
                System.out.println("No affected online servers found");
            } else {
                // The assignment has already been written, but these running servers keep their
                // old configuration until they restart.
                System.out.println("Restart affected online servers to apply changes");

                List<String> headers = new ArrayList<String>();
                headers.add("Node ID");
                headers.add("Server Name");
                headers.add("Version");
                headers.add("Site");

                print(headers, values);
            }

        } catch (ServiceConfigurationException | ServerInitializationException | SiteException | SQLException e) {
            // The message keeps the cause's text, and the original exception stays attached as the
            // cause.
            throw new CommandException("Error setting the server service configuration: " + e.getMessage(), e);
        }
    }

}
