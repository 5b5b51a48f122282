/*
 * Keeps the hidden show-restart-policy command runnable: it only prints a deprecation warning to
 * standard error and returns false without reading or changing the configuration properties.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;

/**
 * The command <code>show-restart-policy</code>.
 * 
 */
@Command(name = "show-restart-policy",
		group = "serverconf",
		properties = { "m_configFile", "m_bootstrapConfigFile" },
		hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ShowRestartPolicyCommand")
public class ShowRestartPolicyCommand extends AbstractConfiguratorCommand {

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		System.err.println("Warning: the 'show-restart-policy' command is deprecated. The support for the Restart Policy feature has been dropped.");
		return false;
	}
}
