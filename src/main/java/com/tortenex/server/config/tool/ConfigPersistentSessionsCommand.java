/*
 * Writes the three Persistent Sessions settings (enabled, expiration time in seconds, sliding
 * expiration) into the writable configuration. All three are written on every run, from the
 * arguments or from their annotation defaults.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

import org.apache.logging.log4j.Logger;

/**
 * Updates the Persistent Sessions authentication method configuration.
 */
@Command(name = "config-persistent-sessions", group = "Authentication",
	properties = { "m_configFile", "m_bootstrapConfigFile", "m_enabled", "m_expirationTime", "m_slidingExpiration" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigPersistentSessionsCommand", sectionKeys = { "notes" })
public class ConfigPersistentSessionsCommand extends AbstractConfiguratorCommand
{
	private static final Logger s_log = LogManager.getLogger(ConfigPersistentSessionsCommand.class.getName());

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		try
		{
			// All three keys are written even when an argument was not passed, so omitted flags
			// reset their keys to the defaults.
			configProps.setProperty("security.persistent-sessions.enabled", m_enabled);
			configProps.setProperty("security.persistent-sessions.expiration-time-seconds", m_expirationTime);
			configProps.setProperty("security.persistent-sessions.sliding-expiration", m_slidingExpiration);
			s_log.debug("Persistent Sessions " + (m_enabled ? "enabled" : "disabled") + "(expiration time: " + m_expirationTime + " s, sliding expiration: " + m_slidingExpiration + ")");
			System.out.println("Successfully updated the Persistent Sessions configuration.");
			return true;
		}
		catch (ConfigurationException e)
		{
			// A ConfigurationException from any of the three writes ends the command, and the
			// cause is kept.
			throw new CommandException("Error updating the Persistent Sessions configuration", e);
		}
	}

	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	// The default is 30 × 24 × 3600 = 2592000 seconds, which is thirty days.
	@CommandArgument(labels = { "-t", "--expiration-time" }, flag = true, required = false, defaultValue = "" + (30 * 24 * 3600))
	@CommandArgumentHelp(sectionKey = "arg.expiration-time")
	private int m_expirationTime;

	@CommandArgument(labels = { "-s", "--sliding-expiration" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.sliding-expiration")
	private boolean m_slidingExpiration;
}
