/*
 * Reads or sets the two-factor authentication switch stored under
 * security.two-factor-auth-enabled. When -e/--enabled is given, run writes that value and prints
 * the new state. Otherwise it only prints the current value, reading a missing property as
 * disabled, and returns false.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;

@Command(
		name = "config-two-factor-auth",
		group = "Authentication",
		properties = { "m_configFile", "m_bootstrapConfigFile", "m_enabled" })
@CommandHelp(
		resourceBundle = "com.tortenex.server.config.tool.ConfigTwoFactorAuthCommand",
		sectionKeys = { "description" })
public class ConfigTwoFactorAuthCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private Boolean m_enabled;

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		boolean updated = false;
		// A null field means the argument was absent and selects the read-only branch; an explicit
		// false is still written.
		if (m_enabled != null) {
			try {
				configProps.setProperty(
						"security.two-factor-auth-enabled", m_enabled);
				updated = true;
				System.out.println("Two-factor authentication is "
						+ (m_enabled.booleanValue() ? "enabled" : "disabled"));
			} catch (ConfigurationException e) {
				// The verb follows the requested value, so a failed write of false reports "Error
				// disabling".
				final String msg = "Error "
						+ (m_enabled.booleanValue() ? "enabling" : "disabling")
						+ " two-factor authentication: " + e.getMessage();
				throw new CommandException(msg, e);
			}
		} else {
			final boolean enabled = configProps.getBoolean(
					"security.two-factor-auth-enabled", false);
			System.out.println("Two-factor authentication is "
					+ (enabled ? "enabled" : "disabled"));
		}
		return updated;
	}
}
