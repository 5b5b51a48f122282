/*
 * Writes the user-directory.provider configuration property from the --mode argument, after
 * warning that the command is deprecated. The mode string is parsed into a UserDirectoryMode. For
 * LDAP or Windows, the matching provider section must first load and contain at least one LDAP
 * configuration or domain. That check stops the provider from being switched to a mode with
 * nothing set up. Any other parsed mode is written without further checks, and run returns true
 * after a successful write.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.userdir.win.WindowsProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;

@Command(name = "set-userdir-mode", group = "userdir",
  properties = {"m_configFile", "m_bootstrapConfigFile", "m_mode"},
  hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetUserDirectoryModeCommand")
public class SetUserDirectoryModeCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = {"-m", "--mode"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.mode")
	private String m_mode;

	public SetUserDirectoryModeCommand() {
		super();
	}

	public SetUserDirectoryModeCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile) {
		super(configuration, bootstrapConfigFile);
	}

	// Lets a caller supply the mode directly instead of through the -m argument.
	public SetUserDirectoryModeCommand(WritableConfigurationProperties configuration, String bootstrapConfigFile, String mode) {
		super(configuration, bootstrapConfigFile);
		m_mode = mode;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		UserDirectoryMode mode;

		System.err.println("Warning: the set-userdir-mode command is deprecated. Use the config-userdir command instead.");

		// Validate the mode argument
		try {
			// An unknown mode string makes parse throw IllegalArgumentException, which is
			// rewrapped with the offending value in the message.
			mode = UserDirectoryMode.parse(m_mode);
		} catch (IllegalArgumentException ex) {
			throw new CommandException("Invalid User Directory mode argument: " + m_mode, ex);
		}

		// Only these two modes need provider data that already exists; other modes skip
		// validation.
		if (mode == UserDirectoryMode.LDAP) {
			validateLdapUserDirectoryConfiguration(configProps);

		} else if (mode == UserDirectoryMode.WINDOWS) {
			validateWindowsUserDirectoryConfiguration(configProps);
		}

		try {
			// The parsed enum value is stored, not the raw m_mode string.
			configProps.setProperty("user-directory.provider", mode);
		} catch (ConfigurationException ex) {
			throw new CommandException("Error configuring the User Directory mode: " + ex.getMessage(), ex);
		}

		System.out.println("Successfully updated the configuration for the User Directory mode");
		return true;
	}

	// Loads the user-directory.ldap section as an LdapProviderConfiguration. A conversion failure
	// or an empty LDAP config list aborts with a CommandException. That exception needs no throws
	// clause here, so it is unchecked and leaves run before anything is written.
	private void validateLdapUserDirectoryConfiguration(WritableConfigurationProperties configProps) {
		LdapProviderConfiguration config;

		try {
			config = configProps.getValue("user-directory.ldap", LdapProviderConfiguration.class);
		}
		catch (ConfigurationException exc) {
			throw new CommandException("Cannot set the User Directory mode to LDAP, because the current LDAP User Directory mode configuration is not valid", exc);
		}

		if (CollectionUtil.isEmpty(config.getLdapConfigs())) {
			throw new CommandException("Cannot set the User Directory mode to LDAP, because the current LDAP User Directory mode is not configured");
		}
	}

	// Same check as the LDAP variant, but it requires the user-directory.windows section to
	// convert and to list at least one domain.
	private void validateWindowsUserDirectoryConfiguration(WritableConfigurationProperties configProps) {
		WindowsProviderConfiguration config;

		try {
			config = configProps.getValue("user-directory.windows", WindowsProviderConfiguration.class);
		}
		catch (ConfigurationException exc) {
			throw new CommandException("Cannot set the User Directory mode to Windows, because the current Windows User Directory mode configuration is not valid", exc);
		}

		if (CollectionUtil.isEmpty(config.getDomains())) {
			throw new CommandException("Cannot set the User Directory mode to Windows, because the current Windows User Directory mode is not configured");
		}
	}
}
