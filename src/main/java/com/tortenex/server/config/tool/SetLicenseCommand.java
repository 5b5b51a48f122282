/*
 * Gives a group a license, optionally limited to a subset of that license's functions. run splits
 * the comma-separated -f list and checks the license, then each requested function, against the
 * license manager. The accepted subset is turned into its complement, the excluded functions,
 * which are stored with the license for the group's GUID. Without -f the excluded list is empty.
 * Unlike RemoveLicenseCommand, the group is resolved only after the license checks pass.
 * Initialization, license and directory exceptions are logged with a fixed message and rethrown
 * wrapped in a CommandException.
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
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Implements the "set-license" command.
 */
@Command(
         name = "set-license",
         group = "Administration",
         properties = { "m_group",
                       "m_license",
                       "m_functions",
                       "m_bootstrapConfigFile",
                       "m_toolPassword" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SetLicenseCommand")
public class SetLicenseCommand extends AbstractUserDirectoryCommand
{
	private static Logger s_log = LogManager.getLogger(SetLicenseCommand.class.getName());

	@CommandArgument(labels = { "-g", "--group" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.group")
	private String m_group;

	@CommandArgument(labels = { "-l", "--license" }, flag = true, required = true)
	@CommandArgumentHelp(sectionKey = "arg.license")
	private String m_license;

	// Comma-separated function names; for example "A,,B" yields "A" and "B" because empty pieces
	// are skipped.
	@CommandArgument(labels = { "-f", "--functions" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.functions")
	private String m_functions;

	// Public

	@Override
	public void run(UserDirectoryImpl userDirectory) throws CommandException
	{
		LicenseManagerFactory licFactory = new LicenseManagerFactory(getPoolingDataSource(), userDirectory, getConfiguration());

		LicenseManager licManager = null;

		ArrayList<String> functions = new ArrayList<>();
		List<String> excludedFunctions = new ArrayList<>();

		if (m_functions != null)
		{
			// Emptiness is tested on the untrimmed piece; the kept name is then trimmed, so "A, B"
			// gives "A" and "B".
			for (String f : m_functions.split(","))
			{
				if (!StringUtil.isEmpty(f))
				{
					functions.add(f.trim());
				}
			}
		}

		try
		{
			licManager = licFactory.createLicenseManager();
			List<String> allLicenses = licManager.listLicenses();

			// Prints the available licenses before failing, so the user can see which names would
			// be accepted.
			if (!allLicenses.contains(m_license))
			{
				System.out.println("Available licenses: " + allLicenses);
				throw new CommandException("No such license: " + m_license);
			}
			List<String> allFunctions = licManager.listFunctionsForLicense(m_license);
			if (functions.size() > 0)
			{
				for (String f : functions)
				{
					// A function matches whether the license lists it exactly or with one trailing
					// space, consistent with the trim in removeIf below.
					if (!allFunctions.contains(f) && !allFunctions.contains(f + ' '))
					{
						System.out.println("Available function for: " + m_license + " available are: " + allFunctions);
						throw new CommandException("No such function: " + f);
					}
				}
				// Removes the requested functions from the list that listFunctionsForLicense
				// returned, in place. For example, functions [A, B, C] with -f "A" exclude [B, C].
				excludedFunctions = allFunctions;
				excludedFunctions.removeIf(f -> functions.contains(f.trim()));
			}

			// Resolved only after every license and function check, so a bad license is reported
			// even when the group is also unknown.
			GroupPrincipalImpl group = getGroup(userDirectory, m_group);

			licManager.setLicenseAndExcludedFunctionsForGroup(group.getGuid(), m_license, excludedFunctions);

			System.out.println("Done setting license for " + group.getDisplayName());
		}
		catch (ServerInitializationException | LicenseException | DirectoryException e)
		{
			String msg = "Could not set the license.";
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
