/*
 * Reads authentication, user directory and domain settings once in the constructor into final
 * flags, then checks them against each other when validate is called. validate first warns about
 * unsupported pairings of authentication method and user directory mode. Unless domains are
 * collapsed or domain mappings are configured, it then compares the current domain name style with
 * those flags. A flagged combination is logged as an error, warning or debug message depending on
 * two options, and in the error case the outcome also depends on whether setStandardError was
 * called before validate.
 */
package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.PostAuthenticationFilterFactory;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.userdir.UserDirectoryMode;
import com.tortenex.server.util.StringUtil;

import java.io.PrintStream;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/** When the domains are not collapsed and there are no custom domain mappings in the Post Authentication Filter
 * configuration, then this class validates the selected domain name style against other server settings.
 */
public class DomainNameStyleValidator {

    private static final Logger s_log = LogManager.getLogger(DomainNameStyleValidator.class.getName());

    /**
     * From user-directory.unsafe-domain-name-style-allowed, default false; when true, a flagged
     * domain name style is reported as a warning instead of an error.
     */
    private final boolean m_unsafeDomainNameStyleAllowed;
    /**
     * Consulted only when the unsafe style is allowed; when true, the warning is logged at debug
     * level instead.
     */
    private final boolean m_suppressUnsafeDomainNameStyleWarning;

    private final boolean m_collapseDomains;

    /**
     * Only null is tested, so any non-null mappings value counts as existing and skips the domain
     * name style check.
     */
    private final boolean m_domainMappingsExist;
    /**
     * False when the configured filter class is the default class or is unset or empty; true for
     * any other class name, which only changes the wording of one message.
     */
    private final boolean m_customPostAuthFilter;

    /**
     * At most one of these is true: the three basic flags need different JAAS names, the two LDAP
     * ones split a single case, and NTLM excludes basic.
     */
    private final boolean m_basicDatabaseAuthMethod;
    private final boolean m_basicLdapAdAuthMethod;
    private final boolean m_basicLdapOtherAuthMethod;
    private final boolean m_basicWindowsNtAuthMethod;
    private final boolean m_ntlmAuthMethod;

    /**
     * At most one of these is true, since they test different provider values and the two LDAP
     * flags split the LDAP case between them.
     */
    private final boolean m_databaseUserDirectoryMode;
    private final boolean m_ldapAdUserDirectoryMode;
    private final boolean m_ldapOtherUserDirectoryMode;
    private final boolean m_windowsNtUserDirectoryMode;

    /**
     * Null until setStandardError is called; while null, an unsafe domain name style throws
     * instead of being printed.
     */
    private PrintStream m_standardError;

    /** Creates a new validator.
     * @param configProps configuration properties
     * @param ldapConfigFactory LDAP configuration factory
     */
    public DomainNameStyleValidator(ConfigurationProperties configProps, LdapConfigFactory ldapConfigFactory) {
        // Every setting is read here once, so configuration changes made after construction are
        // not seen by validate.
        m_unsafeDomainNameStyleAllowed =
                configProps.getBoolean("user-directory.unsafe-domain-name-style-allowed", Boolean.valueOf(false));
        m_suppressUnsafeDomainNameStyleWarning =
                configProps.getBoolean("user-directory.suppress-unsafe-domain-name-style-warning", Boolean.valueOf(false));

        m_collapseDomains = configProps.getBoolean("user-directory.collapse-domains", Boolean.valueOf(false));

        final String filterClass = configProps.getString("security.post-authentication-filter.filter-class");
        m_customPostAuthFilter = !PostAuthenticationFilterFactory.DEFAULT_FILTER_CLASS.equals(filterClass)
                && !StringUtil.isEmpty(filterClass);
        final DomainNameMappings domainNameMappings =
                configProps.getValue("security.post-authentication-filter.domain-name-mappings", DomainNameMappings.class);
        m_domainMappingsExist = domainNameMappings != null;

        final ConfiguredAuthMethod authMethod = configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
        final String jaasConfig = configProps.getString("security.basic.jaas-config");
        final boolean basicAuthMethod = authMethod == ConfiguredAuthMethod.BASIC_AUTH;
        // The JAAS configuration name picks the basic variant; for example, basic auth with
        // TortenexLDAP sets neither of these two flags but enables the LDAP branch below.
        m_basicDatabaseAuthMethod = basicAuthMethod && "TortenexDBLogin".equals(jaasConfig);
        m_basicWindowsNtAuthMethod = basicAuthMethod && "TortenexWindows".equals(jaasConfig);
        m_ntlmAuthMethod = authMethod == ConfiguredAuthMethod.NTLM_AUTH;
        final boolean basicLdapAuthMethod = basicAuthMethod && "TortenexLDAP".equals(jaasConfig);
        // LDAP configurations are fetched only for basic LDAP authentication, and the Active
        // Directory test makes exactly one of the two LDAP flags true in that case.
        if (basicLdapAuthMethod) {
            final Set<LdapConfig> authenticationLdapConfigs = ldapConfigFactory.getAuthenticationLdapConfigs();
            m_basicLdapAdAuthMethod = LdapConfigFactory.isActiveDirectorySetup(authenticationLdapConfigs);
            m_basicLdapOtherAuthMethod = !m_basicLdapAdAuthMethod;
        } else {
            m_basicLdapAdAuthMethod = false;
            m_basicLdapOtherAuthMethod = false;
        }

        final UserDirectoryMode userDirectoryMode =
                configProps.getValue("user-directory.provider", UserDirectoryMode.class, UserDirectoryMode.DATABASE);
        m_databaseUserDirectoryMode = userDirectoryMode == UserDirectoryMode.DATABASE;
        final boolean ldapUserDirectoryMode = userDirectoryMode == UserDirectoryMode.LDAP;
        m_windowsNtUserDirectoryMode = userDirectoryMode == UserDirectoryMode.WINDOWS;
        // Same split as for authentication: directory LDAP configurations are fetched only in LDAP
        // mode and sorted into Active Directory or other.
        if (ldapUserDirectoryMode) {
            final Set<LdapConfig> userDirectoryLdapConfigs = ldapConfigFactory.getUserDirectoryLdapConfigs();
            m_ldapAdUserDirectoryMode = LdapConfigFactory.isActiveDirectorySetup(userDirectoryLdapConfigs);
            m_ldapOtherUserDirectoryMode = !m_ldapAdUserDirectoryMode;
        } else {
            m_ldapAdUserDirectoryMode = false;
            m_ldapOtherUserDirectoryMode = false;
        }
    }

    /** Sets the standard error stream. The standard error stream is used to print warnings like the one printed if
     * the authentication method is not supported with the configured user directory mode. If there is no standard
     * error stream, then the warnings are logged as usual but not printed visibly.
     * @param standardError error stream
     */
    public void setStandardError (PrintStream standardError) {
        m_standardError = standardError;
    }

    /** Validates the authentication method and user directory mode and the domain name style against each other.
     * @throws ServerInitializationException if a combination of settings is unsafe
     */
    public void validate() throws ServerInitializationException {
        // Runs on every call, before and independently of the collapse and mapping shortcuts; it
        // only warns and never throws.
        validateAuthenticationMethodAndUserDirectory();

        // Collapsed domains or existing mappings skip the style check entirely, so neither can
        // lead to the exception.
        if (m_collapseDomains) {
            s_log.debug("Any domain name style is allowed when the domains are collapsed");
        } else if (m_domainMappingsExist) {
            s_log.debug("Any domain name style is allowed when Post Authentication Filter domain mappings are created");
        } else {
            validateDomainNamesCompatibility();
        }
    }

    private void validateAuthenticationMethodAndUserDirectory() throws ServerInitializationException {
        // The two Windows NT checks exclude each other; basic Windows NT auth with an LDAP
        // directory gives the first warning, NTLM with a Windows NT directory gives the second.
        if (m_basicWindowsNtAuthMethod && !m_windowsNtUserDirectoryMode) {
            final String msg = "Unsupported combination of authentication method and User Directory mode detected: " +
                    "The Basic/Windows NT authentication method is only supported with the Windows NT User Directory mode";
            s_log.warn(msg);
            if (m_standardError != null) {
                m_standardError.println("Warning: " + msg);
            }
        } else if (!m_basicWindowsNtAuthMethod && m_windowsNtUserDirectoryMode) {
            final String msg = "Unsupported combination of authentication method and User Directory mode detected: " +
                    "The Windows NT User Directory mode is only supported with Basic/Windows NT authentication method";
            s_log.warn(msg);
            if (m_standardError != null) {
                m_standardError.println("Warning: " + msg);
            }
        }

        // Checked separately from the Windows NT pair, so basic database auth with a Windows NT
        // directory prints both this warning and the second Windows NT one.
        if (m_basicDatabaseAuthMethod && !m_databaseUserDirectoryMode) {
            final String msg = "Unsupported combination of authentication method and User Directory mode detected: " +
                    "The Basic/Database authentication method is only supported with the Database User Directory mode";
            s_log.warn(msg);
            if (m_standardError != null) {
                m_standardError.println("Warning: " + msg);
            }
        }
    }

    private void validateDomainNamesCompatibility() throws ServerInitializationException {
        // Stays null when the combination is compatible, in which case nothing is reported.
        String msg = null;
        // DNS style is flagged whenever Windows NT is involved on either the authentication or the
        // directory side.
        if (LdapDomainName.getDomainNameStyle() == DomainNameStyle.DNS) {
            if (m_windowsNtUserDirectoryMode || m_basicWindowsNtAuthMethod) {
                msg = "Potentially incompatible authentication and User Directory domains: Authenticated users may have domain names not recognized by the User Directory. " +
                        "Consider switching to the NetBIOS domain name style or, if that is not possible, collapse the domains, assuming that the User Directory hasn't yet been " +
                        "synchronized with the LDAP directory. It is also possible to align the authentication domains with the User Directory domains by creating custom Post " +
                        "Authentication Filter domain mappings that map all authentication domains to User Directory domains.";
            }
        } else if (LdapDomainName.getDomainNameStyle() == DomainNameStyle.NETBIOS) {
            // NetBIOS style is flagged only for an LDAP directory that is not Active Directory,
            // whatever the authentication method.
            if (m_ldapOtherUserDirectoryMode) {
                msg = "Potentially incompatible authentication and User Directory domains: Authenticated users may have domain names not recognized by the User Directory. " +
                        "Consider switching to the DNS domain name style or, if that is not possible, collapse the domains, assuming that the User Directory hasn't yet been " +
                        "synchronized with the LDAP directory. It is also possible to align the authentication domains with the User Directory domains by creating custom Post " +
                        "Authentication Filter domain mappings that map all authentication domains to User Directory domains.";
            }
        } else {
            // Any other style is flagged only when authentication and directory disagree on Active
            // Directory versus other LDAP, or NTLM meets a non Active Directory LDAP directory; &&
            // binds tighter than ||, so each line is one pair, e.g. basic LDAP against Active
            // Directory with a non Active Directory LDAP directory matches the first.
            if (m_basicLdapAdAuthMethod && m_ldapOtherUserDirectoryMode
                    || m_basicLdapOtherAuthMethod && m_ldapAdUserDirectoryMode
                    || m_ntlmAuthMethod && m_ldapOtherUserDirectoryMode) {
                // With a custom filter, the message also suggests updating that filter to align
                // the domains.
                if (m_customPostAuthFilter) {
                    msg = "Potentially incompatible authentication and User Directory domains: Authenticated users may have domain names not recognized by the User Directory. " +
                            "If the User Directory haven't yet been synchronized with an LDAP directory, then it is recommended to collapse the domains. If that is not possible, then " +
                            "please either update your custom Post Authentication Filter so that it can align the authentication domains with the User Directory domains or create " +
                            "custom Post Authentication Filter domain mappings that map all authentication domains to User Directory domains.";
                } else {
                    msg = "Potentially incompatible authentication and User Directory domains: Authenticated users may have domain names not recognized by the User Directory. " +
                            "If the User Directory hasn't yet been synchronized with an LDAP directory, then it is recommended to collapse the domains. It is also possible to align " +
                            "the authentication domains with the User Directory domains by creating custom Post Authentication Filter domain mappings that map all authentication " +
                            "domains to User Directory domains.";
                }
            }
        }

        if (msg != null) {
            // Severity follows the two options: not allowed gives an error, allowed but not
            // suppressed gives a warning, allowed and suppressed gives only a debug message.
            if (!m_unsafeDomainNameStyleAllowed) {
                final String extendedMsg = msg + " If the authentication and User Directory domains are already aligned, then enable the unsafe-domain-name-style option using " +
                        "the config-userdir command line tool.";
                s_log.error(extendedMsg);
                // Without a stream, validation fails with the exception; with one, the message is
                // printed and the method returns normally, leaving the caller to act on the
                // printed text.
                if (m_standardError == null) {
                    throw new ServerInitializationException("Incompatible authentication and User Directory domains");
                }
                m_standardError.println(extendedMsg + " Without the unsafe-domain-name-style option enabled, the server won't start");
            } else if (!m_suppressUnsafeDomainNameStyleWarning) {
                s_log.warn(msg);
                if (m_standardError != null) {
                    m_standardError.println("Warning: " + msg);
                }
            } else {
                s_log.debug("Suppressed the following warning: " + msg);
            }
        }
    }
}
