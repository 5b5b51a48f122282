/*
 * Sets a user's password in the user directory passed to run. A password missing from the command
 * line is prompted for. An empty password, or one with leading or trailing whitespace, is rejected
 * before the directory is touched. The user is then resolved through PrincipalUtil, and the
 * password is set through the directory. Directory failures become CommandExceptions, and success
 * is reported with the display-friendly username.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UnsupportedOperationDirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import org.apache.logging.log4j.Logger;

@Command(
  name = "set-user-password",
  group = "Administration",
  properties =
  {"m_bootstrapConfigFile", "m_toolPassword", "m_username", "m_password"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetUserPasswordCommand")
public class SetUserPasswordCommand extends AbstractUserDirectoryCommand {

  private static final Logger s_log = LogManager.getLogger(SetUserPasswordCommand.class.getName());

  @CommandArgument(labels =
  {"-u", "--username"}, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.username")
  private String m_username;

  @CommandArgument(labels =
  {"-p", "--password"}, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.password")
  private String m_password;

  @Override
  protected void run(UserDirectoryImpl userDirectory) throws CommandException {
    if (StringUtil.isEmpty(m_password)) {
      // The prompt runs only when no password was given, so a scripted --password value skips it.
      m_password = PromptUtil.promptForPassword("New password: ", true, "--password");
    }
    // Repeated after the prompt because the interactive answer may also be empty.
    if (StringUtil.isEmpty(m_password)) {
      throw new CommandException("The password may not be an empty string");
    }
    // For example " secret" trims to "secret", which differs from the input, so it is rejected.
    if (!m_password.trim().equals(m_password)) {
      throw new CommandException("The password may not start or end with whitespace characters");
    }

    // Holds the name as typed until the user is found, and is then replaced by the
    // display-friendly form for the success message.
    String username = m_username;
    try {
      s_log.debug("Setting the password for user '" + username + "'");

      UserPrincipalImpl user = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_username);
      // A null lookup result means no matching user, which is reported by the input name.
      if (user == null) {
        throw new CommandException("The user '" + username + "' does not exist");
      }

      username = PrincipalUtil.getDisplayFriendlyUsername(user);

      userDirectory.setPassword(user, m_password);

      s_log.debug("Password set for user: " + user.getCompositeName());
    } catch (UnsupportedOperationDirectoryException ex) {
      throw new CommandException("The password cannot be set for this user", ex);
    } catch (DirectoryException ex) {
      throw new CommandException("Error setting the password: " + ex.getMessage(), ex);
    }

    System.out.println("Successfully set the password for user '" + username + "'");
  }
}
