/*
 * Builds the server's set of LDAP configurations, either from configuration properties or from a
 * given list, and prepares each one in use before the server starts. It works out which
 * configurations the User Directory and Basic Authentication reference. It then opens a connection
 * to each referenced configuration once to read rootDSE metadata, check its context names and
 * build its domain name map, and stores the results back on that configuration object. The steps
 * must run in this order: deserialize all configurations, resolve references by id, contact each
 * referenced server, then check the two usage sets for domain name collisions, since that check
 * reads the mappings set during contact. A NamingException while contacting a referenced
 * configuration aborts construction with ServerInitializationException.
 */
package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.config.Option;
import com.tortenex.server.jaas.config.AppConfigurationsXmlAdapter;
import com.tortenex.server.jaas.config.JAASConfiguration;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.userdir.ldap.LdapProvider;
import com.tortenex.server.userdir.ldap.LdapProviderConfiguration;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.AppConfigurationEntry;
import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/*
 Class for looking up LDAP Configurations. The LDAP configurations are
 looked up once, to enable synchronous access during the lifetime of the Server instance.
 These lookups will be done during Server start-up, and the LDAP server(s) must
 be available at that time.
*/
public class LdapConfigFactory {
    /**
     * Attribute requested when normalizing manually configured DNs. Its returned value, not the
     * user-typed DN, becomes the key of the domain name map.
     */
    private static final String DISTINGUISHED_NAME_ATTRIBUTE = "distinguishedName";
    /**
     * Arguments are scope, count limit, time limit, returned attributes, return-object flag and
     * dereference flag. Object scope with a count limit of 1 returns at most the base entry
     * itself, and a JNDI time limit of 0 means no time limit.
     */
    private static final SearchControls SEARCH_CONTROLS_OBJECT_LEVEL_SCOPE_WITH_DN_ATTRIBUTE =
        new SearchControls
        (SearchControls.OBJECT_SCOPE,
         1,
         0,
         new String[]{DISTINGUISHED_NAME_ATTRIBUTE}, false, false);
    /**
     * Used only to probe whether a context name can be searched. At most one result is allowed and
     * no attributes are returned, because the results are never read.
     */
    private static final SearchControls SEARCH_CONTROLS_ONE_LEVEL_SCOPE_WITHOUT_ATTRIBUTES =
        new SearchControls
        (SearchControls.ONELEVEL_SCOPE,
         1,
         0,
         new String[0], false, false);
    /**
     * Fallback for the user-directory.ldap-reconnect-timescale property, passed to createContext
     * together with the attempt count.
     */
    private static final long DEFAULT_RECONNECT_TIMESCALE = 60000;
    private static final int DEFAULT_MAX_ATTEMPTS = 4;
    private static final Logger s_log = LogManager.getLogger(LdapConfigFactory.class.getName());

    // All LDAP configurations
    private final Map<String, LdapConfig> m_ldapConfigs;

    // All LDAP configurations referenced by the server's LDAP configuration
    private final Set<LdapConfig> m_referencedLdapConfigs;

    // The LDAP configurations referenced for authentication
    private final Set<LdapConfig> m_authenticationLdapConfigs;

    // The LDAP configurations referenced by the User Directory
    private final Set<LdapConfig> m_userDirectoryLdapConfigs;

    // Initialize using configuration properties
    public LdapConfigFactory(ConfigurationProperties configProps) throws ServerInitializationException {
        // The helper methods are static because arguments to this(...) cannot touch instance state
        // before the delegated constructor runs. Missing properties fall back to 60000 and 4.
        this(configProps, getReconnectTimeScale(configProps), getMaxAttempts(configProps));
    }

    /**
     * Reads the value passed as the first argument of createContext during initialization.
     */
    private static long getReconnectTimeScale(ConfigurationProperties configProps) {
        return configProps.getLong("user-directory.ldap-reconnect-timescale", DEFAULT_RECONNECT_TIMESCALE);
    }

    private static int getMaxAttempts(ConfigurationProperties configProps) {
        return configProps.getInteger("user-directory.ldap-initial-max-attempts", DEFAULT_MAX_ATTEMPTS);
    }

    /**
     * Every field is assigned here, and every referenced server is contacted before the
     * constructor returns, so a created factory always holds initialized configurations.
     */
    public LdapConfigFactory(ConfigurationProperties configProps,
                             long reconnectTimeScale, int maxAttempts)
        throws ServerInitializationException {
        s_log.debug("Creating the " + LdapConfigFactory.class.getSimpleName());

        // Configure the creation of domain prefixes from domain names for Group names
        List<String> domainNameAttributes =
            configProps.getStringValues("security.domain-name-attributes.attribute");
        // When the property yields no values, nothing is set and LdapDomainUtil keeps whatever
        // attributes it already holds.
        if (!CollectionUtil.isEmpty(domainNameAttributes)) {
            LdapDomainUtil.setDomainNameAttributes(domainNameAttributes);
        }

        // All configurations are loaded first, because the reference calculation below resolves
        // ids against this map.
        m_ldapConfigs = getLdapConfigs(configProps);
        // The three sets must exist before calculateReferencedLdapConfigs, which adds into them
        // instead of returning new sets.
        m_referencedLdapConfigs = new HashSet<>();
        m_authenticationLdapConfigs = new HashSet<>();
        m_userDirectoryLdapConfigs = new HashSet<>();
        // Fills the referenced set with the union of the User Directory and Basic Authentication
        // configurations. An id missing from the map aborts construction.
        calculateReferencedLdapConfigs(configProps, m_ldapConfigs);

        // Defaults to true, so connections normally go through
        // LdapUtilities.switchFromGlobalCatalog unless the property disables it.
        boolean switchFromGlobalCatalog =
            configProps.getBoolean("user-directory.ldap-switch-from-global-catalog", true);
        initReferencedLdapConfigs(switchFromGlobalCatalog, reconnectTimeScale, maxAttempts);

        boolean collapseDomains =
            configProps.getBoolean("user-directory.collapse-domains", false);
        // Must follow initReferencedLdapConfigs, because the mappings it compares are only set by
        // initDomainNameMap there.
        validateDomainNameMaps(collapseDomains);
    }

    // Initialize using a list of configurations
    public LdapConfigFactory(List<LdapConfig> ldapConfigs) throws ServerInitializationException {
        s_log.debug("Creating the " + LdapConfigFactory.class.getSimpleName());

        m_ldapConfigs = new HashMap<>();
        for (LdapConfig ldapConfig : ldapConfigs) {
            m_ldapConfigs.put(ldapConfig.getId(), ldapConfig);
        }
        m_referencedLdapConfigs = new HashSet<>(m_ldapConfigs.values());
        m_authenticationLdapConfigs = new HashSet<>(m_ldapConfigs.values());
        m_userDirectoryLdapConfigs = new HashSet<>(m_ldapConfigs.values());
        initReferencedLdapConfigs(true, 1000, 2);
        validateDomainNameMaps(false);
    }

    /**
     * For each referenced configuration this validates it, connects, stores rootDSE metadata,
     * records invalid context names without failing, and builds the domain name map. HashSet order
     * is unspecified, so the order in which servers are contacted is not fixed.
     */
    private void initReferencedLdapConfigs(boolean switchFromGlobalCatalog, long reconnectTimescale, int maxAttempts)
        throws ServerInitializationException {
        s_log.trace("Referenced LDAP configurations: " +
                    CollectionUtil.toString(m_referencedLdapConfigs));
        for (LdapConfig ldapConfig : m_referencedLdapConfigs) {
            ldapConfig.validate();

            // Create a context
            LdapContextFactory contextFactory = null;
            LdapContext context = null;
            try {
                // The switched configuration is only used to open the connection. Metadata,
                // invalid context names and domain mappings are all stored on the original
                // ldapConfig.
                LdapConfig effectiveLdapConfig = switchFromGlobalCatalog ?
                                                 LdapUtilities.switchFromGlobalCatalog(ldapConfig) :
                                                 ldapConfig;
                contextFactory = new LdapContextFactory(effectiveLdapConfig);
                context = contextFactory.createContext(reconnectTimescale, maxAttempts);

                // Retrieve metadata
                initRootDSE(ldapConfig, context);

                // First validate the context names, then retrieve the domain name mappings
                validateContextNames(ldapConfig, context, false);
                // Failures here surface directly as ServerInitializationException, not through the
                // NamingException handler below.
                initDomainNameMap(ldapConfig, context);
            } catch (NamingException e) {
                String msg = "Error initializing run-time properties for LDAP configuration '" +
                             ldapConfig.getId() + "'";
                // The first failing configuration stops the loop, so configurations after it in
                // iteration order are never initialized.
                throw new ServerInitializationException(msg, e);
            } finally {
                // Runs whether initialization succeeded or not. context is still null when the
                // connection could not be created.
                LdapContextFactory.close(context);
            }
        }
    }

    /**
     * The User Directory set is checked before the authentication set. A NetBIOS failure in the
     * first set throws before the second set is examined, and collisions are only detected within
     * one set, never across the two.
     */
    private void validateDomainNameMaps(boolean collapseDomains)
        throws LdapValidationException {
        // If the same domain DNS (or NETBIOS) domain name is mapped to different LDAP domains,
        // then users and Groups coming from multiple LDAP domains will cause problems
        // for either the User Directory and/or authentication functionality.
        s_log.trace("Validating domain name maps for LDAP configurations used by the User Directory");
        validateDomainNameMaps(collapseDomains, m_userDirectoryLdapConfigs, "the User Directory");
        s_log.trace("Validating domain name maps for LDAP configurations used for authentication");
        validateDomainNameMaps(collapseDomains, m_authenticationLdapConfigs, "authentication");
    }

    /**
     * Builds a map from lower-cased domain name to the first configuration that claimed it. A name
     * seen again is only logged and does not throw. Example: configuration A maps "Example.com"
     * and B maps "example.com"; both give the key "example.com", so a warning names B and A. Two
     * DNs in the same configuration mapped to one name also warn, naming that configuration twice.
     */
    private static void validateDomainNameMaps(boolean collapseDomains,
                                               Set<LdapConfig> ldapConfigsToValidate,
                                               String functionality)
        throws LdapValidationException {
        // Keys are DNS or NETBIOS domain names, depending on the selected Domain name style
        Map<String, LdapConfig> mappedDomains = new HashMap<>();
        // Each configuration's mappings come from initDomainNameMap, so this relies on that method
        // having run for every configuration in the set.
        for (LdapConfig ldapConfig : ldapConfigsToValidate) {
            Map<String, LdapDomainName> domainNameMappings = ldapConfig.getDomainNameMappings();
            for (LdapDomainName domainName : domainNameMappings.values()) {
                if (domainName == null) {
                    s_log.warn("LDAP configuration " + ldapConfig.getId() +
                               " has a mapped domain name which is null (ignored)");
                    continue;
                }

                String name;

                // The selected domain name style is either NETBIOS or DNS
                DomainNameStyle domainNameStyle = LdapDomainName.getDomainNameStyle();
                // The style is read through LdapDomainName's static accessor for each mapping, so
                // it is the same global choice for every configuration.
                if (domainNameStyle == DomainNameStyle.NETBIOS) {
                    name = domainName.getNetbiosName();

                    // Without a NETBIOS name, the DNS name is only used when the
                    // "user-directory.collapse-domains" configuration property is enabled
                    if (name == null) {
                        // Without a NetBIOS name, collapse-domains decides the outcome: when
                        // disabled, validation throws; when enabled, the DNS name is used instead.
                        if (!collapseDomains) {
                            String msg =
                                "The selected domain name style is NetBIOS, " +
                                "but the server cannot retrieve any NetBIOS domain names from LDAP " +
                                "configuration '" + ldapConfig.getId() + "' and the " +
                                "'user-directory.collapse-domains' configuration property is not enabled";
                            s_log.error(msg);
                            throw new LdapValidationException(msg);
                        }
                        name = domainName.getDnsName();
                    }
                } else {
                    name = domainName.getDnsName();
                }

                // Keys are compared in lower case, so names differing only in case count as the
                // same domain.
                if (mappedDomains.keySet().contains(name.toLowerCase())) {
                    s_log.warn("LDAP Configurations " + ldapConfig.getId() +
                               " and " + mappedDomains.get(name.toLowerCase()).getId() +
                               " both maps to the same domain '" + name + "' " +
                               "which will cause problems for " + functionality);
                } else {
                    // Only the first configuration to claim a name is recorded, and later warnings
                    // always refer back to it.
                    mappedDomains.put(name.toLowerCase(), ldapConfig);
                }
            }
        }
    }

    /**
     * Returns the live values view of the map, so it reflects the map rather than a snapshot.
     */
    public Collection<LdapConfig> getLdapConfigs() {
        return m_ldapConfigs.values();
    }

    public Set<LdapConfig> getReferencedLdapConfigs() {
        return m_referencedLdapConfigs;
    }

    public Set<LdapConfig> getAuthenticationLdapConfigs() {
        return m_authenticationLdapConfigs;
    }

    public Set<LdapConfig> getUserDirectoryLdapConfigs() {
        return m_userDirectoryLdapConfigs;
    }

    /**
     * Returns null for an unknown id.
     */
    public LdapConfig getLdapConfig(String id) {
        return m_ldapConfigs.get(id);
    }

    // Retrieve all LDAP configurations
    public static Map<String, LdapConfig> getLdapConfigs(ConfigurationProperties configProps)
        throws ServerInitializationException {
        // Read LdapContextRefreshPolicy
        LdapContextRefreshPolicy ldapContextRefreshPolicy =
            configProps.getValue("security.ldap-context-refresh-policy",
                                 LdapContextRefreshPolicy.class,
                                 LdapContextRefreshPolicy.ALWAYS);

        // Keyed by id. A later element with the same id replaces the earlier one. The refresh
        // policy read above defaults to ALWAYS and is applied to every typed configuration.
        Map<String, LdapConfig> ldapConfigs = new HashMap<>();
        List<Element> ldapConfigElements = configProps.getElements("security.ldap.ldap-config");
        // With no elements, an empty map is returned, and any later reference to an id fails
        // during reference resolution.
        if (CollectionUtil.isEmpty(ldapConfigElements)) {
            s_log.info("The server has no LDAP configurations");
            return ldapConfigs;
        }
        for (Element ldapConfigElement : ldapConfigElements) {
            // First deserialize using a base class with the type property
            LdapConfig untypedLdapConfig = deserializeLdapConfig(ldapConfigElement, LdapConfig.class);
            // Each element is deserialized twice: first as the base class only to read its type,
            // then again as the matching subclass, which is the object kept.
            LdapConfig typedLdapConfig = getTypedLdapConfig(ldapConfigElement, untypedLdapConfig);
            // null is returned only for a typeless configuration with the id "default", which is
            // skipped rather than stored.
            if (typedLdapConfig != null) {
                s_log.trace("Deserialized LDAP configuration " + typedLdapConfig);
                ldapConfigs.put(typedLdapConfig.getId(), typedLdapConfig);
                // Set after put on the same object, so the stored entry carries the policy.
                typedLdapConfig.setLdapContextRefreshPolicy(ldapContextRefreshPolicy);
            }
        }
        return ldapConfigs;
    }

    private static LdapConfig getTypedLdapConfig(Element ldapConfigElement,
                                                 LdapConfig untypedLdapConfig)
        throws ServerInitializationException {
        LdapServerType type = untypedLdapConfig.getType();
        if (type == null) {
            // A typeless entry with id "default" is silently skipped, and any other typeless entry
            // aborts start-up.
            if ("default".equals(untypedLdapConfig.getId())) {
                // ignore LDAP configurations with the id "default"
                return null;
            }

            throw new ServerInitializationException("LDAP configuration " + untypedLdapConfig.getId() +
                                                    " has no type property");
        }

        // Four types map to concrete subclasses. Any other enum constant reaches the default
        // branch and aborts.
        switch (type) {
            case ACTIVE_DIRECTORY: {
                return deserializeLdapConfig(ldapConfigElement,
                                             ActiveDirectoryLdapConfig.class);
            }
            case SUN_ONE: {
                return deserializeLdapConfig(ldapConfigElement,
                                             SunOneDirectoryServerLdapConfig.class);
            }
            case SUN_JAVA_SYSTEM: {
                return deserializeLdapConfig(ldapConfigElement,
                                             SunJavaSystemDirectoryServerLdapConfig.class);
            }
            case CUSTOM: {
                return deserializeLdapConfig(ldapConfigElement,
                                             CustomLdapConfig.class);
            }
            default: {
                // The id is read from the raw element here. When it is absent or empty, the
                // message omits it.
                String id = ldapConfigElement.getChildText("id");
                if (StringUtil.isEmpty(id)) {
                    throw new ServerInitializationException("LDAP configuration has invalid type: " + type);
                }
                throw new ServerInitializationException("LDAP configuration " + id +
                                                        " has invalid type: " + type);
            }
        }
    }

    /**
     * Wraps JAXB failures and names the element's "id" child text in the message. That text may be
     * null if the element has no id.
     */
    private static <T> T deserializeLdapConfig(Element ldapConfigElement,
                                               Class<T> cls)
        throws ServerInitializationException {
        try {
            return JAXBTool.deserialize(ldapConfigElement, cls);
        } catch (JAXBException e) {
            String msg = "Error deserializing LDAP configuration " +
                         ldapConfigElement.getChildText("id");
            throw new ServerInitializationException(msg, e);
        }
    }

    /**
     * Adds to the instance sets rather than returning them. Because they are sets, an id
     * referenced several times is stored once.
     */
    private void calculateReferencedLdapConfigs(ConfigurationProperties configProps,
                                                Map<String, LdapConfig> ldapConfigs)
        throws ServerInitializationException {
        try {
            // Defaults to DATABASE, in which case no User Directory configurations are referenced.
            UserDirectoryMode mode = configProps.getValue("user-directory.provider",
                                                          UserDirectoryMode.class,
                                                          UserDirectoryMode.DATABASE);
            if (mode == UserDirectoryMode.LDAP) {
                // Determine the LDAP configurations referenced directly via
                // the 'ldap' element.
                LdapProviderConfiguration providerConfig =
                    configProps.getValue("user-directory.ldap",
                                         LdapProviderConfiguration.class);
                // Each listed id must exist in the loaded map; the first unknown id aborts.
                List<String> ldapConfigIds = providerConfig.getLdapConfigs();
                for (String ldapConfigId : ldapConfigIds) {
                    LdapConfig ldapConfig = ldapConfigs.get(ldapConfigId);
                    if (ldapConfig == null) {
                        throw new ServerInitializationException("The User Directory references the undefined " +
                                                                "LDAP configuration '" + ldapConfigId + "'");
                    }
                    m_referencedLdapConfigs.add(ldapConfig);
                    m_userDirectoryLdapConfigs.add(ldapConfig);
                }
            }

            // Determine the LDAP configurations referenced via Basic Authentication
            ConfiguredAuthMethod authMethod =
                configProps.getValue("security.auth-method",
                                     new ConfiguredAuthMethodXmlConverter());
            // JAAS entries are only inspected for Basic Authentication. With any other auth
            // method, only the User Directory references count.
            if (authMethod == ConfiguredAuthMethod.BASIC_AUTH) {
                AppConfigurationsXmlAdapter adapter = new AppConfigurationsXmlAdapter(true);
                Class<AppConfigurationsXmlAdapter.AppConfigurations> type =
                    AppConfigurationsXmlAdapter.AppConfigurations.class;
                HashMap<String, ArrayList<AppConfigurationEntry>> appConfigs =
                    configProps.getValue("security.jaas.jaas-configs", type, adapter);
                // The JAAS applications are read from security.jaas.jaas-configs, and the one
                // named by security.basic.jaas-config is picked below.
                JAASConfiguration jaasConfig = new JAASConfiguration(appConfigs);

                // Determine the LDAP configurations referenced for Basic Authentication
                String jaasApplicationConfig = configProps.getString("security.basic.jaas-config");
                AppConfigurationEntry[] appConfigEntries =
                    jaasConfig.getAppConfigurationEntry(jaasApplicationConfig);
                // A null result means the named application is not defined, and nothing is added
                // for authentication.
                if (appConfigEntries == null) {
                    // No LDAP configurations referenced for Basic Authentication
                } else {
                    // Retrieve the LDAP configuration ID from each JAAS configuration entry
                    for (AppConfigurationEntry entry : appConfigEntries) {
                        // Entries whose options lack an ldapConfig value are skipped, so login
                        // modules that do not use LDAP do not affect the sets.
                        Map<String, String> optionsMap = (Map<String, String>) entry.getOptions();
                        String ldapConfigId = optionsMap.get("ldapConfig");
                        if (StringUtil.isEmpty(ldapConfigId)) {
                            continue;
                        }
                        LdapConfig ldapConfig = ldapConfigs.get(ldapConfigId);
                        // A referenced but undefined id aborts, as it does for the User Directory.
                        if (ldapConfig == null) {
                            throw new ServerInitializationException("A JAAS configuration entry references the " +
                                                                    "undefined LDAP configuration '" +
                                                                    ldapConfigId + "'");
                        }
                        m_referencedLdapConfigs.add(ldapConfig);
                        m_authenticationLdapConfigs.add(ldapConfig);
                    }
                }
            }
        } catch (ConfigurationException e) {
            // Any ConfigurationException from the property reads above is wrapped, including a
            // failure after some sets were already partly filled.
            throw new ServerInitializationException("Error retrieving the referenced LDAP configurations", e);
        }
    }

    // Retrieve and map domain names referenced by a given LDAP configuration to their domain prefixes
    static void initDomainNameMap(LdapConfig ldapConfig, LdapContext context)
        throws ServerInitializationException {
        // Builds a map from lower-cased DN to domain names from one of two sources and replaces
        // the configuration's mappings with it.
        s_log.debug("Initializing domain name map for LDAP configuration " +
                    ldapConfig.getId());

        Map<String, LdapDomainName> domainNameMap = new HashMap<>();
        List<Option> domainNameMappings = ldapConfig.getDomainNames();
        // Manually configured mappings take precedence. The server lookup runs only when none are
        // configured.
        if (!CollectionUtil.isEmpty(domainNameMappings)) {
            s_log.debug("Using manually configured domain names for LDAP configuration " +
                        ldapConfig.getId());

            // Use manually configured domain name mappings
            // Domain names are keyed by DN
            ArrayList<LdapDomainName> domainNames = new ArrayList<>();
            for (Option domainNameMapping : domainNameMappings) {
                String dnDomainName = domainNameMapping.getKey();
                // Mappings with an empty DN or destination are skipped with a warning. If every
                // mapping is skipped, an empty map is stored without error.
                if (StringUtil.isEmpty(dnDomainName)) {
                    s_log.warn("Invalid domain name mapping for client certificates: " +
                               "the DN is an empty string (ignored)");
                    continue;
                }
                String destinationDomainName = domainNameMapping.getValue();
                if (StringUtil.isEmpty(destinationDomainName)) {
                    s_log.warn("Invalid domain name mapping for client certificates: " +
                               "the destination domain name is an empty string (ignored)");
                    continue;
                }
                // The match is exact and case-sensitive, so only "TORTENEX" is rejected.
                if ("TORTENEX".equals(destinationDomainName)) {
                    // Mapping onto the reserved internal domain name aborts start-up instead of
                    // being skipped.
                    throw new ServerInitializationException("Error applying manually configured " +
                                                            "domain names for LDAP configuration " +
                                                            ldapConfig.getId() + ": illegal mapping to " +
                                                            "internal " +
                                                            "TORTENEX" + " domain");
                }

                // The domain DNS name and domain NETBIOS name are both populated from the
                // destination domain name. While it might seem strange to populate the NETBIOS domain
                // name from a DNS name, it is done to ensure there is always a valid, non-null
                // NETBIOS name available.
                LdapDomainName ldapDomainName = new LdapDomainName(dnDomainName,     // dn
                                                                   destinationDomainName, // dnsName
                                                                   destinationDomainName); // netbiosName

                s_log.debug("Mapping LDAP domain DN '" + dnDomainName + "' " +
                            "to " + ldapDomainName);
                domainNames.add(ldapDomainName);
            }
            // Normalize the manually configured domain name mappings
            domainNameMap = normalizeDistinguishedNames(ldapConfig, domainNames, context);
        } else {
            s_log.debug("Looking up domain names for LDAP configuration "
                        + ldapConfig.getId());

            // Use domain names looked up from the LDAP server.
            // Domain names are keyed by DN in lower case
            List<LdapDomainName> ldapDomainNameList =
                LdapDomainUtil.lookupLdapDomains(ldapConfig, context);
            // An empty lookup result aborts, since there is no domain to map and the message asks
            // for manual configuration.
            if (CollectionUtil.isEmpty(ldapDomainNameList)) {
                throw new ServerInitializationException("Error retrieving LDAP domain names for " +
                                                        "LDAP configuration " + ldapConfig.getId() + ": " +
                                                        "manual configuration necessary");
            }
            for (LdapDomainName ldapDomainName : ldapDomainNameList) {
                // Keys are lower-cased, so "DC=Example,DC=com" is stored under
                // "dc=example,dc=com".
                domainNameMap.put(ldapDomainName.getDn().toLowerCase(), ldapDomainName);
            }
        }

        s_log.debug("Storing #" + domainNameMap.size() + " domain name mappings " +
                    "for LDAP configuration " + ldapConfig.getId());
        // This replaces any earlier mappings, and validateDomainNameMaps later reads what is
        // stored here.
        ldapConfig.setDomainNameMappings(domainNameMap);
    }

    // Normalize DNs by performing a presence lookup using the manually configured DNs.
    // Existing DNs are retrieved together with their
    // 'distinguishedName' attribute values, which must then be used as
    // lookup keys. This is to normalize the user-provided DNs,
    // for example by establishing the correct casing.
    private static Map<String, LdapDomainName> normalizeDistinguishedNames(
        LdapConfig ldapConfig, List<LdapDomainName> domainNames, LdapContext ldapContext) {
        // Each manual DN is looked up as a base-object search, and the entry returned is keyed by
        // its own distinguishedName. If the search returns no entry without throwing, that mapping
        // is left out of the result. Lookup errors are logged and never abort start-up.
        s_log.debug("Normalizing distinguished names in domain name mappings in LDAP configuration " +
                    ldapConfig.getId());
        HashMap<String, LdapDomainName> normalizedDomainNameMap = new HashMap<>();
        for (LdapDomainName domainName : domainNames) {
            String distinguishedName = domainName.getDn();
            try {
                s_log.trace("Normalizing distinguished name " + distinguishedName);
                // The DN is escaped with LdapUtilities.escapeJndiName before being used as the
                // search base. Object scope with a count limit of 1 yields at most the entry
                // itself.
                NamingEnumeration<SearchResult> enumeration =
                    ldapContext.search(LdapUtilities.escapeJndiName(distinguishedName),
                                       "(objectClass=*)",
                                       SEARCH_CONTROLS_OBJECT_LEVEL_SCOPE_WITH_DN_ATTRIBUTE);
                while (enumeration.hasMoreElements()) {
                    SearchResult result = enumeration.nextElement();
                    String normalizedDistinguishedName =
                        LdapProvider.getAttributeValue(result, DISTINGUISHED_NAME_ATTRIBUTE);
                    // An absent or empty attribute falls back to the full name from the search
                    // result.
                    if (StringUtil.isEmpty(normalizedDistinguishedName)) {
                        // Fall back to the result name when the server
                        // does not return a distinguishedName attribute
                        normalizedDistinguishedName = result.getNameInNamespace();
                    }
                    s_log.trace("Normalizing distinguished name '" + distinguishedName + "' " +
                                "to '" + normalizedDistinguishedName + "'");
                    // Only the DN changes. The DNS and NetBIOS names from the manual mapping are
                    // kept.
                    LdapDomainName normalizedDomainName =
                        new LdapDomainName(normalizedDistinguishedName, domainName.getDnsName(),
                                           domainName.getNetbiosName());
                    // Keys are lower-cased the same way as in the lookup branch, so both sources
                    // produce comparable maps.
                    normalizedDomainNameMap.put(normalizedDistinguishedName.toLowerCase(),
                                                normalizedDomainName);
                }
            } catch (NamingException e) {
                s_log.warn("Error normalizing manually configured domain name mappings " +
                           "for LDAP configuration " + ldapConfig.getId(), e);
                // In case of an error, just fallback to the original domain name
                normalizedDomainNameMap.put(distinguishedName.toLowerCase(), domainName);
            }
        }
        return normalizedDomainNameMap;
    }

    /**
     * Reconnects to every referenced configuration and stops at the first one with an invalid
     * context name, unlike construction, which only records them.
     */
    public void validateReferencedContextNames()
        throws LdapValidationException {
        for (LdapConfig ldapConfig : m_referencedLdapConfigs) {
            validateContextNames(ldapConfig);
        }
    }

    // This method validates context names, such as check that base DNs are configured correctly
    public static void validateContextNames(LdapConfig ldapConfig)
        throws LdapValidationException {
        // Opens a fresh connection with createContext() defaults and without the global catalog
        // switch, then validates in throwing mode.
        LdapContext ldapContext = null;
        try {
            LdapContextFactory contextFactory = new LdapContextFactory(ldapConfig);
            ldapContext = contextFactory.createContext();
            validateContextNames(ldapConfig, ldapContext, true);
        } catch (NamingException e) {
            // Only connection failures are wrapped here. Invalid context names already arrive as
            // LdapValidationException from the inner call.
            throw new LdapValidationException("Error creating a connection " +
                                              "for LDAP configuration " +
                                              ldapConfig.getId(), e);
        } finally {
            LdapContextFactory.close(ldapContext);
        }
    }

    /**
     * Checks all names before deciding, so the stored list and the message cover every invalid
     * name, not just the first. Empty names are marked invalid without a search.
     */
    private static void validateContextNames(LdapConfig ldapConfig,
                                             LdapContext ldapContext,
                                             boolean throwExceptionForInvalidContextNames)
        throws LdapValidationException {
        s_log.debug("Validating context names for LDAP configuration " + ldapConfig.getId());
        List<String> invalidContextNames = new ArrayList<>();
        for (String contextName : ldapConfig.getContextNames()) {
            if (StringUtil.isEmpty(contextName)) {
                // Empty context names are reported as invalid
                s_log.warn("LDAP configuration " + ldapConfig.getId() +
                           " contains an empty context name");
                invalidContextNames.add(contextName);
                continue;
            }
            try {
                s_log.trace("Validating context name " + contextName + " for " +
                            "LDAP configuration " + ldapConfig.getId());
                // The filter matches an object class that is not expected to exist, so a valid
                // base normally returns nothing, while a missing or inaccessible base throws
                // NamingException. The enumeration is closed at once.
                ldapContext.search(LdapUtilities.escapeJndiName(contextName),
                                   "(objectClass=doesNotExist)",
                                   SEARCH_CONTROLS_ONE_LEVEL_SCOPE_WITHOUT_ATTRIBUTES).close();
                // No need to iterate through the result
            } catch (NamingException e) {
                s_log.warn("LDAP configuration " + ldapConfig.getId() +
                           " contains the invalid context name '" + contextName + "'", e);
                invalidContextNames.add(contextName);
            }
        }

        // Store the invalid context names in the LDAP configuration
        if (invalidContextNames.size() > 0) {
            // Stored even when not throwing. Not called when all names are valid.
            ldapConfig.setInvalidContextNames(invalidContextNames);
            if (throwExceptionForInvalidContextNames) {
                // With two invalid names the message reads "invalid context names"; with one it
                // reads "invalid context name".
                throw new LdapValidationException("LDAP configuration " + ldapConfig.getId() +
                                                  " contains the invalid context name" +
                                                  (invalidContextNames.size() > 1 ? "s" : "") +
                                                  ": " + CollectionUtil.toString(invalidContextNames,
                                                                                 true, false, ", "));
            }
        }
    }

    // Heuristic method for determining if the given LDAP configs correspond to an Active Directory setup
    public static boolean isActiveDirectorySetup(Set<LdapConfig> ldapConfigs) {
        // Starts true and only turns false, so an empty set counts as an Active Directory setup. A
        // set of one ACTIVE_DIRECTORY and one CUSTOM configuration returns false.
        boolean isActiveDirectory = true;
        for (LdapConfig ldapConfig : ldapConfigs) {
            if (ldapConfig.getType() != LdapServerType.ACTIVE_DIRECTORY) {
                isActiveDirectory = false;
            }
        }
        return isActiveDirectory;
    }

    /**
     * Reads rootDSE attributes from the empty name, stores them on the configuration, warns on a
     * type mismatch, then turns feature flags on from the advertised control and extension OIDs.
     */
    static void initRootDSE(LdapConfig ldapConfig, LdapContext context)
        throws NamingException {
        s_log.debug("Retrieving the rootDSE metadata for LDAP configuration '" + ldapConfig.getId() + "'");
        try {
            Attributes attributes = context.getAttributes("", RootDSE.ROOT_DSE_ATTRIBUTES);
            RootDSE rootDSE = new RootDSE(attributes);
            ldapConfig.setRootDSE(rootDSE);

            // Heuristic check that the configured D.S. type matches the metadata
            LdapServerType configuredType = ldapConfig.getType();
            // Null and CUSTOM configured types skip the type check entirely.
            if (configuredType != null &&
                !LdapServerType.CUSTOM.equals(configuredType)) {
                // The check is performed for all LdapServerType values except Custom
                LdapServerType actualType = LdapConfigurator.getLdapServerType(ldapConfig);
                // A mismatch is only logged and never stops start-up. For example, configured
                // SUN_ONE on a server detected as ACTIVE_DIRECTORY gives a warning.
                boolean mismatch = false;
                // When the detected type is SUN_JAVA_SYSTEM, both SUN_ONE and SUN_JAVA_SYSTEM are
                // accepted; the other detected types accept only themselves.
                switch (actualType) {
                    case ACTIVE_DIRECTORY: {
                        // Active Directory can likely be misconfigured
                        // as another type, but not vice versa
                        mismatch = configuredType != LdapServerType.ACTIVE_DIRECTORY;
                        break;
                    }
                    case SUN_ONE: {
                        // Sun ONE can likely be misconfigured
                        // as another type, but not vice versa
                        mismatch = configuredType != LdapServerType.SUN_ONE;
                        break;
                    }
                    case SUN_JAVA_SYSTEM: {
                        // SJSDS can likely be misconfigured
                        // as another type, but not vice versa
                        mismatch = configuredType != LdapServerType.SUN_ONE &&
                                   configuredType != LdapServerType.SUN_JAVA_SYSTEM;
                        break;
                    }
                    case CUSTOM: {
                        break; // Unlikely to ever happen
                    }
                    default: {
                        // IllegalStateException is not a NamingException, so it escapes both this
                        // method's handler and the constructor's handler unwrapped.
                        throw new IllegalStateException("Unknown LdapServerType enum constant: " +
                                                        actualType);
                    }
                }

                if (mismatch) {
                    s_log.warn("The configured LDAP server type " + configuredType + " " +
                               "does not seem to match " +
                               "the actual LDAP server type " + actualType);
                }
            }

            // Detect supported controls
            List<String> supportedControls = rootDSE.getSupportedControls();
            if (CollectionUtil.isEmpty(supportedControls)) {
                // This might occur when no controls are supported,
                // but it's more likely to occur when the supportedControl attribute is not
                // available for a given user.
                s_log.debug("Probing for supported controls failed, no OIDs returned from LDAP server");
            } else {
                // Flags are only set to true, never reset here. OIDs other than the three checked
                // are only traced.
                for (String oid : supportedControls) {
                    s_log.trace("LDAP server supports control OID: " + oid);
                    if ("1.2.840.113556.1.4.319".equals(oid)) {
                        s_log.debug("LDAP server supports PagedResultsControl");
                        ldapConfig.setPagedResultsControlSupported(true);
                    } else if ("2.16.840.1.113730.3.4.9".equals(oid)) {
                        s_log.debug("LDAP server supports VirtualListViewControl");
                        ldapConfig.setVirtualListViewControlSupported(true);
                    } else if ("1.2.840.113556.1.4.473".equals(oid)) {
                        s_log.debug("LDAP server supports SortControl");
                        ldapConfig.setSortControlSupported(true);
                    }
                }
            }

            // Detect supported extensions
            List<String> supportedExtensions = rootDSE.getSupportedExtensions();
            if (CollectionUtil.isEmpty(supportedExtensions)) {
                // This might occur when no extensions are supported,
                // but it's more likely to occur when the supportedExtension attribute is not
                // available for a given user.
                s_log.debug("Probing for supported extension failed, no OIDs returned from LDAP server");
            } else {
                for (String oid : supportedExtensions) {
                    s_log.trace("LDAP server supports extension OID: " + oid);
                    // Only the one extension OID logged as FastBindControl is recognised.
                    if ("1.2.840.113556.1.4.1781".equals(oid)) {
                        s_log.debug("LDAP server supports FastBindControl");
                        ldapConfig.setFastBindControlSupported(true);
                    }
                }
            }
        } catch (NamingException e) {
            s_log.warn("Error retrieving the rootDSE metadata for " +
                       "LDAP configuration '" + ldapConfig.getId() + "'", e);
            // Rethrown after logging so that initReferencedLdapConfigs wraps it in
            // ServerInitializationException with the configuration id.
            throw e;
        }
    }
}
