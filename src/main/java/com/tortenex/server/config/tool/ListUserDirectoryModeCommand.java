/*
 * Prints a warning on standard error that points to list-userdir-config. It then reads the
 * provider mode from the configuration, substitutes the database mode when none is set, prints it,
 * and keeps it for getMode. Only the mode is reported, which is the first line list-userdir-config
 * also prints.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryMode;

import org.apache.logging.log4j.Logger;

@Command(name = "list-userdir-mode", group = "userdir", properties = { "m_configFile", "m_bootstrapConfigFile" }, hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListUserDirectoryModeCommand")
public class ListUserDirectoryModeCommand extends AbstractConfiguratorCommand {
	
	private static final Logger s_log = LogManager.getLogger(ListUserDirectoryModeCommand.class.getName());
	
	private UserDirectoryMode m_mode;
	
	
	public UserDirectoryMode getMode() {
		return m_mode;
	}
	
	
	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		System.err.println("Warning: the list-userdir-mode command is deprecated. Use the list-userdir-config command instead.");
		
		m_mode = configProps.getValue("user-directory.provider", UserDirectoryMode.class);
		// A missing key yields null. The debug message names the default before it is assigned.
		if (m_mode == null) {
			s_log.debug("No mode is configured, will default to " + UserDirectoryMode.DATABASE);
			m_mode = UserDirectoryMode.DATABASE;
		}
		System.out.println("User Directory mode: " + m_mode);
		return false;
	}
}
