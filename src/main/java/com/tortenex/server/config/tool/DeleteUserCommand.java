/*
 * Removes a single user, found by user name, from the user directory. It first checks that the
 * directory supports writing users, then looks the user up through PrincipalUtil. A missing user
 * or a principal marked as fixed is refused with a CommandException, and otherwise the principal
 * is removed. DirectoryExceptions from the lookup or the removal are rethrown as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.ServiceProviderType;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryOperation;
import com.tortenex.server.userdir.UserPrincipalImpl;

import org.apache.logging.log4j.Logger;

/** Command line tool to delete a user. */
@Command(
        name = "delete-user",
        group = "Administration",
        properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_username"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.DeleteUserCommand")
public class DeleteUserCommand extends AbstractUserDirectoryCommand {

    private static Logger s_log = LogManager.getLogger(DeleteUserCommand.class.getName());

    // Required. The value is passed unchanged to PrincipalUtil.getUserPrincipal for the lookup.
    @CommandArgument(
            labels = {"-u", "--username"},
            flag = true,
            required = true)
    @CommandArgumentHelp(sectionKey = "arg.username")
    private String m_username;

    public DeleteUserCommand() {}

    /**
     * Sets up a delete user command.
     *
     * @param bootstrapConfigFile the path to the bootstrap configuration file.
     * @param toolPassword the tool password to authenticate the tool with
     * @param username The user name of the user principal to delete
     */
    public DeleteUserCommand(String bootstrapConfigFile, String toolPassword, String username) {
        // The bootstrap file and tool password go to the superclass. Only the user name is kept
        // here.
        super(bootstrapConfigFile, toolPassword);
        m_username = username;
    }

    @Override
    protected void run(UserDirectoryImpl userDirectory) throws CommandException {
        // The support check comes first, so an unsupported directory fails before any lookup is
        // done.
        if (!userDirectory.isOperationSupported(
                UserDirectoryOperation.WRITE_USERS, ServiceProviderType.ALL)) {
            throw new CommandException("The user directory does not support deleting users");
        }
        try {
            UserPrincipalImpl user =
                    PrincipalUtil.getUserPrincipal(
                            userDirectory, getConfiguration(), m_username);

            // A null result from the lookup means no user matched the name, and this is reported
            // as an error rather than being ignored.
            if (user == null) {
                throw new CommandException("No user with user name '" + m_username + "' found");
            }
            // Fixed principals are refused before removePrincipal is reached, so they are never
            // passed to the directory for deletion.
            if (user.isFixed()) {
                throw new CommandException(
                        "The user principal '" + m_username + "' may not be deleted");
            }
            userDirectory.removePrincipal(user);

            s_log.debug("Successfully deleted user principal " + user);
            System.out.println("Successfully deleted the user '" + m_username + "'");
        } catch (DirectoryException e) {
            // Keeps the DirectoryException as the cause, and its message is included in the new
            // one.
            throw new CommandException("Error deleting user: " + e.getMessage(), e);
        }
    }
}
