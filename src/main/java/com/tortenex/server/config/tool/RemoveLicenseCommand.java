/*
 * Removes a license from one user-directory group. run first resolves the group through getGroup,
 * so an unknown group fails before any license lookup. It then builds a license manager from the
 * inherited data source, user directory and configuration, confirms the license is in the
 * manager's list, and disables it for the group's GUID. Unknown licenses and groups are reported
 * through CommandException messages. Initialization, directory and license exceptions are logged
 * with a fixed message and rethrown wrapped in a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Implements the "remove-license" command.
 */
@Command(name = "remove-license",
         group = "Administration",
         properties = { "m_group",
                         "m_license",
                         "m_bootstrapConfigFile",
                         "m_toolPassword" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.RemoveLicenseCommand")
public class RemoveLicenseCommand extends AbstractUserDirectoryCommand
{
	private static Logger s_log = LogManager.getLogger(RemoveLicenseCommand.class.getName());

	// Takes either a bare group name or one that LdapDomainName can split into name and domain;
	// getGroup decides which lookup is used.
	@CommandArgument(labels = { "-g", "--group" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.group")
	private String m_group;

	@CommandArgument(labels = { "-l", "--license" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.license")
	private String m_license;

	// Protected

	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException
	{
		LicenseManagerFactory licFactory = new LicenseManagerFactory(getPoolingDataSource(), userDirectory, getConfiguration());

		LicenseManager licManager = null;
		try
		{
			// A group name that parses into no name and domain, for example "sales", is looked up
			// as ("sales", "TORTENEX").
			GroupPrincipalImpl group = getGroup(userDirectory, m_group);

			licManager = licFactory.createLicenseManager();
			List<String> allLicenses = licManager.listLicenses();

			// Checking the full list first rejects a misspelled license here, before
			// disableLicenseForGroup is called with it.
			if (!allLicenses.contains(m_license))
			{
				throw new CommandException("No such license: " + m_license);
			}

			licManager.disableLicenseForGroup(group.getGuid(), m_license);

			System.out.println("Done removing license for " + group.getDisplayName());
		}
		catch (ServerInitializationException | DirectoryException | LicenseException e)
		{
			// The log line holds only this fixed text; the underlying exception's details travel
			// only as the cause of the CommandException.
			String msg = "Could not remove the license.";
			s_log.error(msg);
			throw new CommandException(msg, e);
		}
	}

	// Private

	private static GroupPrincipalImpl getGroup(UserDirectoryImpl userDirectory, String groupName) throws DirectoryException
	{
		// A name that parses into name and domain is looked up in that domain; any other name is
		// looked up in the "TORTENEX" domain.
		CompositeName compositeName = LdapDomainName.parseUserAndDomainName(groupName);

		GroupPrincipalImpl group;
		if (compositeName != null)
		{
			group = userDirectory.getGroupPrincipal(compositeName.getName(), compositeName.getDomainName());
		}
		else
		{
			group = userDirectory.getGroupPrincipal(groupName, "TORTENEX");
		}

		if (group == null)
		{
			throw new CommandException("The group '" + groupName + "' does not exist");
		}
		return group;
	}
}
