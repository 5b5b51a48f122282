/*
 * Updates the group synchronization settings of one LDAP configuration, chosen by --id, in the
 * writable configuration properties. run finds that entry in the security.ldap.ldap-config list
 * and passes it to updateLdapConfig, which applies the parsed arguments in place. run writes the
 * entry back only when something changed, and reports the outcome on standard output. Within
 * updateLdapConfig each clear step runs before the matching additions, so a clear flag given
 * together with new values leaves the new values in place.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.ldap.LdapConfig;
import com.tortenex.server.util.StringUtil;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;

@Command(
	name = "config-ldap-group-sync",
	group = "ldap",
	properties = { "m_configFile", "m_bootstrapConfigFile", "m_id",
		"m_groupSynchronizationEnabled", "m_synchronizationSchedules", "m_clearSchedules",
		"m_groupNames", "m_clearGroupNames", "m_clearAll", "m_filterUsersByGroups", "m_groupSearchFilter",
		"m_groupNameAttribute", "m_supportsMemberOf", "m_memberAttribute", "m_ignoreMemberGroups" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigLdapGroupSyncCommand")
public class ConfigLdapGroupSyncCommand extends AbstractConfiguratorCommand {

	private static Logger s_log = LogManager.getLogger(ConfigLdapGroupSyncCommand.class.getName());

	@CommandArgument(labels = { "--id" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.id")
	protected String m_id;

	@CommandArgument(labels = { "--group-name-attribute" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.group-name-attribute", autoDocument = false)
	protected String m_groupNameAttribute;

	@CommandArgument(labels = { "--group-search-filter" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.group-search-filter", autoDocument = false)
	protected String m_groupSearchFilter;

	@CommandArgument(labels = { "--member-attribute" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.member-attribute", autoDocument = false)
	private String m_memberAttribute;

	@CommandArgument(labels = { "--group-sync-enabled" }, flag = true, required = false, defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.group-sync-enabled")
	private Boolean m_groupSynchronizationEnabled;

	@CommandArgument(labels = { "--schedules" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.schedules", autoDocument = false)
	private String m_synchronizationSchedules;

	@CommandArgument(labels = { "--group-names" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.group-names")
	private String m_groupNames;

	@CommandArgument(labels = { "--filter-users-by-groups" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.filter-users-by-groups")
	private Boolean m_filterUsersByGroups;

	@CommandArgument(labels = { "--ignore-member-groups" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.ignore-member-groups", autoDocument = false)
	private Boolean m_ignoreMemberGroups;

	@CommandArgument(labels = { "--supports-member-of" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.supports-member-of", autoDocument = false)
	private Boolean m_supportsMemberOf;

	@CommandArgument(labels = { "--clear-all" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-all")
	private boolean m_clearAll;

	@CommandArgument(labels = { "--clear-schedules" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-schedules")
	private boolean m_clearSchedules;

	@CommandArgument(labels = { "--clear-group-names" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.clear-group-names")
	private boolean m_clearGroupNames;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {

		if (StringUtil.isEmpty(m_id)) {
			throw new CommandException("The --id argument is mandatory");
		}

		LdapConfig ldapConfig = null;
		int index = -1;
		// The loop does not stop at the first match, so when several entries share the id the last
		// one is edited. index is the one-based position i + 1; for the third entry, i is 2 and
		// index is 3.
		List<LdapConfig> ldapConfigs = configProps.getValues("security.ldap.ldap-config", LdapConfig.class);
		for (int i = 0; i < ldapConfigs.size(); i++) {
			if (m_id.equals(ldapConfigs.get(i).getId())) {
				ldapConfig = ldapConfigs.get(i);
				index = i + 1;
			}
		}

		if (ldapConfig == null) {
			throw new CommandException("The specified LDAP configuration could not be found");
		}

		// Returns false without writing anything when no argument caused a change.
		boolean updated = updateLdapConfig(ldapConfig);
		if (updated) {
			try {
				// The serialized form is used only for the debug log, and a JAXBException at this
				// step does not stop the save below.
				String loggableConfig = JAXBTool.serializeToString(ldapConfig);
				s_log.debug("Configured group synchronization for the LDAP configuration " + m_id + ":\n" + loggableConfig);
			}
			catch (JAXBException jaxbe) {
			}
			// Writes the edited object under the one-based indexed key computed above, so it
			// targets the same position the entry was read from.
			configProps.setProperty("security.ldap.ldap-config#" + index, ldapConfig);
			System.out.println("Successfully configured group synchronization for the LDAP configuration " + m_id);
			return true;
		}
		else {
			System.out.println("Nothing to update for LDAP configuration " + m_id);
			return false;
		}
	}

	// Applies each supplied argument to ldapConfig in place and returns whether any step ran. A
	// null Boolean or an empty string means the argument was not given and is skipped. The three
	// clear flags act only when true.
	private boolean updateLdapConfig(LdapConfig ldapConfig) throws CommandException {

		boolean updated = false;

		// Runs before every other step, so values set by later arguments in the same run are not
		// reset. Schedules and filter-users-by-groups are not touched here.
		if (m_clearAll) {
			System.err
					.println("Warning: the LDAP synchronization schedules will NOT be cleared."
							+ " Please use the 'create-ldap-config' and 'update-ldap-config' commands to configure synchronization schedules.");
			ldapConfig.setGroupNameAttribute(null);
			ldapConfig.setGroupSearchFilter(null);
			ldapConfig.setMemberAttribute(null);
			ldapConfig.setGroupSynchronizationEnabled(null);
			ldapConfig.setGroupsToSynchronize(null);
			ldapConfig.setIgnoreMemberGroups(null);
			ldapConfig.setSupportsMemberOf(null);
			updated = true;
		}

		if (!StringUtil.isEmpty(m_groupNameAttribute)) {
			ldapConfig.setGroupNameAttribute(m_groupNameAttribute);
			updated = true;
		}

		if (!StringUtil.isEmpty(m_groupSearchFilter)) {
			ldapConfig.setGroupSearchFilter(m_groupSearchFilter);
			updated = true;
		}

		if (!StringUtil.isEmpty(m_memberAttribute)) {
			ldapConfig.setMemberAttribute(m_memberAttribute);
			updated = true;
		}

		// The argument declares a default of true, and whenever this field is non-null it is
		// written and counts as a change.
		if (m_groupSynchronizationEnabled != null) {
			ldapConfig.setGroupSynchronizationEnabled(m_groupSynchronizationEnabled);
			updated = true;
		}

		// Runs before the --schedules additions below, so the two arguments given together reset
		// the schedules first and then add the new ones.
		if (m_clearSchedules) {
			System.err
					.println("Warning: the --clear-schedules argument is deprecated. Please use the 'create-ldap-config' and 'update-ldap-config' commands to configure synchronization schedules instead.");
			ldapConfig.setSynchronizationSchedules(null);
			updated = true;
		}

		if (!StringUtil.isEmpty(m_synchronizationSchedules)) {
			System.err
					.println("Warning: the --schedules argument is deprecated. Please use the 'create-ldap-config' and 'update-ldap-config' commands to configure synchronization schedules instead.");
			// For example, "a,b" calls addSynchronizationSchedule twice. A non-empty string always
			// yields at least one element, so this branch always sets updated.
			for (String schedule : m_synchronizationSchedules.split(",")) {
				ldapConfig.addSynchronizationSchedule(schedule);
				updated = true;
			}
		}

		// Runs before the group additions, for the same reason as the schedule clearing above.
		if (m_clearGroupNames) {
			ldapConfig.setGroupsToSynchronize(null);
			updated = true;
		}

		if (!StringUtil.isEmpty(m_groupNames)) {
			// Group names are split on the pipe character, not on commas, so "g1|g2" adds two
			// groups.
			for (String group : m_groupNames.split("\\|")) {
				ldapConfig.addGroupToSynchronize(group);
				updated = true;
			}
		}

		if (m_filterUsersByGroups != null) {
			// Checks the argument of this run, not the stored setting. The warning appears only
			// when this run passes false for --group-sync-enabled together with true here, and the
			// value is stored either way.
			if (Boolean.TRUE.equals(m_filterUsersByGroups) && Boolean.FALSE.equals(m_groupSynchronizationEnabled)) {
				System.err.println("Warning: The LDAP configuration '" + m_id
								+ "' has the filter users by groups feature enabled, "
									+ "but it cannot work without enabling group synchronization as well.");
			}
			ldapConfig.setFilterUsersByGroups(m_filterUsersByGroups);
			updated = true;
		}

		if (m_ignoreMemberGroups != null) {
			ldapConfig.setIgnoreMemberGroups(m_ignoreMemberGroups);
			updated = true;
		}

		if (m_supportsMemberOf != null) {
			ldapConfig.setSupportsMemberOf(m_supportsMemberOf);
			updated = true;
		}

		return updated;
	}
}
