/*
 * Empties the CA of trust material by either revoking every certificate (the default) or deleting
 * them all (with -d). Unless -f is given, run first asks for confirmation, and a refusal ends the
 * command before any database access. It then builds a TortenexCA over the database-backed index
 * and key store, and calls the bulk revoke or delete method. Every prompt, error and success
 * message uses the verb that matches the chosen action.
 */
package com.tortenex.server.security.trust;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.config.tool.PromptUtil;

import javax.sql.DataSource;

import org.apache.logging.log4j.Logger;

/** Deletes or revokes all certificates in the Tortenex CA. */
@Command(
		name = "reset-trust",
		group = "collective",
		properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_delete", "m_force"})
@CommandHelp(resourceBundle = "com.tortenex.server.security.trust.ResetTrustCommand")
public class ResetTrustCommand extends AbstractDatabaseCommand 
{
    private static Logger s_log = LogManager.getLogger(ResetTrustCommand.class.getName());

    // -d switches the action from revoking to deleting, and -f skips the confirmation prompt. Both
    // default to false.
    @CommandArgument(labels = { "-d", "--delete" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.delete")
    private boolean m_delete;

    @CommandArgument(labels = { "-f", "--force" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.force")
    private boolean m_force;

	// Renders the command name together with the delete and force flags.
	@Override
	public String toString() 
	{
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[name=");
        sb.append(getName());
        sb.append(", m_delete=");
        sb.append(m_delete);
        sb.append(", m_force=");
        sb.append(m_force);
        sb.append("]");
        return sb.toString();
	}

    /** {@inheritDoc} */
	@Override
	public void run() throws CommandException 
	{
	    // Get confirmation if needed
	    if (!m_force)
	    {
	        // The --force argument is passed to the prompt helper along with the question.
	        boolean confirmed = PromptUtil.promptForConfirmation("Warning: This will permanently " + (m_delete ? "delete" : "revoke")
	                + " all certificates used for establishing trust in the collective. Do you wish to continue (Y/N)? ", "--force");
	        if (!confirmed)
	        {
                if (m_delete)
                {
                    s_log.debug("Operation canceled, no certificates deleted");
                    System.out.println("No certificates deleted.");
                }
                else
                {
                    s_log.debug("Operation canceled, no certificates revoked");
                    System.out.println("No certificates revoked.");
                }
                // Returning here means no CA or data source is ever created for a cancelled run.
                return;                
	        }
	    }
	    
		try 
		{
			ConfigurationProperties configProps = getConfiguration();
			DataSource dataSource = getPoolingDataSource();
			CertificateIndex certificateIndex = new DatabaseCertificateIndex(dataSource, configProps);
            TortenexCAKeyStore internalKeyStore = new DatabaseKeyStore(configProps, dataSource);
			// The CA is built the same way as in the listing command: only the index and key store
			// are supplied, and the other arguments are null.
			TortenexCA tortenexCA = new TortenexCA(configProps, null, null, certificateIndex, internalKeyStore, null);
            
            if (m_delete)
            {
                tortenexCA.deleteAllCertificates();
            }
            else
            {
                tortenexCA.revokeAllCertificates();
            }			
		} 
		catch (CAException e) 
		{
           // The error message names the action that failed, and the CAException is kept as the
           // cause.
           if (m_delete)
           {
               throw new CommandException("Error deleting the certificates in the Tortenex CA", e);
           }
           else
           {
               throw new CommandException("Error revoking the certificates in the Tortenex CA", e);
           }
		}
		
        // Reached only when the bulk call returned without a CAException, so success is reported
        // only after the operation finished.
        if (m_delete)
        {
            s_log.debug("All certificates issued by the internal CA have been deleted from the database");
            System.out.println("Successfully deleted all the certificates.");
        }
        else
        {
            s_log.debug("All certificates issued by the internal CA have been revoked");
            System.out.println("Successfully revoked all the certificates.");
        }		
	}
}
