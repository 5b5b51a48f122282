/*
 * Prints the members of the administrator group found in the user directory, tagging each one as a
 * user or a group. It keeps that member list so that getAdministrators can later return only the
 * users. getAdministrators reads the list that run fills in, so it must be called after run has
 * completed.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.GroupPrincipalImpl;
import com.tortenex.server.userdir.PrincipalConstants;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Logger;

/**
 * Command which list all administrators.
 */
@Command(name = "list-admins", group = "Administration", properties = {
    "m_bootstrapConfigFile",
    "m_toolPassword", })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListAdminsCommand")
public class ListAdminsCommand extends AbstractUserDirectoryCommand {
    // Used for debug messages marking the start and the end of the listing.
    private static Logger s_log = LogManager.getLogger(ListAdminsCommand.class.getName());

    /** The list of administrators */
    private List<? extends TortenexPrincipalImpl> m_admins;

    /**
     * Default constructor.
     */
    public ListAdminsCommand() {
    }

    /**
     * Creates a new command.
     *
     * @param bootstrapConfigFile The path of the bootstrap configuration file
     * @param toolPassword The password of the service user
     */
    public ListAdminsCommand(final String bootstrapConfigFile, final String toolPassword) {
        super(bootstrapConfigFile, toolPassword);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void run(final UserDirectoryImpl userDirectory) throws CommandException {
        try {
            s_log.debug("Listing all administrators");

            GroupPrincipalImpl adminGroup = PrincipalConstants.getAdministratorGroup();
            // Members may be users or groups. The list is kept in the field so an API caller can
            // read it after the command finishes.
            m_admins = userDirectory.getMembers(adminGroup);

            if (m_admins.isEmpty()) {
                System.out.println("The Administrator group is empty");
            } else {
                System.out.println("Administrators:");

                for (TortenexPrincipalImpl admin : m_admins) {
                    System.out.print("\t");
                    // Each entry is indented by a tab and printed as a name together with its
                    // domain, formatted by formatIgnoringInternalDomain.
                    System.out.print(LdapDomainName.formatIgnoringInternalDomain(admin.getName(), admin.getDomainName()));
                    // Any principal that is not a user principal is labelled a group.
                    if (admin instanceof UserPrincipalImpl)
                        System.out.println(" (user)");
                    else
                        System.out.println(" (group)");
                }
            }

            s_log.debug("Successfully listed all administrators");
        } catch (DirectoryException e) {
            // Directory failures are wrapped with their message, and the trailing blank line below
            // is then not printed.
            throw new CommandException("Error listing all administrators: " + e.getMessage(), e);
        }

        System.out.println();
    }

    /**
     * Gets the administrators.
     */
    @SuppressWarnings("unchecked")
    public List<UserPrincipalImpl> getAdministrators() {
        // the filter keeps only users, so the unchecked cast is safe
        return (List<UserPrincipalImpl>) (List<?>) m_admins.stream().filter(i -> i instanceof UserPrincipalImpl).collect(Collectors.toCollection(ArrayList::new));
    }
}
