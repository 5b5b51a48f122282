package com.tortenex.server.userdir.win;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.server.userdir.ldap.LdapDirectory;
import com.tortenex.server.userdir.ldap.LdapUser;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.win.WinConnector;
import com.tortenex.server.util.win.WinConnectorImpl;
import com.tortenex.util.Robustness;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * A Windows NT provider.
 * <p>
 * Loads users from the configured Windows NT domains through a native connector.
 */
public class WindowsProvider {
    private static final Logger s_log = LogManager.getLogger(WindowsProvider.class.getName());
    
    /**
     * Always the native implementation. This class has no way to substitute another connector.
     */
    private final WinConnector m_connector = new WinConnectorImpl();
    private final List<String> m_domainNames;
    private final List<String> m_synchronizationSchedules;
    /**
     * -1 marks that no fixed delay is configured.
     */
    private final int m_sleepTime;
    private final boolean m_collapseDomains;
    
    
    public WindowsProvider(List<String> domainNames,
            boolean collapseDomains) {
        Robustness.validateArgumentNotNullOrEmpty("domainNames", domainNames);
        
        m_domainNames = normalizeDomainNames(domainNames);
        m_collapseDomains = collapseDomains;
        
        m_sleepTime = -1;  // No fixed delay.
        m_synchronizationSchedules = Collections.emptyList();  // No cron schedule.
    }
    
    /**
     * sleepTime is not validated. A negative value is stored as is and reads as no fixed delay.
     */
    public WindowsProvider(List<String> domainNames,
            boolean collapseDomains,
            int sleepTime) {
        Robustness.validateArgumentNotNullOrEmpty("domainNames", domainNames);
        
        m_domainNames = normalizeDomainNames(domainNames);
        m_collapseDomains = collapseDomains;
        
        s_log.debug("Using a synchronization schedule with a fixed delay of " + sleepTime + " minutes");
        m_sleepTime = sleepTime;
        m_synchronizationSchedules = Collections.emptyList();  // No cron schedule.
    }
    
    public WindowsProvider(List<String> domainNames,
            boolean collapseDomains,
            List<String> synchronizationSchedules) {
        Robustness.validateArgumentNotNullOrEmpty("domainNames", domainNames);
        Robustness.validateArgumentNotNullOrEmpty("synchronizationSchedules", synchronizationSchedules);
        
        m_domainNames = normalizeDomainNames(domainNames);
        m_collapseDomains = collapseDomains;
        
        s_log.debug("Using a synchronization schedule with cron schedules " +
                synchronizationSchedules);
        // Stored by reference. getSynchronizationSchedules hands out a copy.
        m_synchronizationSchedules = synchronizationSchedules;
        m_sleepTime = -1;
    }
    
    /**
     * Trims, upper-cases with the default locale, and drops duplicates, keeping the order of first
     * appearance. For example, [" corp", "CORP ", "dev"] becomes [CORP, DEV]. A null element
     * throws NullPointerException.
     */
    private static List<String> normalizeDomainNames(List<String> domainNames) {
        List<String> list = new ArrayList<String>(domainNames.size());
        
        for (String domainName : domainNames) {
            String trimmedDomainName = domainName.trim().toUpperCase();
            
            if (!list.contains(trimmedDomainName)) {
                list.add(trimmedDomainName);
            }
        }
        
        s_log.debug("The User Directory Windows NT provider is configured to integrate with the " +
                "following Windows NT domains: " + CollectionUtil.toString(list, false, false));
        
        return list;
    }
    
    
    /**
     * @return a list of names of Windows NT domains this provider integrates with.
     */
    public List<String> getDomainNames() {
        // Returns a copy, so callers cannot change the configured domains.
        return new ArrayList<String>(m_domainNames);
    }
    
    
    /**
     * Check whether the Windows provider is configured to use collapsed
     * or multiple Windows NT domain names.
     * <p>
     * @return true if the external Windows NT domain names are treated as one,
     *                      false otherwise.
     */
    public boolean isCollapsing() {
        return m_collapseDomains;
    }
    
    
    /**
     * Get the sleep time.
     * <p>
     * A negative value means that no fixed delay has been configured.
     * <p>
     * @return a sleep time in minutes, or a negative value.
     */
    public int getSleepTime() {
        return m_sleepTime;
    }
    
    
    /**
     * Get the synchronization schedules.
     * <p>
     * Every schedule is a cron expression that should be treated like one.
     * <p>
     * @return a list of synchronization schedules.
     */
    public List<String> getSynchronizationSchedules() {
        return new ArrayList<String>(m_synchronizationSchedules);
    }
    
    
    /**
     * Load the user represented by the user name in the provided Windows NT
     * domain.
     * <p>
     * @param userName the sAMAccountName; required, must not be null or the empty string.
     * @param domainName the external name of the Windows domain; required,
     *			must not be null or the empty string.
     * @return a user, or null if no such user could be found.
     * @throws DirectoryException on failure.
     */
    public LdapUser loadUser(String userName, String domainName) throws DirectoryException {
        if (StringUtil.isEmpty(userName))
            throw new DirectoryException("The user name argument must not be null or an empty string");
        if (StringUtil.isEmpty(domainName))
            throw new DirectoryException("The domain name argument must not be null or an empty string");
        
        // Normalized the same way as the configured list, so "corp " matches CORP.
        String normalizedDomainName = domainName.trim().toUpperCase();
        if (!m_domainNames.contains(normalizedDomainName))
            throw new DirectoryException("Unknown domain name: " + domainName);
        
        // Names returned by the connector are accepted only on an exact, case-sensitive match with
        // userName. Others are ignored.
        String[] users = m_connector.getUserPrincipals(normalizedDomainName, userName);
        if (!CollectionUtil.isEmpty(users)) {
            for (String user : users) {
                if (userName.equals(user)) {
                    // The user is built from the argument, and account and display names are
                    // lower-cased there.
                    return createLdapUser(userName, normalizedDomainName);
                }
            }
        }
        
        return null;
    }
    
    
    /**
     * Load the directory from the users in the external Windows NT domains
     * with the specific domains this provider integrates with.
     * <p>
     * @return a directory, never null.
     */
    public LdapDirectory loadDirectory() {
        s_log.debug("Loading Windows NT directories");
        
        Set<LdapUser> users = new HashSet<LdapUser>();
        
        // This methods does not throw checked Directory exceptions on failure, so no failure
        // is expected. Runtime exceptions may be thrown if the Windows DLL has problems loading.
        for (String domainName : m_domainNames) {
            // All domains share one set. A user equal to one loaded from an earlier domain is
            // counted as a duplicate in the later domain.
            loadDomain(users, domainName);
        }
        
        List<String> domainNames = null;
        if (m_collapseDomains) {
            domainNames = new ArrayList<String>();
            // With collapsing, the directory reports a single internal domain name in place of the
            // configured ones.
            domainNames.add("TORTENEX");
        } else {
            domainNames = new ArrayList<String>(m_domainNames);
        }
        
        // Construct the resulting directory with the collected contents.
        return new LdapDirectory(domainNames, users, null);
    }
    
    
    private Set<LdapUser> loadDomain(Set<LdapUser> users, String domainName) {
        s_log.debug("Loading Windows NT directory for domain " + domainName);
        
        String[] domainUsers = null;
        try {
            domainUsers = m_connector.getUserPrincipals(domainName, null);
        } catch (Error e) {
            s_log.error("Error calling native " + m_connector.getClass().getName() +
                    ".getUserPrincipals(String,String) method", e);
            // The Error is rethrown after logging, so a native failure still aborts the whole
            // load.
            throw e;
        }
        
        int numberOfUsers = 0;
        int numberOfDuplicates = 0;
        for (String userName : domainUsers) {
            boolean added = users.add(createLdapUser(userName, domainName));
            
            if (added) {
                numberOfUsers++;
            } else {
                numberOfDuplicates++;
                s_log.warn("Duplicate Windows NT user account found, skipping account: " +
                        LdapDomainName.format(userName, domainName));
            }
        }
        
        s_log.debug("Loaded #" + numberOfUsers + " users from Windows NT domain " + domainName);
        s_log.debug("Found #" + numberOfDuplicates + " duplicates when loading users from Windows NT domain " +
            domainName);
        
        return users;
    }
    
    
    private LdapUser createLdapUser(String userName, String domainName) {
        // The external ID keeps the original case and the real domain even when domains are
        // collapsed.
        String externalId = LdapDomainName.format(userName, domainName);
        
        LdapDomainName ldapDomainName = null;
        if (m_collapseDomains) {
            if (s_log.isDebugEnabled()) {
                s_log.debug(("Collapsing external domain '" + domainName + "' for user '" + userName +
                        "' into the internal " + "TORTENEX" +
                        " domain"));
            }
            
            ldapDomainName = LdapDomainName.INTERNAL_DOMAIN;
        } else {
            ldapDomainName = new LdapDomainName(null, null, domainName);
        }
        
        // Use the user name as-is but turn it into lower case before setting the account name.
        // Use the user name as-is but turn it into lower case before setting the display name.
        // The display name may be discarded depending on other factors (such as the configured
        // support for UPN), but make sure that we generate one instead of using null.
        // Leave the e-mail address null.
        return new LdapUser(userName.toLowerCase(), userName.toLowerCase(), null, externalId,
                ldapDomainName, true);
    }
}
