/*
 * Lists the groups of the user directory passed to run, either all of them or those matching a
 * search expression, sorted and printed one per line, optionally followed by each group's members.
 * The fetched list is kept in m_groups so getGroups can return it after run. The limit argument is
 * handled in two ways: with a search expression it is passed to the directory call, while for a
 * full listing it caps both the number of groups and the number of members printed per group
 * inside the print loops.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.util.PrincipalSorter;
import com.tortenex.server.util.ExceptionUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Lists groups in external user directory configuration via
 * {@link UserDirectoryImpl#getGroupPrincipals} or
 * {@link UserDirectoryImpl#getGroupPrincipals(String, int)}. Optionally includes the user
 * principals in each group.
 *
 */
@Command(name = "list-groups", group = "Administration",
         properties = { "m_limit", "m_searchExpression", "m_listMembers",
        		 "m_bootstrapConfigFile", "m_toolPassword"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListGroupsCommand")
public class ListGroupsCommand extends AbstractUserDirectoryCommand
{

    /*
     * @see com.tortenex.server.config.AbstractUserDirectoryCommand#run(com.tortenex.server.userdir.UserDirectoryImpl)
     */
    @Override
    protected void run(UserDirectoryImpl userDirectory) throws CommandException
    {

        try
        {
            // Without a search expression every group is fetched, and m_limit is not passed to the
            // directory; it is applied later while printing.
            if (m_searchExpression == null)
            {

                s_log.debug("Listing all groups");

                m_groups = userDirectory.getGroupPrincipals();

            }

            else
            {

                s_log.debug("Searching for groups using the search expression: "
                            + m_searchExpression);

                // With a search expression the limit goes to the directory call itself, and the
                // print loops below neither count groups nor cap members.
                m_groups = userDirectory.getGroupPrincipals(m_searchExpression, m_limit);

            }

            // An empty result prints only this line and skips the success message.
            if (m_groups.isEmpty())
            {

                System.out.println("No groups found");

            }

            else
            {

                // Sorting m_groups before the loop fixes the printed order, and this is the same
                // list that getGroups copies later.
                PrincipalSorter.sort(m_groups);

                System.out.println("Groups:");

                int count = 0;

                for (GroupPrincipalImpl group : m_groups)
                {
                    System.out.print("\t");
                    System.out.println(LdapDomainName.formatIgnoringInternalDomain(group.getName(),
                                                                                   group.getDomainName()));

                    if (m_listMembers)
                    {

                        // Members of the everyone group are not fetched; the group is shown as
                        // covering all users instead.
                        if (!PrincipalConstants.isEveryoneGroup(group))
                        {

                            List<? extends TortenexPrincipalImpl> members;

                            members = userDirectory.getMembers(group);
                            int membersCount = 0;

                            for (TortenexPrincipalImpl member : members)
                            {
                                System.out.print("\t\t");
                                System.out.println(LdapDomainName.formatIgnoringInternalDomain(member.getName(),
                                		                                                   member.getDomainName()));
                                // Members are capped only on the full listing with a positive
                                // limit, so a limit of 0 or less prints every member.
                                if (m_searchExpression == null && m_limit > 0)
                                {
                                    membersCount++;
                                    if (membersCount == m_limit)
                                    {
										// Example: with limit 20, a group of 25 members prints 20
										// names and then (and 5 more); with exactly 20 members
										// rest is 0 and no suffix is printed.
										int rest = members.size() - membersCount;
										if (rest > 0)
                                        System.out.println("\t\t(and " + rest + " more)");
										break;
                                    }
                                }
                            }

                        }

                        else
                        {

                            System.out.println("\t\t(all users)");

                        }
                    }

                    // On the full listing with a positive limit, reaching the limit ends run early
                    // with its own message, so the summary below is skipped.
                    if (m_searchExpression == null && m_limit > 0)
                    {
                        count++;
                        if (count == m_limit)
                        {
                            String msg = "Successfully listed the first " + count + " group" + (count > 1 ? "s" : "");
                			s_log.debug(msg);
                            System.out.println(msg);
                            return;
                        }
                    }
                }

                String msg;
                if (m_searchExpression == null)
                {

                    msg = "Successfully listed all groups";

                }

                else
                {

                    msg = "Successfully listed the groups that matched the given search expression";

                }

                // With no search expression and a positive limit, a result of exactly m_limit
                // groups has already returned inside the loop, so this suffix is only reached on
                // the search path.
                if (m_limit > 0 && m_groups.size() == m_limit)
                {
                    msg = msg + " (up to the given limit)";
                }
                s_log.debug(msg);
                System.out.println(msg);
            }

        }

        catch (DirectoryException e)
        {

            // The inner cause found by ExceptionUtil is checked, and when it is an SQLException
            // its message replaces the directory exception's own; the original exception stays
            // attached as cause either way.
            Throwable cause = ExceptionUtil.getInnerCause(e);

            if (cause instanceof SQLException)
            {

                throw new CommandException("Error listing groups: " + cause.getMessage(), e);

            }

            else
            {

                throw new CommandException("Error listing groups: " + e.getMessage(), e);

            }

        }

    }

    /**
     * Gets the groups that were listed when the command was executed in the user directory. With
     * {@link #m_searchExpression non-null}, this is the list of groups in the user directory
     * which
     * matched the expression. With a <code>null</code> {@link #m_searchExpression}, this is the
     * list
     * of all groups in the user directory.
     *
     * @return The groups listed in the user directory.
     */
    public List<GroupPrincipalImpl> getGroups()
    {
        // Returns a copy, so callers cannot change m_groups. run must have completed first,
        // because m_groups is only assigned there and copying a null list throws
        // NullPointerException.
        return new ArrayList<GroupPrincipalImpl>(m_groups);
    }

    /** The maximum number of groups (and members per group) to list. */
    @CommandArgument(labels = { "-l", "--limit" }, flag = true, required = false, defaultValue = "20")
    @CommandArgumentHelp(sectionKey = "arg.limit")
    private int m_limit;

    /** The search expression to use, if any. */
    @CommandArgument(labels = { "-s", "--search-expression" }, flag = true, required = false)
    @CommandArgumentHelp(sectionKey = "arg.search-expression")
    private String m_searchExpression;

    /**
     * The boolean value indicating whether the result should include the names of the users in
     * these groups. Default value is false.
     */
    @CommandArgument(labels = { "-m", "--list-members" }, flag = true, hasExplicitValue = false,
                     required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.members")
    private boolean m_listMembers;

    /** A logger, of course. */
    private static Logger s_log = LogManager.getLogger(ListGroupsCommand.class.getName());

    /** The groups that were read. */
    private List<GroupPrincipalImpl> m_groups;

}
