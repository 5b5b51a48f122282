/*
 * Runs the switch-domain-name-style administration command, which rewrites the stored domain names
 * of all existing users and groups to a requested style. It parses the -n value into a
 * DomainNameStyle and requires the globally configured style to already equal that target. It then
 * delegates the rewrite to the user directory. A mismatch or any directory failure surfaces as a
 * CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.DomainNameStyle;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.UserDirectoryImpl;

import org.apache.logging.log4j.Logger;

/**
 * The command {@code switch-domain-name-style}.
 * 
 */
@Command(name = "switch-domain-name-style",
        group = "Administration",
        properties = { "m_bootstrapConfigFile", "m_toolPassword", "m_newDomainNameStyle" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.SwitchDomainNameStyleCommand")
public class SwitchDomainNameStyleCommand extends AbstractUserDirectoryCommand {
    private static Logger s_log = LogManager.getLogger(SwitchDomainNameStyleCommand.class.getName());

    // Mandatory target style name, converted by DomainNameStyle.parse.
    @CommandArgument(flag = true, required = true, labels = { "-n", "--new-domain-name-style" })
    @CommandArgumentHelp(sectionKey = "arg.new-domain-name-style")
    private String m_newDomainNameStyle;

    @Override
    protected void run(UserDirectoryImpl userDirectory) throws CommandException {
        try {
            DomainNameStyle newDomainNameStyle = DomainNameStyle.parse(m_newDomainNameStyle);
            // The source style is taken to be the other of the two: NETBIOS maps to DNS, and any
            // other parsed value maps to NETBIOS. It is used only in the log and console messages.
            DomainNameStyle oldDomainNameStyle = newDomainNameStyle == DomainNameStyle.NETBIOS ? DomainNameStyle.DNS : DomainNameStyle.NETBIOS;

            // Precondition: the configured style must already be the target. Example: requesting
            // DNS while the configuration still says NETBIOS throws here, before any stored name
            // changes.
            if (LdapDomainName.getDomainNameStyle() != newDomainNameStyle) {
                throw new DirectoryException("Cannot switch domain name style of the existing domains to " +
                                newDomainNameStyle + " since the currently configured domain name style is " +
                                LdapDomainName.getDomainNameStyle() + ". " +
                                "Please change the configured domain name style using the 'config-userdir' command " +
                                "before running this command.");
            }

            s_log.debug("Switching the domain names for all users and groups from the " +
                    oldDomainNameStyle + " domain name style to the " + newDomainNameStyle + " domain name style");
            
            userDirectory.switchDomainNameStyle(newDomainNameStyle);
            
            s_log.debug("Done updating user and group domain names");
            System.out.println("Successfully updated the domain names for the existing users and groups from the " +
                    oldDomainNameStyle + " domain name style to the " + newDomainNameStyle + " domain name style");
        } catch (DirectoryException e) {
            // Both the precondition failure and errors from the rewrite end up here, keeping the
            // directory message in the command error.
            throw new CommandException("Error updating the domain name names: " + e.getMessage(), e);
        }
    }
}
