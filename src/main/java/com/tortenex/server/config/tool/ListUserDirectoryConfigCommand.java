/*
 * Reads three user-directory settings from the configuration, prints each one to standard output,
 * and stores them in fields that the getters return after run has executed. An unset provider mode
 * falls back to the database mode, the domain name style falls back to DNS, and domain collapsing
 * falls back to false. run returns false on its only path.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.userdir.UserDirectoryMode;

import org.apache.logging.log4j.Logger;

@Command(name = "list-userdir-config", group = "userdir", properties = { "m_configFile", "m_bootstrapConfigFile" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListUserDirectoryConfigCommand")
public class ListUserDirectoryConfigCommand extends AbstractConfiguratorCommand {

	private static final Logger s_log = LogManager.getLogger(ListUserDirectoryConfigCommand.class.getName());

	private UserDirectoryMode m_mode;
	private DomainNameStyle m_domainNameStyle;
	private Boolean m_collapseDomains;

	public UserDirectoryMode getMode() {
		return m_mode;
	}

	public DomainNameStyle getDomainNameStyle() {
		return m_domainNameStyle;
	}

	// Call only after run, which stores the Boolean that this getter unboxes.
	public boolean isCollapsingDomains() {
		return m_collapseDomains;
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		// This lookup passes no default, so an absent key comes back as null and is replaced just
		// below. The two later lookups pass their defaults directly.
		m_mode = configProps.getValue("user-directory.provider", UserDirectoryMode.class);
		if (m_mode == null) {
			m_mode = UserDirectoryMode.DATABASE;
			s_log.debug("No mode is configured, will default to " + m_mode);
		}
		System.out.println("User Directory mode: " + m_mode);

		m_domainNameStyle = configProps.getValue("user-directory.domain-name-style", DomainNameStyle.class, DomainNameStyle.DNS);
		System.out.println("Domain name style: " + m_domainNameStyle);

		m_collapseDomains = configProps.getBoolean("user-directory.collapse-domains", false);
		System.out.println("Collapsing external domains: " + m_collapseDomains);

		return false;
	}
}
