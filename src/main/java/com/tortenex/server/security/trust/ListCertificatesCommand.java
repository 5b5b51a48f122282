/*
 * Lists the CA's certificates grouped into valid, expired, revoked and pending sections on
 * standard output. run builds a TortenexCA over a database-backed certificate index and key store,
 * fetches every entry, and hands the set to displayCertificateEntries. That method first sorts all
 * entries into four categories, and only then prints the sections chosen by the command-line
 * flags. An entry whose status is VALID but whose expiration date has passed is listed as expired.
 * When no flag is given, every section is shown, except that an empty pending section is left out.
 */
package com.tortenex.server.security.trust;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.tool.AbstractDatabaseCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.sql.DataSource;

/** Lists the certificates in the Tortenex CA. */
@Command(
		name = "list-certificates",
		group = "collective",
		properties = {"m_bootstrapConfigFile", "m_toolPassword", "m_valid", "m_expired", "m_revoked", "m_pending"})
@CommandHelp(resourceBundle = "com.tortenex.server.security.trust.ListCertificatesCommand")
public class ListCertificatesCommand extends AbstractDatabaseCommand 
{
    // Each of the four category flags defaults to false. When none is set the command shows all
    // categories, and setting any of them limits the output to the chosen categories.
    @CommandArgument(labels = { "-v", "--valid" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.valid")
    private boolean m_valid;

    @CommandArgument(labels = { "-e", "--expired" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.expired")
    private boolean m_expired;

    @CommandArgument(labels = { "-r", "--revoked" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.revoked")
    private boolean m_revoked;
    
    @CommandArgument(labels = { "-p", "--pending" }, flag = true, hasExplicitValue = false, required = false, defaultValue = "false")
    @CommandArgumentHelp(sectionKey = "arg.pending")
    private boolean m_pending;    
	
	// Renders the command name and the state of the four category flags.
	@Override
	public String toString() 
	{
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[name=");
        sb.append(getName());
        sb.append(", m_valid=");
        sb.append(m_valid);
        sb.append(", m_expired=");
        sb.append(m_expired);
        sb.append(", m_revoked=");
        sb.append(m_revoked);        
        sb.append(", m_pending=");
        sb.append(m_pending);        
        sb.append("]");
        return sb.toString();
	}

    /** {@inheritDoc} */
	@Override
	public void run() throws CommandException 
	{
		try 
		{
			// The CA is given only the certificate index and the key store, both sharing the
			// pooled data source; its other constructor arguments are passed as null.
			ConfigurationProperties configProps = getConfiguration();
			DataSource dataSource = getPoolingDataSource();
			CertificateIndex certificateIndex = new DatabaseCertificateIndex(dataSource, configProps);
            TortenexCAKeyStore internalKeyStore = new DatabaseKeyStore(configProps, dataSource);
			TortenexCA tortenexCA = new TortenexCA(configProps, null, null, certificateIndex, internalKeyStore, null);
			
			Set<CertificateEntry> certificateEntries = tortenexCA.getCertificateEntries();
            displayCertificateEntries(certificateEntries);
		} 
		catch (CAException e) 
		{
			// A CA failure while building or querying the CA surfaces as a CommandException that
			// keeps the original exception as its cause.
			throw new CommandException("Error listing the certificates in the Tortenex CA", e);
		}
	}
	
	/** Displays the certificates by category. */
	private void displayCertificateEntries(Set<CertificateEntry> certificateEntries) 
	{
        // Linked sets keep each category in the order in which the CA's set yields its entries.
        Set<CertificateEntry> validCerts = new LinkedHashSet<CertificateEntry>();
        Set<CertificateEntry> expiredCerts = new LinkedHashSet<CertificateEntry>();
        Set<CertificateEntry> revokedCerts = new LinkedHashSet<CertificateEntry>();
        Set<CertificateEntry> pendingCerts = new LinkedHashSet<CertificateEntry>();        
        
        // One timestamp is taken for the whole pass, so every VALID entry is checked against the
        // same instant.
        Date now = new Date();
        for (CertificateEntry cert : certificateEntries) 
        {
            switch(cert.getStatus())
            {
            case PENDING:
                pendingCerts.add(cert);
                break;
            case REVOKED:
                revokedCerts.add(cert);
                break;
            case VALID:
                // Expired certificates still have the valid status, but are past their expiration date
                if (cert.getExpirationDate().before(now))
                {
                    expiredCerts.add(cert);
                }
                else
                {
                    validCerts.add(cert);
                }
                break;
            default:
                // Sorting finishes before anything is printed, so an entry with a status outside
                // the three cases stops the command with no output at all.
                throw new CommandException("Invalid certificate status: " + cert.getStatus());
            }
        }
        
        // With no flag given, all sections print. For example, with only -r set, displayAll is
        // false and only the revoked section appears.
        boolean displayAll = !m_valid && !m_expired && !m_revoked && !m_pending;
        
        // Records whether an earlier section was printed, so that a blank line separates sections
        // but none comes before the first one.
        boolean addNewLine = false;
        
        // Print the valid certificates
        if (m_valid || displayAll)
        {
            addNewLine = true;
            System.out.println("* Valid certificates:");
            if (validCerts.size() > 0) 
            {
                for (CertificateEntry cert : validCerts) 
                {
                    // Each entry is printed on its own line, using the inherited date-time
                    // formatter.
                    System.out.println(cert.toString(false, DATE_TIME_FORMATTER));
                }
            } 
            else
            {
                System.out.println("There are no valid certificates");
            }
        }
        
        // Print the expired certificates
        if (m_expired || displayAll) 
        {
            if (addNewLine)
            {
                System.out.println();
            }
            
            addNewLine = true;

            System.out.println("* Expired certificates:");
            if (expiredCerts.size() > 0) 
            {
                for (CertificateEntry cert : expiredCerts) 
                {
                    System.out.println(cert.toString(false, DATE_TIME_FORMATTER));
                }
            } 
            else
            {
                System.out.println("There are no expired certificates");
            }
        }    
        
        // Print the revoked certificates
        if (m_revoked || displayAll) 
        {
            if (addNewLine)
            {
                System.out.println();
            }
            
            addNewLine = true;
            
            System.out.println("* Revoked certificates:");
            if (revokedCerts.size() > 0) 
            {
                for (CertificateEntry cert : revokedCerts) 
                {
                    System.out.println(cert.toString(false, DATE_TIME_FORMATTER));
                }
            } 
            else
            {
                System.out.println("There are no revoked certificates");                
            }
        }
        
        // Print the pending certificates
        if (m_pending || (displayAll && pendingCerts.size() > 0)) 
        {
            if (addNewLine)
            {
                System.out.println();
            }
            
            System.out.println("* Pending certificates:");
            if (pendingCerts.size() > 0) 
            {
                for (CertificateEntry cert : pendingCerts) 
                {
                    System.out.println(cert.toString(false, DATE_TIME_FORMATTER));
                }
            } 
            else
            {
                System.out.println("There are no pending certificates");                
            }
        }        
	}
}
