/*
 * Adds an existing user to the Administrator group of the user directory. The user is looked up by
 * name, the group's current members are checked so an existing member is only reported, and
 * otherwise the user is added; directory failures are turned into CommandException with a
 * user-facing message.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.NoSuchPrincipalDirectoryException;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

@Command(name = "promote-admin", group = "Administration", properties = { "m_bootstrapConfigFile", "m_toolPassword", "m_username" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.PromoteAdminCommand")
public class PromoteAdminCommand extends AbstractUserDirectoryCommand {

	private static Logger s_log = LogManager.getLogger(PromoteAdminCommand.class.getName());

	@CommandArgument(labels = { "-u", "--username" }, flag = true)
	@CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;

	public PromoteAdminCommand() {
	}

	// Sets the same values that the command-line properties would otherwise fill.
	public PromoteAdminCommand(String bootstrapConfigFile, String toolPassword, String username) {
		super(bootstrapConfigFile, toolPassword);
		m_username = username;
	}

	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		// Starts as the name typed by the user and is replaced by the display-friendly form once
		// the lookup succeeds, so each later message, including those in the catch blocks, uses
		// the best name known at that point.
		String username = m_username;
		try {
			s_log.debug("Making user '" + m_username + "' a member of the Administrator group");

			UserPrincipalImpl user = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_username);
			if (user == null) {
				throw new CommandException("The user '" + username + "' does not exist");
			}

			username = PrincipalUtil.getDisplayFriendlyUsername(user);

			GroupPrincipalImpl adminGroup = PrincipalConstants.getAdministratorGroup();

			List<? extends TortenexPrincipalImpl> adminMembers = userDirectory.getMembers(adminGroup);

			// Membership uses contains, that is equals on the principals, so an existing member is
			// reported and the method returns without writing.
			if (adminMembers.contains(user)) {
				System.out.println("The user '" + username + "' is already a member of the Administrator group");
				return;
			}

			userDirectory.addMembers(adminGroup, Arrays.asList(new TortenexPrincipalImpl[] { user }));
			System.out.println("Successfully assigned administrator privileges to the '" + username + "' user");
		} catch (NoSuchPrincipalDirectoryException e) {
			throw new CommandException("The user '" + username + "' does not exist", e);
		} catch (DirectoryException e) {
			throw new CommandException("Error making user '" + username + "' a member of the Administrator group: " + e.getMessage(), e);
		}
	}
}
