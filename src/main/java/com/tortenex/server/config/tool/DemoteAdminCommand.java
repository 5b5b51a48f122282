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

/**
 * Provides command line support for removing Administrators.
 */
@Command(
	name = "demote-admin",
	group = "Administration",
	properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_username"}
)
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DemoteAdminCommand")
public class DemoteAdminCommand extends AbstractUserDirectoryCommand {

	private static Logger s_log = LogManager.getLogger(DemoteAdminCommand.class.getName());

	@CommandArgument(labels = {"-u", "--username"}, flag = true)
	@CommandArgumentHelp(sectionKey = "arg.username")
	private String m_username;
	

	/**
	 * Creates a new command without any arguments.
	 */
	public DemoteAdminCommand() {
		super();
	}

	
	/**
	 * Creates a new command that removes the given user from the Administrator group
	 * of the user directory identified by the given bootstrap configuration file.
	 * 
	 * @param bootstrapConfigFile The filepath of the bootstrap configuration file.
	 * @param toolPassword The password for authentication to the user directory.
	 * @param username The username of a user to be removed from Administrators.
	 */
	public DemoteAdminCommand(final String bootstrapConfigFile, final String toolPassword, final String username) {
		super(bootstrapConfigFile, toolPassword);
		m_username = username;
	}
	
	
	/**  
	 * @inheritDoc
	 */
	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		// Holds the name as typed, so errors raised before the lookup succeeds quote the user's
		// own input.
		String username = m_username;
		try { 
			s_log.debug("Removing user '" + m_username + "' from the Administrator group");
			UserPrincipalImpl user = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_username);
			if (user == null) {
				throw new CommandException("The user '" + username + "' does not exist");
			} else {
				// From here on, messages use the display-friendly form of the found user rather
				// than the raw input.
				username = PrincipalUtil.getDisplayFriendlyUsername(user);
				GroupPrincipalImpl adminGroup = PrincipalConstants.getAdministratorGroup();
				List<? extends TortenexPrincipalImpl> adminMembers = userDirectory.getMembers(adminGroup);
				// Not being an administrator is not an error: a notice is printed and the
				// directory is left unchanged.
				if (!adminMembers.contains(user)) {
					System.out.println("The '" + username + "' user does not have administrator privileges");
					return;
				}
				// Only this user is removed; other members of the Administrator group stay.
				userDirectory.removeMembers(adminGroup, Arrays.asList(new TortenexPrincipalImpl[] {user}));
				System.out.println("Successfully revoked administrator privileges from the '" + username + "' user");
				return;				
			}
		} catch (NoSuchPrincipalDirectoryException e) {
			// This handler comes ahead of the DirectoryException one, so a missing principal is
			// reported as a nonexistent user rather than a generic error.
			throw new CommandException("The user '" + username + "' does not exist", e);
		} catch (DirectoryException e) {
			throw new CommandException("Error removing user '" + username + "' from the Administrator group: " +
					e.getMessage(), e);
		}
	}
}
