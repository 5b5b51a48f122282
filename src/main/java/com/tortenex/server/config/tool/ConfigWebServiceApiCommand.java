/*
 * Shows or toggles the public Web Service API switch stored under public-api.web-services.enabled.
 * Without -e/--enabled, run logs the current value at debug level, prints it and returns false
 * because nothing changed. With the argument, it writes the value, reports the new state the same
 * two ways and returns true. A failed write becomes a CommandException that keeps the original
 * cause.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

import org.apache.logging.log4j.Logger;

@Command(
		name = "config-web-service-api",
		group = "various",
		properties = { "m_configFile", "m_bootstrapConfigFile", "m_enabled" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigWebServiceApiCommand")
public class ConfigWebServiceApiCommand extends AbstractConfiguratorCommand {

	private static final Logger s_log = LogManager.getLogger(ConfigWebServiceApiCommand.class
			.getName());

	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private Boolean m_enabled;

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		if (m_enabled == null) {
			// No default is passed here, unlike the two-factor command, so a missing property is
			// handled by the one-argument getBoolean.
			final boolean enabled = configProps.getBoolean("public-api.web-services.enabled");
			s_log.debug("The public Web Service API is "
					+ (enabled ? "enabled" : "disabled"));
			System.out.println("The public Web Service API is "
					+ (enabled ? "enabled" : "disabled"));
			return false;
		}

		// When this write throws, nothing is printed or logged and the exception propagates.
		try {
			configProps.setProperty("public-api.web-services.enabled",
					m_enabled);
		} catch (ConfigurationException e) {
			throw new CommandException("Error updating the public Web Service API configuration",
					e);
		}

		s_log.debug("The public Web Service API is " + (m_enabled.booleanValue() ? "enabled" : "disabled"));
		System.out.println("The public Web Service API is "
				+ (m_enabled.booleanValue() ? "enabled" : "disabled"));

		return true;
	}
}
