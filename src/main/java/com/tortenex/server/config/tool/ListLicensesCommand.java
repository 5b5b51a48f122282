/*
 * Builds a license manager from the tool's pooled data source, the given user directory and the
 * configuration, then prints each license followed by the functions it enables. Initialization and
 * license errors are logged and rethrown as a CommandException.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.license.LicenseManagerFactory;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.CollectionUtil;

import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Lists all licenses and which functions they contain.
 *
 */
@Command(name = "list-licenses", group = "Administration", properties = {"m_bootstrapConfigFile", "m_toolPassword"})
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ListLicensesCommand")
public class ListLicensesCommand extends AbstractUserDirectoryCommand
{
    /** A logger, of course. */
    private static Logger s_log = LogManager.getLogger(ListLicensesCommand.class.getName());

    /*
     * (non-Javadoc)
     *
     * @see com.tortenex.server.config.tool.AbstractUserDirectoryCommand#run(com.tortenex.server.userdir.UserDirectoryImpl)
     */
    @Override
    public void run(UserDirectoryImpl userDirectory) throws CommandException
    {
        LicenseManagerFactory licFactory = new LicenseManagerFactory(getPoolingDataSource(), userDirectory,
                                                                     getConfiguration());
        LicenseManager licManager = null;
        try
        {
            licManager = licFactory.createLicenseManager();

            // The header is printed before the license list is read, so it appears even when there
            // are no licenses.
            System.out.println("Available licenses and functions " +
                               "(note: licenses are available only after deployments have been made)");

            List<String> allLicenses = licManager.listLicenses();

            // With no licenses the command ends after the header, without an error.
            if(CollectionUtil.isEmpty(allLicenses)){
                return;
            }

            for(String license : allLicenses){
                List<String> allFunctions = licManager.listFunctionsForLicense(license);

                System.out.println("License: " + license);

                // Functions are printed on one line separated by spaces, and a license with none
                // gets only its name line.
                if(!CollectionUtil.isEmpty(allFunctions)){
                    System.out.print("Functions: ");
                    for(String f : allFunctions){
                        System.out.print(f + " ");
                    }
                }
                // The first println ends the functions line, and the second leaves a blank line
                // between licenses.
                System.out.println("");
                System.out.println("");
            }
        }
        catch (ServerInitializationException | LicenseException e)
        {
            String msg = "Could not list licenses.";
            s_log.error(msg);
            throw new CommandException(msg, e);
        }
    }
}
