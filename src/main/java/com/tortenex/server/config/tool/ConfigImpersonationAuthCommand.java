/*
 * Writes the impersonation settings, which are flagged as deprecated, from command-line arguments
 * into the "security.impersonation" property. run first prints deprecation warnings. It then turns
 * the comma-separated host argument into a set and checks that every -R pattern compiles, aborting
 * on the first bad one before anything is stored. Next it warns when impersonation is enabled with
 * no host or IP restriction. Finally it builds an ImpersonationConfiguration holding an
 * AllowedHostsConfiguration and stores it. The configuration object is built new on each run
 * rather than read back, so every field comes from this run's arguments or their defaults.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.config.AllowedHostsConfiguration;
import com.tortenex.server.security.config.ImpersonationConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Configures Impersonation
 * 
 * 
 */
@Command(name = "config-impersonation-auth", group = "Authentication", properties = {
	"m_configFile", "m_bootstrapConfigFile", "m_enabled",
	"m_requireTLS", "m_usePostAuthFilter", "m_allowedUsers", "m_allowedHosts", "m_allowedIpRegexps" }, hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigImpersonationAuthCommand")
public class ConfigImpersonationAuthCommand extends AbstractConfiguratorCommand {

	@CommandArgument(labels = { "-e", "--enabled" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	@CommandArgument(labels = { "-s", "--require-tls" }, labelAliases = { "--require-ssl"}, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.require-tls")
	private boolean m_requireTLS;

	@CommandArgument(labels = { "-p", "--use-post-auth-filter" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.use-paf")
	private boolean m_usePostAuthFilter;

	@CommandArgument(labels = { "-u", "--allowed-users" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.users")
	private String m_allowedUsers;

	@CommandArgument(labels = { "-h", "--allowed-hosts" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.hosts")
	private String m_allowedHosts;

	// Each -R value is a regular expression matched against client IPs; the set drops duplicate
	// patterns and is stored as given after validation.
	@CommandArgument(labels = { "-R" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ip-regexps")
	private HashSet<String> m_allowedIpRegexps = new HashSet<String>();

	public ConfigImpersonationAuthCommand() {
		super();
	}

	@Override
	protected boolean run(final WritableConfigurationProperties configProps) throws CommandException {
		System.err.println("Warning: the Impersonation feature is deprecated and will be removed.");

		// The users argument is only used to trigger this warning; its value is never written
		// anywhere.
		if (m_allowedUsers != null) {
			System.err.println("Warning: the --allowed-users argument is deprecated and will be ignored" +
					"\nPlease add the users to the Impersonator group instead.");
		}

		HashSet<String> allowedHosts = new HashSet<String>();
		if (!StringUtil.isEmpty(m_allowedHosts)) {
			// Pieces are trimmed before being added, and the set removes duplicates: "a, b,a"
			// yields {"a", "b"}, while an empty piece from ",," is skipped.
			for (String allowedHost : m_allowedHosts.split(",")) {
				if (!StringUtil.isEmpty(allowedHost)) {
					System.out.println("Adding host " + allowedHost + " to the list of allowed hosts");
					allowedHosts.add(allowedHost.trim());
				}
			}
		}

		for (final String allowedIpRegexp : m_allowedIpRegexps) {
			try {
				// The compiled Pattern is discarded; compiling only proves the expression is
				// valid, so a bad pattern like "[0-9" fails here instead of when the server later
				// uses it.
				Pattern.compile(allowedIpRegexp);
			} catch (final PatternSyntaxException e) {
				throw new CommandException("The regular expression '" + allowedIpRegexp + "' is invalid: "
						+ e.getMessage(), e);
			}
		}

		// Warns only in the fully open case: enabled, with an empty host set and no -R patterns;
		// adding either restriction suppresses it.
		if (m_enabled && CollectionUtil.isEmpty(allowedHosts) && CollectionUtil.isEmpty(m_allowedIpRegexps)) {
			System.err.println("Security Warning: Impersonation will be enabled and the service will be open to users from any host. "
					+ "Consider locking down the service by specifying the --allowed-hosts argument and/or one or more -R arguments.");
		}

		ImpersonationConfiguration impersonationConfig = new ImpersonationConfiguration();
		impersonationConfig.setEnabled(m_enabled);
		impersonationConfig.setRequireTLS(m_requireTLS);
		impersonationConfig.setUsePostAuthenticationFilter(m_usePostAuthFilter);

		AllowedHostsConfiguration allowedHostsConfig = new AllowedHostsConfiguration();
		allowedHostsConfig.setAllowedHosts(allowedHosts);
		allowedHostsConfig.setAllowedIpRegexps(m_allowedIpRegexps);
		impersonationConfig.setAllowedHostsConfig(allowedHostsConfig);

		try {
			// Configuration errors are wrapped so the tool reports a CommandException with the
			// cause attached.
			configProps.setProperty("security.impersonation", impersonationConfig);
		} catch (final ConfigurationException e) {
			throw new CommandException("Error updating the Impersonation authentication method configuration", e);
		}

		System.out.println("Successfully updated the configuration for the Impersonation authentication method"
				+ "\nPlease remember to add the user(s) that should be able to impersonate to the Impersonator group.");

		return true;
	}
}
