package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.Logger;

/**
 * Utility class for manipulation of LDAP domain names. A domain name can be represented in different
 * ways, in a "context type", which is used in the configuration of LDAP authentication or group
 * lookup, with the domain attribute name and the value separated with a "=" sign.
 */
public final class LdapDomainUtil {
    private static Logger s_log = LogManager.getLogger(LdapDomainUtil.class.getName());

    private static final String[] DEFAULT_DOMAIN_NAME_ATTRIBUTES = {"DC", "C", "O"};

    /**
     * Replaced as a whole by setDomainNameAttributes; reads go through the synchronized getter.
     */
    private static List<String> s_domainNameAttributes = Arrays.asList(
            DEFAULT_DOMAIN_NAME_ATTRIBUTES);

    private LdapDomainUtil() {
        // Private constructor to prevent instantiation
    }

    /**
     * @param ldapConfig the mappings for all configured LDAP domain names.
     * @param distinguishedName the Distinguished Name used to lookup domain names.
     * @return a domain name for the given Distinguished Name, or <code>null</code> if there is no
     * such mapping in the given configuration.
     */
    public static LdapDomainName getDomainName(final LdapConfig ldapConfig,
            final String distinguishedName) {
        Map<String, LdapDomainName> ldapDomainNameMap = ldapConfig.getDomainNameMappings();
        return getDomainName(ldapDomainNameMap, distinguishedName);
    }

    /**
     * @param domainNameMap the mappings for all configured LDAP domain names.
     * @param distinguishedName the Distinguished Name used to lookup domain names.
     * @return a domain name for the given Distinguished Name, or <code>null</code> if there is no
     * such mapping in the given mappings.
     */
    public static LdapDomainName getDomainName(
            final Map<String, LdapDomainName> domainNameMap, final String distinguishedName) {
        // With no mappings nothing can match, so the DN is not parsed at all.
        if (CollectionUtil.isEmpty(domainNameMap)) {
            s_log.debug("There are no domain name mappings");
            return null;
        }

        if (StringUtil.isEmpty(distinguishedName)) {
            s_log.debug("Cannot find a domain name for a DN that is null or an empty string");
            return null;
        }

        // Common case optimization: The DN is in the standard context type format with the
        // domain components part at the end of the DN string
        String domainComponents = getDomainComponentsFromDistinguishedName(distinguishedName);
        if (!StringUtil.isEmpty(domainComponents)) {
            LdapDomainName domainName = domainNameMap.get(domainComponents.toLowerCase());
            if (domainName == null) {
                s_log.trace("There is no domain name mapping for '" + domainComponents + "'");
            } else {
                if (s_log.isTraceEnabled()) {
                    s_log.trace("Account '" + distinguishedName + "' belongs to domain '"
                            + domainName.getPreferredName() + "'");
                }

                return domainName;
            }
        } else {
            s_log.trace("The distinguished name " + distinguishedName
                    + " does not contain any domain components part");
        }
        // Suffix scan, case-insensitive; the longest matching key wins. Length is compared against
        // the current best value's getDn(), so each key is expected to equal its value's DN.
        LdapDomainName domainName = null;
        for (Map.Entry<String, LdapDomainName> entry : domainNameMap.entrySet()) {
            String mappedDomainDN = entry.getKey();
            // An empty key would match every DN through endsWith(""), so it is skipped.
            if (StringUtil.isEmpty(mappedDomainDN)) {
                s_log.debug("Invalid domain name mapping with an empty key (ignored)");
                continue;
            }

            if (distinguishedName.toLowerCase().endsWith(mappedDomainDN.toLowerCase())) {
                // Find the longest (most specific) matching domain mapping
                if (domainName == null
                        || mappedDomainDN.length() > domainName.getDn().length()) {
                    domainName = entry.getValue();
                }
            }
        }

        if (domainName != null) {
            s_log.trace("Account '" + distinguishedName + "' belongs to domain '"
                    + domainName.getPreferredName() + "'");
            return domainName;
        } else {
            s_log.debug("Could not find any mapped domain for '" + distinguishedName + "'");
        }

        return null;
    }

    /**
     * Used by default by the LDAP DN utility method
     * {@link #startsWithDomainNameAttribute(String)}.
     * 
     * @param domainNameAttributes a list of subdomain names (for different LDAP servers), for example "DC" and "CN".
     */
    public static synchronized void setDomainNameAttributes(
            final List<String> domainNameAttributes) {
        s_log.debug("Configuring domain name attributes: "
                + CollectionUtil.toString(domainNameAttributes, false, false));
        // Stores the caller's list itself, not a copy. It must not be null, because
        // isDomainNameAttribute iterates it on every lookup.
        s_domainNameAttributes = domainNameAttributes;
    }

    /**
     * @return a list of subdomain names (for different LDAP servers), for example "DC" and "CN".
     */
    private static synchronized List<String> getDomainNameAttributes() {
        return s_domainNameAttributes;
    }

    /**
     * Determines whether the attribute is a domain name attribute (configured using
     * {@link #setDomainNameAttributes(List)}, with default values "DC", "C" and "O").
     * 
     * @param attribute a DN name part. May be a CN, a DC, an OU, etc.
     * @return whether the attribute is a domain name attribute. 
     */
    private static boolean isDomainNameAttribute(final String attribute) {
        // Case-insensitive, so "dc" and "DC" are the same attribute.
        for (String domainNameattribute : getDomainNameAttributes()) {
            if (domainNameattribute.equalsIgnoreCase(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param part a DN name part. May be a CN, a DC, an OU, etc.
     * @return whether the DN name part starts with a domain name attribute (configured using
     * {@link #setDomainNameAttributes(List)}, with default values "DC", "C" and "O").
     */
    public static boolean startsWithDomainNameAttribute(final String part) {
        if (StringUtil.isEmpty(part) || !part.contains("=")) {
            return false;
        }
        // The type before the first "=" is not trimmed, so " DC=com" (with a leading space) is not
        // recognised as a domain part.
        int keyEndIndex = part.indexOf("=");
        if (keyEndIndex < 1) {
            // Empty key
            return false;
        }
        String attributeCandidate = part.substring(0, keyEndIndex);
        return isDomainNameAttribute(attributeCandidate);
    }

    /**
     * @param distinguishedName an LDAP Distinguished Name
     * @return a formatted list of all name components at the end of the DN that are domain names.
     * May return <code>null</code> if there are no domain names at the end of the DN.
     */
    public static String getDomainComponentsFromDistinguishedName(
            final String distinguishedName) {
        if (StringUtil.isEmpty(distinguishedName)) {
            return null;
        }

        try {
            // LdapName.getRdns() lists the rightmost RDN first, so this loop walks from the end of
            // the DN leftwards and stops at the first non-domain RDN. For example,
            // "CN=Ann,OU=Staff,DC=Example,DC=com" collects [DC=com, DC=Example], and
            // "DC=x,OU=y,DC=com" collects only DC=com.
            LdapName ldapName = new LdapName(distinguishedName);
            List<Rdn> domainRdnList = new ArrayList<Rdn>();
            for (Rdn rdn : ldapName.getRdns()) {
                if (!isDomainNameAttribute(rdn.getType())) {
                    break;
                }
                domainRdnList.add(rdn);
            }

            if (domainRdnList.size() > 0) {
                // The new LdapName uses the same rightmost-first indexing, so the list prints in
                // DN order: "DC=Example,DC=com".
                return new LdapName(domainRdnList).toString();
            }
            return null;
        } catch (InvalidNameException e) {
            // The LDAP server returned an invalid DN. Do a simple approximation on the LDAP DN string
            s_log.debug("The LDAP server returned an invalid DN " + distinguishedName, e);

            // Semicolons used as separators make the DN invalid; treat them as commas
            String normalizedDN = distinguishedName.replaceAll(";", ",");
            // Approximation for DNs that LdapName rejects: plain comma split, with no escape
            // handling. The list is reversed so parts are read from the end of the DN, as in the
            // LdapName path.
            List<String> partList = Arrays.asList(normalizedDN.split(","));
            Collections.reverse(partList);
            List<String> domainList = new ArrayList<String>();
            for (String part : partList) {
                if (!startsWithDomainNameAttribute(part)) {
                    break;
                }
                domainList.add(part);
            }

            if (domainList.size() == 0) {
                return null;
            }

            // Restore left-to-right DN order before joining.
            Collections.reverse(domainList);

            StringBuilder sb = new StringBuilder();
            for (String part : domainList) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(part);
            }

            // Only the outer ends are trimmed; spaces inside the joined string are kept.
            return sb.toString().trim();
        }
    }

    /**
     * @param distinguishedName any LDAP Distinguished Name
     * @return the DNS domain name represented by the DN, i.e. the values of its trailing domain
     * components joined with dots. May return <code>null</code> if the DN does not contain any
     * domain names.
     */
    public static String getDnsDomainName(final String distinguishedName) {
        String domainComponents = getDomainComponentsFromDistinguishedName(distinguishedName);
        if (StringUtil.isEmpty(domainComponents)) {
            return null;
        }

        domainComponents = domainComponents.replaceAll(";", ","); // Replace illegal semicolons
        List<String> domainComponentsList = Arrays.asList(domainComponents.split(","));

        StringBuilder sb = new StringBuilder();
        for (String domainComponent : domainComponentsList) {
            if (sb.length() > 0) {
                sb.append(".");
            }
            // Keeps everything after the first "=", case preserved: "DC=Example,DC=com" gives
            // "Example.com".
            sb.append(domainComponent.substring(domainComponent.indexOf("=") + 1));
        }
        return sb.toString();
    }

    /**
     * Looks up all LDAP domain names (DN, NetBIOS name, DNS name) that are available from the
     * given LDAP context. For Active Directory this is first performed by searching in the
     * attribute 'configurationNamingContext'. Otherwise, or if nothing is found, the attribute
     * 'namingContexts' is used, and finally the configured context names.
     * 
     * @param ldapConfig the LDAP configuration.
     * @param context the LDAP context to use for the lookup.
     * @return a list of domain names for the given LDAP server/forest to which the authenticated
     * user/binder belongs. May return <code>null</code> if no domain names could be retrieved.
     */
    static List<LdapDomainName> lookupLdapDomains(final LdapConfig ldapConfig,
            final LdapContext context) {
        // The crossRef search is tried only for AD configurations. A NamingException or an empty
        // result falls through to namingContexts, then to the configured context names.
        if (ldapConfig instanceof ActiveDirectoryLdapConfig) {
            try {
                List<LdapDomainName> ldapDomains =
                        lookupLdapDomainsFromConfigurationNamingContext(ldapConfig, context);
                if (!CollectionUtil.isEmpty(ldapDomains)) {
                    return ldapDomains;
                }
            } catch (NamingException e) {
                s_log.debug("Error retrieving LDAP domain names from configurationNamingContext", e);
            }
        }

        // Use attribute 'namingContexts', typically used for non-AD servers
        List<LdapDomainName> ldapDomains = lookupLdapDomainsFromNamingContexts(ldapConfig.getRootDSE());
        if (!CollectionUtil.isEmpty(ldapDomains)) {
            return ldapDomains;
        }

        List<LdapDomainName> domains = new ArrayList<LdapDomainName>(); 
        // Last resort: derive domains from configured context names. The NetBIOS name stays null,
        // and duplicates are dropped using LdapDomainName equality.
        for (String contextName : ldapConfig.getContextNames()) {
            String dnDomainName = getDomainComponentsFromDistinguishedName(contextName);
            if (!StringUtil.isEmpty(dnDomainName)) {
                String dnsDomainName = getDnsDomainName(dnDomainName);

                // We have no way to get the NetBIOS name
                String netbiosDomainName = null;

                LdapDomainName domainName =
                        new LdapDomainName(dnDomainName, dnsDomainName, netbiosDomainName);
                if (!domains.contains(domainName)) {
                    domains.add(domainName);
                }
            } else {
                s_log.debug(
                        "Could not extract any domain name from context name '" + contextName + "'");
            }
        }
        if (!CollectionUtil.isEmpty(domains)) {
            return domains;

        }
        s_log.warn("Error retrieving LDAP domain names from configured context-name(s)");
        // null, not an empty list, when none of the three sources produced a domain.
        return null;
    }

    private static List<LdapDomainName> lookupLdapDomainsFromConfigurationNamingContext(
            final LdapConfig ldapConfig, final LdapContext context) throws NamingException {
        String configurationNamingContext = ldapConfig.getRootDSE().getConfigurationNamingContext();
        if (configurationNamingContext == null) {
            s_log.debug("Cannot find any configurationNamingContext attribute in the RootDSE");
            return null;
        }

        s_log.debug("Searching in configurationNamingContext " + configurationNamingContext);

        NamingEnumeration<SearchResult> resultEnum = null;
        try {
            // Only crossRef entries that carry both a naming context and a NetBIOS name are
            // returned.
            String searchFilter =
                    "(&(objectClass=crossRef)" 
                            + "(nCName=*)" + "(nETBIOSName=*)"
                    + ")";
            // Requested as "ncname" but read as "nCName"; this relies on LDAP attribute names
            // being case-insensitive.
            String[] returningAttributes = {"ncname", "dnsRoot", "nETBIOSName"};
            SearchControls searchControls = getSearchControls(returningAttributes);

            resultEnum = context.search(
                    LdapUtilities.escapeJndiName(configurationNamingContext), searchFilter,
                    searchControls);

            ArrayList<LdapDomainName> ldapDomains = new ArrayList<LdapDomainName>();
            // hasMore() is inside its own try. A PartialResultException from a referral leaves
            // doContinue false, which ends the loop while keeping the domains already read.
            while (true) {
                // There might exist a referral during this enumeration
                boolean doContinue = false;
                try {
                    doContinue = resultEnum.hasMore();
                } catch (PartialResultException e) {
                    // The current naming context is likely to have references in 
                    // the LDAP server and the LDAP referral processing has been turned
                    // off explicitly or a naming exception will be thrown
                    Name remainingName = e.getRemainingName();
                    if (remainingName != null && configurationNamingContext.equalsIgnoreCase(remainingName.toString())) {
                        s_log.trace("Ignored referral to configurationNamingContext itself");
                    } else {
                        s_log.trace("Ignored referral", e);
                    }
                }
                if (!doContinue) {
                    break;
                }

                SearchResult result = resultEnum.next();
                String dn = getAttributeValue(result, "nCName");
                String dnsName = getAttributeValue(result, "dnsRoot");
                String netbiosName = getAttributeValue(result, "nETBIOSName");
                LdapDomainName ldapDomainName = new LdapDomainName(dn, dnsName, netbiosName);
                ldapDomains.add(ldapDomainName);
                s_log.debug("Found LDAP domain " + ldapDomainName);
            }

            // May be empty; the caller treats empty like null and falls back.
            return ldapDomains;
        } finally {
            // Runs on every exit, including when search() threw and resultEnum is still null.
            LdapContextFactory.close(resultEnum);
        }
    }

    /**
     * Find domain names by looking at the attribute 'namingContexts' using simple DN pattern
     * matching. If the attribute contains a DN that includes domain name attributes, e.g. DC=company,DC=com
     * then the domain name is found by the (sanitized) concatenation of all trailing DN domain name parts
     * (DC=company,DC=com -> company.com).
     */
    private static List<LdapDomainName> lookupLdapDomainsFromNamingContexts(
            final RootDSE rootDSE) {
        List<String> namingContexts = rootDSE.getNamingContexts();
        if (CollectionUtil.isEmpty(namingContexts)) {
            s_log.debug("Cannot find any namingContext attribute in the RootDSE");
            return null;
        }
        final ArrayList<LdapDomainName> ldapDomainNames = new ArrayList<>();

        for (String namingContext : namingContexts) {
            String nc = namingContext.toLowerCase();

            // Compared in lower case. Without this skip, "DC=DomainDnsZones,DC=example,DC=com"
            // would yield a separate domain "DomainDnsZones.example.com".
            if (nc.startsWith("cn=configuration") || nc.startsWith("cn=schema")
                    || nc.startsWith("dc=domaindnszones") || nc.startsWith("dc=forestdnszones")) {
                s_log.trace(
                        "Skipping naming context " + namingContext + " when looking up domain names");
                continue;
            }
            s_log.debug("Extracting domain name from DN " + namingContext);
            String dnDomainName = getDomainComponentsFromDistinguishedName(namingContext);
            if (!StringUtil.isEmpty(dnDomainName)) {
                String dnsDomainName = getDnsDomainName(dnDomainName);

                // We have no way to get the NetBIOS name
                String netbiosDomainName = null;

                LdapDomainName domainName =
                        new LdapDomainName(dnDomainName, dnsDomainName, netbiosDomainName);
                if (!ldapDomainNames.contains(domainName)) {
                    ldapDomainNames.add(domainName);
                }
            }
        }
        // Empty, not null, when every naming context was skipped or had no domain components.
        return ldapDomainNames;
    }

    private static SearchControls getSearchControls(final String[] returningAttributes) {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(returningAttributes);
        return searchControls;
    }

    private static String getAttributeValue(final SearchResult result, final String nameAttribute)
            throws NamingException {
        Attributes attrs = result.getAttributes();
        Attribute attr = attrs.get(nameAttribute);
        // Only the first value of a multi-valued attribute is used; a missing attribute gives
        // null.
        Object value = attr != null ? attr.get() : null;
        return value != null ? value.toString() : null;
    }
}
