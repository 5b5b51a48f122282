/*
 * Lists the user principals held by the user directory, optionally after forcing a synchronization
 * from the external LDAP or Windows source into the database provider. Users are fetched either
 * all at once or by a search on user name or display name with a limit and a disabled-user filter.
 * They are then sorted, printed with their domain, and kept in m_users for getUsers. Fields come
 * either from command-line parsing or from the programmatic constructor. Directory failures become
 * CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapContextFactory;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.PrincipalProperty;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.userdir.ldap.LdapSynchronizer;
import com.tortenex.server.userdir.util.PrincipalSorter;
import com.tortenex.server.userdir.win.WindowsProvider;
import com.tortenex.server.userdir.win.WindowsSynchronizer;
import com.tortenex.server.util.ExceptionUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Lists all the users in the directory.
 */
@Command(name = "list-users", group = "Administration", properties = { "m_forceSynchronization", "m_limit", "m_searchExpression", "m_displayNameSearch", "m_excludeDisabled",
		"m_bootstrapConfigFile", "m_toolPassword" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListUsersCommand")
public class ListUsersCommand extends AbstractUserDirectoryCommand {

	private static Logger s_log = LogManager.getLogger(ListUsersCommand.class.getName());

	@CommandArgument(labels = { "-f", "--force-synchronization" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.force")
	private boolean m_forceSynchronization;

	// A value of zero or less turns off both the print cutoff for the full listing and the "up to
	// the given limit" note. With a search expression, the value is handed to the search itself.
	@CommandArgument(labels = { "-l", "--limit" }, flag = true, required = false, defaultValue = "100")
	@CommandArgumentHelp(sectionKey = "arg.limit")
	private int m_limit;

	@CommandArgument(labels = { "-s", "--search-expression" }, flag = true, required = false)
	@CommandArgumentHelp(sectionKey = "arg.search-expression")
	private String m_searchExpression;

	@CommandArgument(labels = { "-d", "--display-name-search" }, flag = true, required = false, hasExplicitValue = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.display-name-search")
	private boolean m_displayNameSearch;

	@CommandArgument(labels = { "-e", "--exclude-disabled" }, flag = true, required = false, defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.exclude-disabled")
	private boolean m_excludeDisabled;

	// Filled by run, and stays null until run reaches the fetch.
	private List<UserPrincipalImpl> m_users;


	/**
	 * Creates a new instance.
	 */
	public ListUsersCommand() {
	}


	/**
	 * Creates a new instance, suitable for programmatic invocation.
	 */
	public ListUsersCommand(String bootstrapConfigFile, String toolPassword, boolean forceSynchronization, String searchExpression, int limit, boolean displayNameSearch) {
		// m_excludeDisabled is not assigned by this constructor.
		super(bootstrapConfigFile, toolPassword);

		m_forceSynchronization = forceSynchronization;
		m_searchExpression = searchExpression;
		m_displayNameSearch = displayNameSearch;
		m_limit = limit;
	}


	@Override
	protected void run(UserDirectoryImpl userDirectory) throws CommandException {
		try {
			UserDirectoryMode mode = userDirectory.getMode();

			// Database mode has no external source, so the flag only prints a notice there. A mode
			// other than the three checked does nothing.
			if (m_forceSynchronization) {
				if (mode == UserDirectoryMode.DATABASE) {
					System.out.println("The User Directory is in database mode and the --force-synchronization argument will be ignored");
				}
				else if (mode == UserDirectoryMode.LDAP) {
					System.out.println("Forcing a synchronization between the User Directory");
					System.out.println("and the external LDAP directory (this may take a long time)");

					LdapProvider ldapProvider = userDirectory.getLdapProvider();
					// Each LDAP configuration has its own context factory, and each one is
					// synchronized in turn into the database provider.
					for (LdapContextFactory contextFactory : ldapProvider.getContextFactories()) {
						System.out.println("Synchronizing LDAP configuration " + contextFactory.getLdapConfig().getId());

						LdapSynchronizer.synchronize(ldapProvider, userDirectory.getDatabaseProvider(), null, contextFactory);
						System.out.println("...done");
					}
					System.out.println();
				}
				else if (mode == UserDirectoryMode.WINDOWS) {
					System.out.println("Forcing a synchronization between the User Directory and the external Windows NT domain(s) (this may take a long time)");

					WindowsProvider windowsProvider = userDirectory.getWindowsProvider();
					WindowsSynchronizer.synchronize(windowsProvider, userDirectory.getDatabaseProvider());

					System.out.println("...done");
					System.out.println();
				}
			}

			// Get all users or a subset of users found by the search expression
			if (m_searchExpression == null) {
				// This call takes neither m_limit nor m_excludeDisabled. The limit is applied only
				// while printing below.
				s_log.debug("Listing all users");
				m_users = userDirectory.getUserPrincipals();
			}
			else {
				s_log.debug("Searching for users using the search expression: " + m_searchExpression);

				// -d moves matching from the user name to the display name.
				PrincipalProperty princProperty = (m_displayNameSearch ? PrincipalProperty.DISPLAY_NAME : PrincipalProperty.NAME);
				s_log.debug("Matching search expression with" + (m_displayNameSearch ? " display " : " user") + "name");

				m_users = userDirectory.getUserPrincipals(princProperty, m_searchExpression, m_limit, m_excludeDisabled);
			}

			// In LDAP or Windows mode, an empty result may mean the database has not been filled
			// by a synchronization yet, hence the hint to use the flag.
			if (m_users.isEmpty()) {
				if (mode == UserDirectoryMode.LDAP) {
					System.out.println("No users found, maybe no synchronization with the LDAP directory has been performed?");
					System.out.println("Consider forcing a synchronization by using the --force-synchronization flag.");
				}
				else if (mode == UserDirectoryMode.WINDOWS) {
					System.out.println("No users found, maybe no synchronization with the Windows NT domain(s) has been performed?");
					System.out.println("Consider forcing a synchronization by using the --force-synchronization flag.");
				}
				else {
					System.out.println("No users found");
				}

				System.out.println("Review the log file (tools.log) for any errors or warnings.");
			}
			else {
				PrincipalSorter.sort(m_users);

				System.out.println("Users:");
				int count = 0;
				for (UserPrincipalImpl user : m_users) {
					System.out.print("\t");
					// Each user is printed on its own tab-indented line, built from the user name
					// and domain name by LdapDomainName.
					System.out.println(LdapDomainName.formatIgnoringInternalDomain(user.getName(), user.getDomainName()));

					// Only output the count limit if no expression was specified
					if (m_searchExpression == null && m_limit > 0) {
						count++;
						if (count == m_limit) {
							// A count of 1 gives "user", and any larger count gives "users".
							String msg = "Successfully listed the first " + count + " user" + ((count > 1) ? "s" : "");
							s_log.debug(msg);
							System.out.println(msg);
							System.out.println("Review the log file (tools.log) for any errors or warnings.");
							return;
						}
					}
				}

				String msg;
				if (m_searchExpression == null) {
					msg = "Successfully listed all users";
				}
				else {
					msg = "Successfully listed the users that matched the given search expression";
				}

				// Without an expression, a list of exactly m_limit users has already returned from
				// the loop, so this suffix is only reached for search results. Example: a search
				// limited to 50 that returns 50 users gets the suffix, because more matches may
				// exist.
				if (m_limit > 0 && m_users.size() == m_limit) {
					msg += " (up to the given limit)";
				}

				s_log.debug(msg);
				System.out.println(msg);
				System.out.println("Review the log file (tools.log) for any errors or warnings.");
			}
		}
		catch (DirectoryException e) {
			Throwable cause = ExceptionUtil.getInnerCause(e);

			// Report the SQL cause's message when the failure comes from the database
			if (cause instanceof SQLException) {
				throw new CommandException("Error listing users: " + cause.getMessage(), e);
			}
			// In both branches e is chained as the cause, so the full exception stays available.
			// Only the message text differs.
			throw new CommandException("Error listing users: " + e.getMessage(), e);
		}
	}


	/**
	 * Returns the listed users.
	 */
	public List<UserPrincipalImpl> getUsers() {
		// A new list is returned, so callers cannot change m_users. run must have filled m_users
		// first.
		return new ArrayList<>(m_users);
	}
}
