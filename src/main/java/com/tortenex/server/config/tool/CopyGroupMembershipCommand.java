/*
 * Copies one principal's group memberships onto another principal, where each side is a user or a
 * group. run first checks that exactly one source name and exactly one target name are given. It
 * resolves each name through PrincipalUtil for users or getGroup for groups, and refuses to copy a
 * principal onto itself. It then issues a single INSERT ... SELECT on GROUP_MEMBERS that adds the
 * target to each group the source belongs to, skipping groups that already hold the target. The
 * inserted row count is logged and printed, and the connection and statement are closed in
 * finally.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.sql.ConnectionUtil;
import com.tortenex.server.util.sql.PoolingDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.logging.log4j.Logger;

/**
 * Copies group membership.
 */
@Command(
	name = "copy-group-membership",
	group = "Administration",
	properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_oldUsername", "m_oldGroupname", "m_newUsername", "m_newGroupname"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.CopyGroupMembershipCommand")
public class CopyGroupMembershipCommand extends AbstractUserDirectoryCommand
{
	// Static logger shared by all instances; it traces the resolved principals and the final
	// result message.
	private static Logger s_log = LogManager.getLogger(CopyGroupMembershipCommand.class.getName());

	// Source user name, exclusive with m_oldGroupname; run requires exactly one of the two to be
	// non-empty.
	@CommandArgument(labels = {"-u", "--oldusername"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.oldusername")
	private String m_oldUsername;

	@CommandArgument(labels = {"-g", "--oldgroupname"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.oldgroupname")
	private String m_oldGroupname;

	// Target user name, exclusive with m_newGroupname under the same exactly-one rule.
	@CommandArgument(labels = {"-n", "--newusername"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.newusername")
	private String m_newUsername;

	@CommandArgument(labels = {"-p", "--newgroupname"}, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.newgroupname")
	private String m_newGroupname;

	/**
	 * Creates a new command.
	 */
	public CopyGroupMembershipCommand()
	{
		// Intentionally empty.
	}

	/**
	 * Creates a new command.
	 */
	public CopyGroupMembershipCommand(String bootstrapConfigFile, String toolPassword, String oldUsername, String oldGroupname, String newUsername, String newGroupName)
	{
		// Any of the four names may be null here; they are checked only when run executes.
		super(bootstrapConfigFile, toolPassword);
		m_oldUsername = oldUsername;
		m_oldGroupname = oldGroupname;
		m_newUsername = newUsername;
		m_newGroupname = newGroupName;
	}

	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException
	{
		Connection connection = null;
		PreparedStatement pst = null;

		String fromName = null;
		String toName = null;

		try
		{
			// Together these four checks leave exactly one source and one target. For example, -u
			// alice -n bob passes, -u alice -n bob -p staff fails at the fourth check, and -n bob
			// alone fails at the first.
			if(StringUtil.isEmpty(m_oldUsername) && StringUtil.isEmpty(m_oldGroupname))
			{
				throw new CommandException("Either an oldusername or an oldgroupname must be given");
			}
			if(StringUtil.isEmpty(m_newUsername) && StringUtil.isEmpty(m_newGroupname))
			{
				throw new CommandException("Either a newusername or a newgroupname must be given");
			}

			if(!StringUtil.isEmpty(m_oldUsername) && !StringUtil.isEmpty(m_oldGroupname))
			{
				throw new CommandException("Only one old user or group can be given");
			}
			if(!StringUtil.isEmpty(m_newUsername) && !StringUtil.isEmpty(m_newGroupname))
			{
				throw new CommandException("Only one new user or group can be given");
			}

			// After the lookups below, exactly one of oldUser/oldGroup and one of newUser/newGroup
			// is non-null, and the SQL branches rely on that.
			UserPrincipalImpl oldUser = null;
			UserPrincipalImpl newUser = null;
			GroupPrincipalImpl oldGroup = null;
			GroupPrincipalImpl newGroup = null;

			if(!StringUtil.isEmpty(m_oldUsername))
			{
				oldUser = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_oldUsername);
				if(oldUser == null)
				{
					throw new CommandException("The user '" + m_oldUsername + "' does not exist");
				}
				fromName = oldUser.getDisplayName();
				s_log.debug("Copy membership from old user: " + oldUser);
			}
			if(!StringUtil.isEmpty(m_newUsername))
			{
				newUser = PrincipalUtil.getUserPrincipal(userDirectory, getConfiguration(), m_newUsername);
				if(newUser == null)
				{
					throw new CommandException("The user '" + m_newUsername + "' does not exist");
				}
				// When the source is a group, oldUser is null and equals returns false, so only a
				// same-user copy is rejected here.
				if(newUser.equals(oldUser))
				{
					throw new CommandException("Cannot copy membership to itself");
				}
				toName = newUser.getDisplayName();
				s_log.debug("Copy membership to new user: " + newUser);
			}
			if(!StringUtil.isEmpty(m_oldGroupname))
			{
				// getGroup throws when the group is missing, so no null check is needed before
				// getDisplayName.
				oldGroup = getGroup(userDirectory, getConfiguration(), m_oldGroupname);
				fromName = oldGroup.getDisplayName();
				s_log.debug("Copy membership from old group: " + oldGroup);
			}
			if(!StringUtil.isEmpty(m_newGroupname))
			{
				newGroup = getGroup(userDirectory, getConfiguration(), m_newGroupname);
				// oldGroup is null when the source is a user, so a user-to-group copy is never
				// rejected here.
				if(newGroup.equals(oldGroup))
				{
					throw new CommandException("Cannot copy membership to itself");
				}
				toName = newGroup.getDisplayName();
				s_log.debug("Copy membership to new group: " + newGroup);
			}

			PoolingDataSource datasource = getPoolingDataSource();

			connection = datasource.getConnection();
			// For example, old user to new group builds: INSERT INTO GROUP_MEMBERS (GROUP_ID,
			// MEMBER_GROUP_ID) SELECT GROUP_ID, ? FROM GROUP_MEMBERS gmold WHERE MEMBER_USER_ID =
			// ? AND NOT EXISTS (SELECT 1 FROM GROUP_MEMBERS gmnew where gmold.GROUP_ID =
			// gmnew.GROUP_ID and gmnew.MEMBER_GROUP_ID = ?).
			StringBuilder sb = new StringBuilder(" INSERT INTO GROUP_MEMBERS ");
			Guid newGuid = null;
			String newTypeId = null;
			if(newUser != null)
			{
				sb.append(" (GROUP_ID, MEMBER_USER_ID) ");
				newGuid = newUser.getGuid();
				// newTypeId is one of two fixed column names and picks the target column that the
				// NOT EXISTS check compares.
				newTypeId = "MEMBER_USER_ID";
			}
			else
			{
				sb.append(" (GROUP_ID, MEMBER_GROUP_ID) ");
				newGuid = newGroup.getGuid();
				newTypeId = "MEMBER_GROUP_ID";
			}
			Guid oldGuid = null;
			if(oldUser != null)
			{
				// The first placeholder puts the target's guid as a constant into each selected
				// row, and the second picks the source's memberships.
				sb.append(" SELECT GROUP_ID, ? FROM GROUP_MEMBERS gmold WHERE MEMBER_USER_ID =  ? ");
				oldGuid = oldUser.getGuid();
			}
			else
			{
				sb.append(" SELECT GROUP_ID, ? FROM GROUP_MEMBERS gmold WHERE MEMBER_GROUP_ID =  ? ");
				oldGuid = oldGroup.getGuid();
			}
			// This skips groups where the target is already a member. For example, a source in
			// groups A, B and C, with the target already in B, inserts 2 rows, and running the
			// same command again inserts 0.
			sb.append(" AND NOT EXISTS ( SELECT 1 FROM GROUP_MEMBERS gmnew where ");
			sb.append(" gmold.GROUP_ID = gmnew.GROUP_ID ");
			sb.append(" and gmnew.");
			sb.append(newTypeId);
			sb.append(" = ? )");

			pst = connection.prepareStatement(sb.toString());
			// Parameters follow placeholder order: target guid, source guid, then target guid
			// again for the NOT EXISTS check.
			pst.setString(1, newGuid.toString());
			pst.setString(2, oldGuid.toString());
			pst.setString(3, newGuid.toString());

			// The count is the number of membership rows inserted, which is the number of groups
			// newly joined.
			int noChanged = pst.executeUpdate();

			String message = "Copied, " + noChanged + " aditional membership entries, from: " + fromName + " to: " + toName;
			s_log.debug(message);
			System.out.println(message);
		}
		catch(SQLException | DirectoryException e)
		{
			// Only SQL and directory failures are wrapped here; CommandExceptions from validation
			// propagate unchanged.
			throw new CommandException("Problem executing the command", e);
		}
		finally
		{
			// This runs on every path, including validation failures raised before any connection
			// or statement was created.
			ConnectionUtil.close(connection, pst, null);
		}
	}

	/**
	 * Returns the specified group from the user directory.
	 *
	 * @param userDirectory the user directory
	 * @param configProps the configuration properties
	 * @param groupName the group name (must not be <code>null</code>)
	 * @return the group; never <code>null</code>
	 * @throws DirectoryException
	 */
	private static GroupPrincipalImpl getGroup(UserDirectoryImpl userDirectory, ConfigurationProperties configProps, String groupName) throws DirectoryException
	{
		// When name parsing is enabled, which is the default, a name that parses into name and
		// domain is looked up in its canonicalized domain. Otherwise the whole string is looked up
		// in the directory's default domain.
		boolean parseNames = configProps.getBoolean("security.parse-user-and-domain-name", Boolean.valueOf(true));
		CompositeName compositeName = parseNames ? LdapDomainName.parseUserAndDomainName(groupName) : null;
		GroupPrincipalImpl group;
		if(compositeName != null)
		{
			group = userDirectory.getGroupPrincipal(compositeName.getName(), LdapDomainName.canonicalizeDomainName(compositeName.getDomainName(), userDirectory.getLdapProvider()));
		}
		else
		{
			group = userDirectory.getGroupPrincipal(groupName, userDirectory.getDefaultDomainName());
		}
		// A missing group becomes a CommandException, so callers never receive null.
		if(group == null)
		{
			throw new CommandException("The group '" + groupName + "' does not exist");
		}

		return group;
	}
}
