/*
 * Configures the single Windows NT JAAS entry stored under "TortenexWindows". It starts from a
 * copy of the first stored entry's options, or from an empty map, then applies the -d domain list
 * and the -w wildcard flag. It also warns when the domain name style is DNS. Only when at least
 * one argument changed an option does it write back one REQUIRED WinLoginModule entry.
 */
package com.tortenex.server.config.tool;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.jaas.win.WinLoginModule;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;

/**
 * Writes a single WinLoginModule entry under "TortenexWindows", keeping the stored options that no
 * argument overrides.
 */
@Command(
		name = "config-basic-windows-auth",
		group = "Authentication",
		properties = {"m_configFile", "m_bootstrapConfigFile", "m_domains", "m_enableWildcardDomain"}
		)
@CommandHelp(
		resourceBundle = "com.tortenex.server.config.tool.ConfigBasicWindowsNTAuthCommand"
		)
public class ConfigBasicWindowsNTAuthCommand extends AbstractConfiguratorCommand {
	
	// Option key inside the stored entry's options map.
	private static final String WILDCARD_DOMAIN_CONFIG_OPTION = "wildcardDomain";

	@CommandArgument(
			labels = {"-d", "--domains"},
			flag = true,
			required =  false
			)
	@CommandArgumentHelp(
			sectionKey = "arg.domains"
			)
	private String m_domains;
	
	@CommandArgument(
			labels = {"-w", "--enable-wildcard-domain"},
			flag = true,
			required =  false
			)
	@CommandArgumentHelp(
			sectionKey = "arg.enable-wildcard-domain"
			)
	private Boolean m_enableWildcardDomain;
	
	public ConfigBasicWindowsNTAuthCommand() {
		
	}
	
	public ConfigBasicWindowsNTAuthCommand(
			WritableConfigurationProperties configuration,
			String bootstrapConfigFile,
			String domains, boolean enableWildcardDomain) {
		
		super(configuration, bootstrapConfigFile);
		m_domains = domains;
		// The boolean parameter is autoboxed, so it is never null and run always writes the
		// wildcard option for a command built this way.
		m_enableWildcardDomain = enableWildcardDomain;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
			throws CommandException {
		
		boolean updated = false;

		JAASConfiguration jaasConfiguration = null;
		try {
			jaasConfiguration = configProps.getValue("security.jaas", JAASConfiguration.class);
		} catch (ConfigurationException e) {
			throw new CommandException("The configuration file is corrupt. Could not read the JAAS configuration", e);
		}
		
		Map<String,String> options = null;
		AppConfigurationEntry[] appConfigEntries = jaasConfiguration.getAppConfigurationEntry("TortenexWindows");
		if (appConfigEntries == null || appConfigEntries.length == 0) {
			// Configuration not found, create a default configuration
			options = new HashMap<String, String>();
		} else {
			Map<String, String> map = (Map<String, String>) appConfigEntries[0].getOptions();
			// Copying into a new map means options not set here carry over, and the map returned
			// by getOptions is never edited in place.
			options = new HashMap<String, String>(map);
		}
		
		// Unset defaults to DNS, so the warning also appears when the style was never configured.
		DomainNameStyle domainNameStyle = configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);
		if (domainNameStyle == DomainNameStyle.DNS) {
			
			System.err.println("Warning: The domain name style must be set to the " +
					"NetBIOS format (can be set with config-userdir " +
					"command and the --domain-name-style=\"netbios\" flag).");
			
		}
		
		if (!StringUtil.isEmpty(m_domains)) {
			
			ArrayList<String> domains = new ArrayList<String>();
			for (String domain : m_domains.split(",")) {
				if (!StringUtil.isEmpty(domain)) {
					// A dot suggests a DNS name rather than NetBIOS; this only warns, and the
					// domain is still added.
					if (domain.contains(".")) {
						System.err.println("Warning: the domain name " + domain.trim() +
								" does not appear to be in the required NetBIOS domain name format.");
					}
					domains.add(domain.trim());
				}
			}
			
			if (domains.size() == 0) {
				throw new CommandException("No domain names are specified using the --domains flag.");
			}
			
			// Joins the trimmed names with ", ", so " CORP ,SALES" is stored as "CORP, SALES".
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (String domain : domains) {
				if (first) {
					first = false;
				} else {
					sb.append(", ");
				}
				sb.append(domain);
			}
			
			options.put("domains", sb.toString());
			updated = true;
		}
		
		if (m_enableWildcardDomain != null) {
			options.put(WILDCARD_DOMAIN_CONFIG_OPTION, "" + m_enableWildcardDomain);
			updated = true;
		}

		// Any further stored "TortenexWindows" entries are dropped, because the list written back
		// holds exactly one entry.
		if (updated) {
			ArrayList<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>();
			AppConfigurationEntry entry =
				new AppConfigurationEntry(WinLoginModule.class.getName(), AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options);
			entries.add(entry);
			
			jaasConfiguration.setAppConfigurationEntry("TortenexWindows", entries);
			try {
				configProps.setProperty("security.jaas", jaasConfiguration);
			} catch (ConfigurationException e) {
				throw new CommandException("Error updating the JAAS configuration: " + e.getMessage(), e);
			}
			System.out.println("Successfully updated the configuration for the Windows NT authentication source");
		}

		return updated;
	}
}
