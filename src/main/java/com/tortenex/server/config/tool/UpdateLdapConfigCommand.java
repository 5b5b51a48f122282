/*
 * Updates one stored LDAP configuration, chosen by --id, in writable configuration properties. It
 * finds the entry in the "security.ldap.ldap-config" list and applies each supplied argument to it
 * in place; options left out keep their stored values. It then validates the merged result and
 * writes it back under an indexed key built from the entry's 1-based position. run returns true
 * and saves only when at least one argument changed something; otherwise it prints that there is
 * nothing to update and leaves the properties untouched.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.Option;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.ldap.LdapServerType;
import com.tortenex.server.ldap.ReferralMode;
import com.tortenex.server.ldap.RequestControl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;

/**
 * Command for updating existing LDAP configurations.
 * 
 */
@Command(name="update-ldap-config", group="ldap",
         properties= {
			 // config file
			 "m_configFile",
			 // bootstrap file
			 "m_bootstrapConfigFile",
			 // id
			 "m_id",
			 // type
			 "m_type",			 
			 // servers
			 "m_servers",
			 // clear context names
			 "m_clearContextNames",
			 // context names
			 "m_contextNames",
			 // username
			 "m_username",
			 // password
			 "m_password",
			 // synchronizationSchedule
			 "m_synchronizationSchedules",
			 // clear synchronization schedules
			 "m_clearSchedules",
			 // userSearchFilter
			 "m_userSearchFilter",
			 // userNameAttribute
			 "m_userNameAttribute",
			 // authenticationAttribute
			 "m_authenticationAttribute",
			 // securityAuthentication
			 "m_securityAuthentication",
			 // referral mode
			 "m_referralMode",
			 // request control
			 "m_requestControl",
			 // page size
			 "m_pageSize",
			 // import limit
			 "m_importLimit",
			 // user display name attribute
			 "m_userDisplayNameAttribute",
			 // group display name attribute
			 "m_groupDisplayNameAttribute",
			 // custom properties
			 "m_customProperties",
			 // enabled TLS protocols
			 "m_enabledTLSProtocols",
			 // enabled TLS cipher suites
			 "m_enabledTLSCipherSuites",
			 // connection timeout
			 "m_connectionTimeout",
			 // read timeout
			 "m_readTimeout"
		 })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.UpdateLdapConfigCommand",
		 sectionKeys = { "examples" })
public class UpdateLdapConfigCommand extends AbstractLdapConfiguratorCommand 
{
	private static Logger s_log = LogManager.getLogger(UpdateLdapConfigCommand.class.getName());
	
	// Compared with equals against each stored configuration's ID, so the match is case-sensitive.
	@CommandArgument(labels="--id", flag=true, required=true)
	@CommandArgumentHelp(sectionKey="arg.id")
	protected String m_id;

	// Giving a username without a password makes the command prompt for the password.
	@CommandArgument(labels={"-u", "--username"}, flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.username", autoDocument=false)
	protected String m_username;

	@CommandArgument(labels={"-p", "--password"}, flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.password")
	protected String m_password;

	@CommandArgument(labels={"-t", "--type"}, flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.type")
	protected String m_type;

	// Whitespace-separated server list that replaces the stored list rather than adding to it.
	@CommandArgument(labels={"-s", "--servers"}, flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.servers", autoDocument=false)
	protected String m_servers;

	// Applied before the context-names option, so using both replaces the stored names with the
	// new ones.
	@CommandArgument(labels="--clear-context-names", flag=true, hasExplicitValue=false, required=false, defaultValue="false")
	@CommandArgumentHelp(sectionKey="arg.clear-context-names")
	private boolean m_clearContextNames;

	// Pipe-separated names that are appended to the stored context names unless the clear flag is
	// also set.
	@CommandArgument(labels={"-n", "--context-names"}, flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.context-names", autoDocument=false)
	protected String m_contextNames;

	// Comma-separated schedules that are appended; use the clear-schedules flag to replace them.
	@CommandArgument(labels="--schedules", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.schedules", autoDocument=false)
	private String m_synchronizationSchedules;

	@CommandArgument(labels="--clear-schedules", flag=true, hasExplicitValue=false, required=false, defaultValue="false")
	@CommandArgumentHelp(sectionKey="arg.clear-schedules")
	private boolean m_clearSchedules;

	@CommandArgument(labels="--user-search-filter", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.user-search-filter", autoDocument=false)
	protected String m_userSearchFilter;

	@CommandArgument(labels="--user-name-attribute", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.user-name-attribute", autoDocument=false)
	protected String m_userNameAttribute;

	@CommandArgument(labels="--authentication-attribute", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.authentication-attribute", autoDocument=false)
	protected String m_authenticationAttribute;

	@CommandArgument(labels="--security-authentication", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.security-authentication", autoDocument=false)
	protected String m_securityAuthentication;

	@CommandArgument(labels="--referral-mode", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.referral-mode")
	protected String m_referralMode;

	@CommandArgument(labels="--request-control", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.request-control", autoDocument=false)
	protected String m_requestControl;

	// The Integer options use null to mean not given, so an explicit 0 is still applied.
	@CommandArgument(labels="--page-size", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.page-size")
	protected Integer m_pageSize;

	@CommandArgument(labels="--import-limit", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.import-limit")
	protected Integer m_importLimit;

	@CommandArgument(labels="--user-display-name-attribute", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.user-display-name-attribute")
	protected String m_userDisplayNameAttribute;

	@CommandArgument(labels="--group-display-name-attribute", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.group-display-name-attribute")
	protected String m_groupDisplayNameAttribute;

	@CommandArgument(labels="--connection-timeout", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.connection-timeout")
	protected Integer m_connectionTimeout;

	@CommandArgument(labels="--read-timeout", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.read-timeout")
	protected Integer m_readTimeout;

	// When any entry is given, all stored custom properties are replaced by these.
	@CommandArgument(labels="-C", flag=true, required=false)
	@CommandArgumentHelp(sectionKey="arg.custom-properties", autoDocument=false)
	protected HashMap<String, String> m_customProperties = new HashMap<String, String>();

	// An empty list means the option was not given and the stored protocols stay unchanged.
	@CommandArgument(labels="-R", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.enabled-tls-protocols", autoDocument = false)
	private List<String> m_enabledTLSProtocols = new ArrayList<>();

	@CommandArgument(labels = "-S", flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.enabled-tls-cipher-suites", autoDocument = false)
	private List<String> m_enabledTLSCipherSuites = new ArrayList<>();

	/**
	 * Creates a new update-ldap-config command object.
	 */
	public UpdateLdapConfigCommand()
	{
	}

	@Override
	protected boolean run(WritableConfigurationProperties configProps)
		throws CommandException 
	{
		if (StringUtil.isEmpty(m_id))
		{			
			throw new CommandException("The --id argument is mandatory");
		}

		LdapConfig ldapConfig = null;
		int index = -1;

		// The loop does not stop at a match, so if two entries share an ID the last one is
		// updated.
		List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
		for(int i = 0; i < ldapConfigs.size(); i++)
		{
			if(m_id.equals(ldapConfigs.get(i).getId()))
			{
				ldapConfig = ldapConfigs.get(i);
				// Stored as a 1-based position for the property key; a match at i = 2 gives
				// "security.ldap.ldap-config#3".
				index = i + 1;
			}
		}

		if (ldapConfig == null)
		{			
			throw new CommandException("The specified LDAP configuration could not be found");
		}

		// Changes the found object in place and may throw for a bad value or a failed validation
		// before anything is written back.
		boolean updated = updateLdapConfig(ldapConfig);

		if (updated)
		{
			try
			{
				// The serialized form is used only for this debug message, so a JAXBException is
				// ignored and does not stop the save.
				s_log.debug("Updating the LDAP configuration " + m_id + ":\n" + JAXBTool.serializeToString(ldapConfig));
			}
			catch(JAXBException je)
			{
				// fall-through
			}
			// Overwrites the entry at the position found above with the changed object.
			configProps.setProperty("security.ldap.ldap-config#" + index, ldapConfig);

			System.out.println("Successfully updated the LDAP configuration " + m_id);
			return true;
		}

		System.out.println("Nothing to update for LDAP configuration " + m_id);
		return false;

	}

	// Applies the options one by one, each guarded by its own presence check, and records whether
	// any of them changed the configuration. Parse failures for type, referral mode or request
	// control raise CommandException. Validation runs at the end whether or not anything changed.
	private boolean updateLdapConfig(LdapConfig ldapConfig)
		throws CommandException 
	{
		boolean updated = false;
		if (! StringUtil.isEmpty(m_type))
		{
			LdapServerType type;
			try 
			{
				// parse throws IllegalArgumentException for an unknown type; it is wrapped so the
				// user sees the argument value.
				type = LdapServerType.parse(m_type);
			}
			catch (IllegalArgumentException iae)
			{
				throw new CommandException("Invalid LDAP server type specified in the --type argument: " + m_type, iae);
			}
			ldapConfig.setType(type);
			updated = true;
		}
		if (! StringUtil.isEmpty(m_username))
		{
			ldapConfig.setUsername(m_username);
			if (StringUtil.isEmpty(m_password))
			{
				// The prompted password is stored in the field so the next block applies it like
				// one given on the command line.
				m_password = promptForPassword();
			}
			updated = true;
		}
		if (! StringUtil.isEmpty(m_password))
		{
			ldapConfig.setPassword(m_password);
			updated = true;
		}
		if (! StringUtil.isEmpty(m_servers))
		{
			// Splitting on a single whitespace character gives empty tokens for repeated spaces;
			// these are skipped below.
			ldapConfig.getServers().clear();
			for(String server : m_servers.split("\\s"))
			{
				if (! server.isEmpty())
				{
					ldapConfig.addServer(server);
				}
			}
			updated = true;
		}
		if (m_clearContextNames)
		{
			// Cleared before any new names are added, so both flags together leave only the new
			// names.
			ldapConfig.setContextNames(null);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_contextNames))
		{
			// Tokens are neither trimmed nor filtered, unlike the server list.
			for(String contextName : m_contextNames.split("\\|"))
			{
				ldapConfig.addContextName(contextName);
			}
			updated = true;
		}
		if (m_clearSchedules)
		{
			ldapConfig.setSynchronizationSchedules(null);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_synchronizationSchedules))
		{
			// The flag is set inside the loop, so a value made only of commas splits into no
			// tokens and counts as no change.
			for(String schedule : m_synchronizationSchedules.split(","))
			{
				ldapConfig.addSynchronizationSchedule(schedule);
				updated = true;
			}
		}

		if (! StringUtil.isEmpty(m_userSearchFilter))
		{
			ldapConfig.setUserSearchFilter(m_userSearchFilter);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_userNameAttribute))
		{
			ldapConfig.setUserNameAttribute(m_userNameAttribute);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_authenticationAttribute))
		{
			ldapConfig.setAuthenticationAttribute(m_authenticationAttribute);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_securityAuthentication))
		{
			ldapConfig.setSecurityAuthentication(m_securityAuthentication);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_referralMode))
		{
			// Returns null for an unknown value instead of throwing, hence the explicit check.
			ReferralMode referralMode = ReferralMode.parseReferralMode(m_referralMode);
			if (referralMode == null)
			{
				throw new CommandException("Invalid value for argument --referral-mode: " + m_referralMode);
			}
			ldapConfig.setReferralMode(referralMode);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_requestControl))
		{
			RequestControl requestControl = RequestControl.parseRequestControl(m_requestControl);
			if (requestControl == null)
			{
				throw new CommandException("Invalid value for argument --request-control: " + m_requestControl);
			}
			ldapConfig.setRequestControl(requestControl);
			updated = true;
		}

		if (m_pageSize != null)
		{
			ldapConfig.setPageSize(m_pageSize);
			updated = true;
		}

		if (m_importLimit != null)
		{
			ldapConfig.setImportLimit(m_importLimit);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_userDisplayNameAttribute))
		{
			ldapConfig.setUserDisplayNameAttribute(m_userDisplayNameAttribute);
			updated = true;
		}

		if (! StringUtil.isEmpty(m_groupDisplayNameAttribute))
		{
			ldapConfig.setGroupDisplayNameAttribute(m_groupDisplayNameAttribute);
			updated = true;
		}

		if (m_customProperties.size() > 0)
		{
			// Cleared first so the stored properties match exactly the entries given.
			ldapConfig.getCustomProperties().clear();
			for (Map.Entry<String, String> entry : m_customProperties.entrySet())
			{
				ldapConfig.addCustomProperty(entry.getKey(), entry.getValue());
			}
			updated = true;
		}
		
        if (m_enabledTLSProtocols.size() > 0)
        {
		    validateProtocols(m_enabledTLSProtocols);
            ldapConfig.setEnabledTLSProtocols(m_enabledTLSProtocols);
            updated = true;
        }

		if (m_enabledTLSCipherSuites.size() > 0)
		{
			validateCipherSuites(m_enabledTLSCipherSuites);
			ldapConfig.setEnabledTLSCipherSuites(m_enabledTLSCipherSuites);
			updated = true;
		}

		if (m_connectionTimeout != null)
		{
			ldapConfig.setConnectionTimeout(m_connectionTimeout);
			updated = true;
		}

		if (m_readTimeout != null)
		{
			ldapConfig.setReadTimeout(m_readTimeout);
			updated = true;
		}

		// Checks the merged configuration, so a custom socket factory already stored conflicts
		// with newly given TLS settings, and a stored TLS setting conflicts with a newly given
		// factory.
		validate(ldapConfig);
		return updated;
	}

	// Rejects any configuration that has TLS protocols or cipher suites and also a custom property
	// with the key "java.naming.ldap.factory.socket", then applies the context-name checks shared
	// with CreateLdapConfigCommand.
	private static void validate(LdapConfig ldapConfig) throws CommandException
	{
		if (!CollectionUtil.isEmpty(ldapConfig.getEnabledTLSProtocols()) ||
			!CollectionUtil.isEmpty(ldapConfig.getEnabledTLSCipherSuites()))
		{
			for (Option customProperty : ldapConfig.getCustomProperties())
			{
				if ("java.naming.ldap.factory.socket".equals(customProperty.getKey()))
				{
					throw new CommandException("Enabled TLS protocols or cipher suites cannot be configured together with a custom socket factory");
				}
			}
		}

		CreateLdapConfigCommand.validateConfiguredContextNames(ldapConfig);
	}

}
