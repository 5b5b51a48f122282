package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import org.apache.logging.log4j.Logger;

/**
 * Base class for library administration workers.
 */
public abstract class AbstractLibraryCommand extends AbstractUserDirectoryCommand {
  private static Logger s_log = LogManager.getLogger(AbstractLibraryCommand.class.getName());

  protected AbstractLibraryCommand() {

  }

  /**
   * Retrieves a user principal and verifies that the user has the right to perform administrative tasks in the
   * library.
   * 
   * @param userDirectory the user directory
   * @param user the username
   * @return the user principal
   * @throws CommandWorkerException If the user does not exist or does not have the library admin role.
   */
  protected final UserPrincipalImpl retrieveAndVerifyUser(UserDirectoryImpl userDirectory, String user)
      throws CommandWorkerException {
    try {
      // The lookup uses the tool's configuration as well as the directory. A null result means the
      // user is unknown.
      UserPrincipalImpl userPrincipal = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), user);
      if (userPrincipal == null) {
        throw new CommandException("The user " + user + " does not exist");
      }

      // Later messages use the display-friendly name, while the not-found message above echoes the
      // argument exactly as given.
      String username = PrincipalUtil.getDisplayFriendlyUsername(userPrincipal);

      // A single role-manager check covers Administrators and Library Administrators. It also
      // fails when administration is disabled on this server.
      if (!userDirectory.getRoleManager().isLibraryAdministrator(userPrincipal)) {
        throw new CommandWorkerException("The user " + username + " is not an Administrator or a Library Administrator "
            + "(or administration is disabled on this server).");
      }

      s_log.debug("The user " + username + " exists and is an Administrator or a Library Administrator");

      return userPrincipal;
    } catch (DirectoryException e) {
      // Directory lookup failures are rethrown as CommandWorkerException, keeping the original
      // message and cause.
      throw new CommandWorkerException("Unable to set the user: " + e.getMessage(), e);
    }
  }
}
