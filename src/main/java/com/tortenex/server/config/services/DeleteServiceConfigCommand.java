/*
 * Command that deletes a stored service configuration by name. It builds a
 * ServiceConfigurationManager on the inherited pooled data source, resolves the name to its Guid,
 * and deletes by that id. An empty name, an unknown name, or a delete that removes nothing each
 * ends in a CommandException. Failures from the manager or from server initialization are wrapped
 * the same way.
 */
package com.tortenex.server.config.services;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

@Command(
		name = "delete-service-config",
		group = "services",
		properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_configName"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.services.DeleteServiceConfigCommand")
public class DeleteServiceConfigCommand extends AbstractDatabaseCommand {

	private static final Logger s_log = LogManager.getLogger(DeleteServiceConfigCommand.class.getName());

	@CommandArgument(labels = {"-c", "--config-name"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.config-name")
	private String m_configName;

	@Override
	public void run() throws CommandException {
		try {
			// A new manager is built for each run.
			ServiceConfigurationManager scm = new ServiceConfigurationManagerFactory(getPoolingDataSource()).create();
			Guid configId = getConfigId(scm);
			// False means nothing was removed; it is turned into an error so the command does not
			// report success.
			boolean deleted = scm.deleteConfiguration(configId);
			if(deleted) {
				s_log.debug("Successfully deleted service configuration " + configId);
				System.out.println("Successfully deleted the service configuration");
			}
			else {
				throw new CommandException("No service configuration with the given ID found");
			}
		}
		catch(ServiceConfigurationException | ServerInitializationException e) {
			throw new CommandException("Error deleting service configuration: " + e.getMessage(), e);
		}
	}

	private Guid getConfigId(ServiceConfigurationManager scm)
			throws ServiceConfigurationException {
		// An empty name is rejected before any database lookup.
		if(StringUtil.isEmpty(m_configName)) {
			throw new CommandException("A configuration name must be specified");
		}
		ServiceConfiguration config = scm.getConfiguration(m_configName);
		// A null result means no configuration has that name, which becomes a user-facing error.
		if(config == null) {
			throw new CommandException("No service configuration with the given name found");
		}
		return config.getId();
	}
}
