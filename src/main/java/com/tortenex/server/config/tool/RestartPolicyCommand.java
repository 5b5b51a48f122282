/*
 * Hidden command that still accepts its required policy argument but only prints a deprecation
 * warning to standard error and changes nothing.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.WritableConfigurationProperties;

/**
 * Implements the "set-restart-policy" command.
 */
@Command(name = "set-restart-policy",
         group = "serverconf",
         properties = { "m_configFile", "m_bootstrapConfigFile", "m_policy" },
         hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.RestartPolicyCommand")
public class RestartPolicyCommand extends AbstractConfiguratorCommand
{
	@CommandArgument(labels = { "-p", "--policy" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.policy")
	private String m_policy;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException
	{
		System.err.println("Warning: the 'set-restart-policy' command is deprecated. " +
				"The support for the Restart Policy feature has been dropped.");
		// Returns false, where the commands in this document that write a property return true
		// after writing; configProps is not touched.
		return false;
	}
}
