/*
 * Implements a hidden command-line operation that edits the list of fixed administrator user names
 * kept under user-directory.fixed-admins. run checks the operation text case-insensitively and
 * dispatches to add, truncate or list; add also validates the username first. Add and truncate
 * build a FixedAdmins object holding the complete new list and write it over the whole
 * fixed-admins property, while list only reads each user entry and prints it.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.logging.log4j.Logger;

@Command(name = "manage-fixed-admins", group = "Administration", properties = {
		"m_configFile", "m_bootstrapConfigFile", "m_username", "m_operation" }, hidden = true)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ManageFixedAdminsCommand")
public class ManageFixedAdminsCommand extends AbstractConfiguratorCommand {

	// Shared by the empty-operation check and the final fallthrough, so both failure paths report
	// the same text.
	private static final String THE_OPERATION_MUST_BE_ONE_OF = "The operation must be one of add, truncate, list";
	private static final String CONFIG_PATH = "user-directory.fixed-admins";
	// Reads go through each user element inside fixed-admins, matching the user element name that
	// FixedAdmins gives its list when written back under CONFIG_PATH.
	private static final String CONFIG_PATH_AND_USER = "user-directory.fixed-admins.user";

	private static Logger s_log = LogManager.getLogger(ManageFixedAdminsCommand.class.getName());

	@CommandArgument(labels = {"-u", "--username"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;

	@CommandArgument(labels = {"-o", "--operation"}, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.operation")
	private String m_operation;

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		if (StringUtil.isEmpty(m_operation)) {
			throw new CommandException(THE_OPERATION_MUST_BE_ONE_OF);
		}
		if ("add".equalsIgnoreCase(m_operation)) {
			if (StringUtil.isEmpty(m_username)) {
				throw new CommandException("The username may not be an empty string");
			}
			// Leading or trailing whitespace is rejected rather than trimmed: " alice" trims to
			// "alice", which differs, so the command fails.
			if (!m_username.trim().equals(m_username)) {
				throw new CommandException("The username may not start or end with whitespace characters");
			}
			return addFixedUser(configProps);
		}
		if ("truncate".equalsIgnoreCase(m_operation)) {
			return truncateFixedUsers(configProps);
		}
		if ("list".equalsIgnoreCase(m_operation)) {
			return listFixedUsers(configProps);
		}
		throw new CommandException(THE_OPERATION_MUST_BE_ONE_OF);
	}

	private boolean truncateFixedUsers(final WritableConfigurationProperties configProps) {
		FixedAdmins fac = new FixedAdmins();
		// Writing an object with an empty list replaces every stored user in one step.
		fac.setUsers(new ArrayList<String>());
		configProps.setProperty(CONFIG_PATH, fac);
		s_log.debug("Truncating the list of fixed admins");

		return true;
	}

	private boolean listFixedUsers(final WritableConfigurationProperties configProps) {
		List<String> fixed = configProps.getValues(CONFIG_PATH_AND_USER, String.class);
		for (String userName : fixed) {
			System.out.println(userName);
		}
		// Nothing is changed here, and unlike add and truncate this path returns false.
		return false;
	}

	private boolean addFixedUser(final WritableConfigurationProperties configProps) {
		List<String> results = configProps.getValues(CONFIG_PATH_AND_USER, String.class);

		// Copied into a new ArrayList so adding never touches the list returned by getValues; no
		// check against names already stored is made, so each add appends one entry, e.g. [alice]
		// plus alice gives [alice, alice].
		ArrayList<String> fixedUsers = new ArrayList<>(results);
		fixedUsers.add(m_username);
		s_log.debug("Fixed users, size: " + fixedUsers.size() + ", content: " + fixedUsers);

		FixedAdmins fa = new FixedAdmins();
		fa.setUsers(fixedUsers);

		configProps.setProperty(CONFIG_PATH, fa);
		return true;
	}

	@XmlRootElement
	@XmlAccessorType(XmlAccessType.FIELD)
	private static class FixedAdmins {
		@XmlElement(name = "user")
		private List<String> m_userList;

		public void setUsers(List<String> users) {
			m_userList = users;
		}

		@SuppressWarnings("unused")
		public List<String> getUsers() {
			return m_userList;
		}

		FixedAdmins() {
		}
	}
}
