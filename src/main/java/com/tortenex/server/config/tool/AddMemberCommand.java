/*
 * Adds a user or a group as a member of a named group in the user directory. The base class
 * supplies an initialized directory; run checks that exactly one member argument was given, then
 * resolves the member and the target group. Names may include a domain; without one, users fall
 * back to the directory's default domain and groups to a fixed domain. The command refuses to add
 * a group to itself. If the member is already present it prints a message and returns without
 * changing anything. Otherwise it adds the member and prints a success line. Directory errors are
 * rewrapped as CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Adds a member to a group.
 */
@Command(name = "add-member", group = "Administration",
    properties = {
        "m_bootstrapConfigFile",
        "m_toolPassword",
        "m_groupName",
        "m_memberUserName",
        "m_memberGroupName"
    })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.AddMemberCommand")
public class AddMemberCommand extends AbstractUserDirectoryCommand {
  private static Logger s_log = LogManager.getLogger(AddMemberCommand.class.getName());

  // The target group, which must always be given; it is resolved through getGroup, so it may carry
  // a domain.
  @CommandArgument(labels = { "-g", "--groupname" }, flag = true, required = true)
  @CommandArgumentHelp(sectionKey = "arg.groupname")
  private String m_groupName;

  // Either this or m_memberGroupName must be set, but not both; run enforces this because the
  // argument parser marks both as optional.
  @CommandArgument(labels = { "-u", "--member-username" }, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.member-username", autoDocument = false)
  private String m_memberUserName;

  @CommandArgument(labels = { "-m", "--member-groupname" }, flag = true, required = false)
  @CommandArgumentHelp(sectionKey = "arg.member-groupname", autoDocument = false)
  private String m_memberGroupName;

  @Override
  protected void run(UserDirectoryImpl userDirectory) throws CommandException {
    // Example: passing only -g admins fails here, while passing -u alice -m staff fails at the
    // next check.
    if (StringUtil.isEmpty(m_memberUserName) && StringUtil.isEmpty(m_memberGroupName)) {
      throw new CommandException("A member group or user must be specified");
    }
    if (!StringUtil.isEmpty(m_memberUserName) && !StringUtil.isEmpty(m_memberGroupName)) {
      throw new CommandException("The --member-username and --member-groupname arguments are mutually exclusive");
    }
    try {
      TortenexPrincipalImpl member = null;
      if (!StringUtil.isEmpty(m_memberUserName)) {
        member = getUser(userDirectory, m_memberUserName);
      } else {
        member = getGroup(userDirectory, m_memberGroupName);
      }
      // The formatted name is used only in the messages below, not in the directory calls.
      String memberName = LdapDomainName.formatIgnoringInternalDomain(member.getName(), member.getDomainName());

      GroupPrincipalImpl group = getGroup(userDirectory, m_groupName);
      String groupName = LdapDomainName.formatIgnoringInternalDomain(group.getName(), group.getDomainName());
      // This can only match when the member was resolved as a group, since the two values then
      // have the same type.
      if (member.equals(group)) {
        throw new CommandException("Cannot add a group to itself");
      }

      // The membership check keeps repeated runs from failing: an existing member gets an
      // informational message, the method returns early, and addMembers is never called.
      List<? extends TortenexPrincipalImpl> members = userDirectory.getMembers(group);
      if (members.contains(member)) {
        String msg = String.format("The %s '%s' is already a member of the '%s' group",
            member instanceof UserPrincipalImpl ? "user" : "group", memberName, groupName);
        s_log.debug(msg);
        System.out.println(msg);
        return;
      }

      s_log.debug(String.format("Adding the %s '%s' as a member of the '%s' group",
          member instanceof UserPrincipalImpl ? "user" : "group", memberName, groupName));
      // addMembers takes a list, so the single member is wrapped in a one-element list.
      userDirectory.addMembers(group, Arrays.asList(member));

      String msg = String.format("Successfully added the %s '%s' as a member of the '%s' group",
          member instanceof UserPrincipalImpl ? "user" : "group", memberName, groupName);
      s_log.debug(msg);
      System.out.println(msg);
    } catch (DirectoryException e) {
      throw new CommandException("Error adding group member: " + e.getMessage(), e);
    }
  }

  /**
   * Formats and retrieves an user.
   * 
   * @param userDirectory The user directory
   * @param userName The name to parse
   * @return The user represented by a user name
   * @throws DirectoryException If an error occurs locating the user
   */
  private static UserPrincipalImpl getUser(UserDirectoryImpl userDirectory, String userName) throws DirectoryException {
    // When the parser returns null, the whole input string is used as the user name in the
    // directory's default domain.
    CompositeName compositeName = LdapDomainName.parseUserAndDomainName(userName);
    UserPrincipalImpl user;

    if (compositeName != null) {
      user = userDirectory.getUserPrincipal(compositeName.getName(), compositeName.getDomainName());
    } else {
      user = userDirectory.getUserPrincipal(userName, userDirectory.getDefaultDomainName());
    }

    // The error message repeats the name exactly as it was typed, not the parsed name.
    if (user == null) {
      throw new CommandException("The user '" + userName + "' does not exist");
    }

    return user;
  }

  /**
   * Formats and retrieves a group.
   * 
   * @param userDirectory The user directory
   * @param groupName The name to parse
   * @return The group represented by a group name
   * @throws DirectoryException If an error occurs locating the group
   */
  private static GroupPrincipalImpl getGroup(UserDirectoryImpl userDirectory, String groupName)
      throws DirectoryException {
    // Parsed the same way as user names, so a name with a domain is split into its name and domain
    // parts.
    CompositeName compositeName = LdapDomainName.parseUserAndDomainName(groupName);
    GroupPrincipalImpl group;

    if (compositeName != null) {
      group = userDirectory.getGroupPrincipal(compositeName.getName(), compositeName.getDomainName());
    } else {
      // Unlike users, groups without an explicit domain are looked up in the fixed "TORTENEX"
      // domain, not the directory's default domain.
      group = userDirectory.getGroupPrincipal(groupName, "TORTENEX");
    }

    // As with users, a lookup that returns null ends the command, and the message shows the name
    // as it was entered.
    if (group == null) {
      throw new CommandException("The group '" + groupName + "' does not exist");
    }
    return group;
  }
}
