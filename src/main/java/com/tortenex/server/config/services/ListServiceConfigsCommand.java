/*
 * Lists stored service configurations as console tables, optionally filtered by capability and
 * deployment area. It builds a database-specific manager from the command's pooled data source,
 * then splits the returned configurations into custom and default groups. The custom group always
 * gets a table or a "none found" line. The default group is printed only when the exclude flag is
 * off. Checked manager and initialization errors are rethrown as CommandException.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;

import java.util.ArrayList;
import java.util.List;

/**
 * The first two property names are not declared in this class; the remaining three are the
 * argument fields below.
 */
@Command(
        name = "list-service-configs", 
        group = "services", 
        properties = { 
                "m_bootstrapConfigFile", 
                "m_toolPassword", 
                "m_capability", 
                "m_deploymentAreaName",
                "m_excludeDefaultConfigs" 
        } 
)
@CommandHelp(
        resourceBundle = "com.tortenex.server.config.services.ListServiceConfigsCommand"
)
public class ListServiceConfigsCommand extends AbstractDatabaseCommand {

    // Optional capability filter; it stays null when omitted and is passed unchanged to
    // listConfigurations.
    @CommandArgument(
            labels = {"-c", "--capability"},
            flag = true,
            required = false
    )
    @CommandArgumentHelp(
            sectionKey = "arg.capability"
    )
    private String m_capability;

    @CommandArgument(
            labels = {"-a", "--deployment-area"},
            flag = true,
            required = false
    )
    @CommandArgumentHelp(
            sectionKey = "arg.deployment-area"
    )
    private String m_deploymentAreaName;

    // A bare switch that takes no value: absent means false, so default configurations are shown
    // unless -e is given.
    @CommandArgument(
            labels = {"-e", "--exclude-default-configs"},
            flag = true,
            hasExplicitValue = false,
            required = false,
            defaultValue = "false"
    )
    @CommandArgumentHelp(
            sectionKey = "arg.exclude-default-configs"
    )
    private boolean m_excludeDefaultConfigs;

    @Override
    public void run() throws CommandException {
        try {
            // A new factory and manager are built on every run; the factory chooses the manager
            // class from the data source's driver type.
            ServiceConfigurationManagerFactory factory = new ServiceConfigurationManagerFactory(getPoolingDataSource());
            ServiceConfigurationManager scm = factory.create();
            // Either filter may be null here, for example when neither -c nor -a is given.
            List<ServiceConfiguration> configs = scm.listConfigurations(m_capability, m_deploymentAreaName);

            // An empty result prints this single line and skips both sections, so the exclude flag
            // has no effect in this case.
            if (configs.isEmpty()) {
                System.out.println("No service configurations found");
            } else {
                List<String> headers = new ArrayList<String>();
                headers.add("Config Name");
                headers.add("Config ID");
                headers.add("Capability");
                headers.add("Config Format Version");
                headers.add("Modification Date");

                List<List<String>> customConfigRows = new ArrayList<List<String>>();
                List<List<String>> defaultConfigRows = new ArrayList<List<String>>();

                // Each row's cells follow the header order, and each row goes into exactly one
                // group according to isDefault.
                for (ServiceConfiguration config : configs) {
                    List<String> row = new ArrayList<String>();
                    row.add(config.getName());
                    row.add(config.getId().toString());
                    row.add(config.getCapability());
                    row.add(config.getPackageVersion());
                    // DATE_TIME_FORMATTER is not declared in this class; the modification date is
                    // converted to an Instant before it is formatted.
                    row.add(DATE_TIME_FORMATTER.format(config.getModificationDate().toInstant()));

                    if (config.isDefault()) {
                        defaultConfigRows.add(row);
                    } else {
                        customConfigRows.add(row);
                    }
                }

                if (customConfigRows.size() > 0) {
                    System.out.println("Available custom service configurations:"); 
                    print(headers, customConfigRows);
                } else {
                    System.out.println("No custom service configurations found");
                }
                // For example, with two default configurations and -e, the output is only "No
                // custom service configurations found".
                if (!m_excludeDefaultConfigs) {
                    if (defaultConfigRows.size() > 0) {
                        // The leading newline puts a blank line between the custom and default
                        // sections.
                        System.out.println("\nAvailable default service configurations:");
                        print(headers, defaultConfigRows);
                    } else {
                        System.out.println("\nNo default service configurations found");
                    }
                }
            }

        } catch (ServiceConfigurationException | ServerInitializationException e) {
            throw new CommandException("Error listing service configurations: " + e.getMessage(), e);
        }
    }

}
