/*
 * Writes the client login dialog settings under client.login-dialog. run first validates the
 * offline-days value and parses the show-login-dialog mode. It then loads the stored
 * ClientLoginBehavior, or creates one, sets all six settings from the arguments and saves it.
 * Every setting is overwritten on each run, so an omitted argument stores its declared default
 * rather than keeping the earlier value.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.manifest.ClientLoginBehavior;
import com.tortenex.server.manifest.ShowLoginDialog;

import java.util.Arrays;

import org.apache.logging.log4j.Logger;

/**
 * Configures the client's login dialog behavior.
 */
@Command(name = "config-login-dialog",
	group = "client",
	properties = { "m_configFile", "m_bootstrapConfigFile",
		"m_showLoginDialog", "m_allowWorkOffline", "m_offlineDaysPermitted",
		"m_allowRememberMe", "m_allowUserProvidedCredentials", "m_rss" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigLoginDialogCommand")
public class ConfigLoginDialogCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(ConfigLoginDialogCommand.class.getName());

	@CommandArgument(labels = { "-s", "--show-login-dialog" }, flag = true, required = false, defaultValue = "standard")
	@CommandArgumentHelp(sectionKey = "arg.show-login-dialog")
	private String m_showLoginDialog;

	@CommandArgument(labels = { "-o", "--allow-work-offline" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.allow-work-offline")
	private boolean m_allowWorkOffline;

	// -1 is both the default and the lowest value run accepts.
	@CommandArgument(labels = { "-d", "--offline-days-permitted" }, flag = true, required = false, defaultValue = "-1")
	@CommandArgumentHelp(sectionKey = "arg.offline-days-permitted")
	private int m_offlineDaysPermitted;

	@CommandArgument(labels = { "-r", "--allow-remember-me" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.allow-remember-me")
	private boolean m_allowRememberMe;

	@CommandArgument(labels = { "-u", "--allow-user-provided-credentials" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.allow-user-provided-credentials")
	private boolean m_allowUserProvidedCredentials;

	@CommandArgument(labels = { "-R", "--rss" }, flag = true, required = false, defaultValue = "")
	@CommandArgumentHelp(sectionKey = "arg.rss")
	private String m_rss;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		// Checked before the mode is parsed, so a bad day count is reported first. For example, -2
		// is rejected while -1 and 0 pass.
		if (m_offlineDaysPermitted < -1) {
			throw new CommandException("The offline-days-permitted argument cannot be less than -1");
		}

		ShowLoginDialog showLoginDialog = null;
		try {
			// An unknown value makes parse throw IllegalArgumentException. That becomes a
			// CommandException listing the accepted ShowLoginDialog values, and the cause is
			// logged only at debug level.
			showLoginDialog = ShowLoginDialog.parse(m_showLoginDialog);
		}
		catch (IllegalArgumentException iae) {
			s_log.debug("Illegal show-login-dialog value: " + m_showLoginDialog, iae);
			throw new CommandException("The show-login-dialog argument must have one of the values " + Arrays.toString(ShowLoginDialog.values()));
		}

		s_log.debug("Setting a new client login dialog configuration");
		ClientLoginBehavior loginDialog = configProps.getValue("client.login-dialog", ClientLoginBehavior.class);
		// When nothing is stored yet, a new object is created and then filled completely below.
		if (loginDialog == null) {
			loginDialog = new ClientLoginBehavior();
		}

		loginDialog.setShowLoginDialog(showLoginDialog);
		loginDialog.setAllowWorkOffline(m_allowWorkOffline);
		loginDialog.setAllowRememberMe(m_allowRememberMe);
		loginDialog.setAllowUserProvidedCredentials(m_allowUserProvidedCredentials);
		loginDialog.setOfflineDaysPermitted(m_offlineDaysPermitted);
		loginDialog.setRssFeedUrl(m_rss);
		// The object is saved and run returns true on every successful pass, since the values are
		// always rewritten.
		configProps.setProperty("client.login-dialog", loginDialog);

		System.out.println("Successfully updated the client login dialog configuration");
		return true;
	}
}
