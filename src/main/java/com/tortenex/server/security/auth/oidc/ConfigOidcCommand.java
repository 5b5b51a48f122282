/*
 * Configuration-tool command that edits the OpenID Connect settings stored under the
 * "security.oidc" property. run first checks the combination of arguments. It then loads the
 * stored configuration or starts an empty one, writes the enabled flag, and removes, adds or
 * updates one provider matched by name before storing the configuration again. Provider settings
 * come from the argument fields; the username claim, scopes and signature flag are compared with a
 * DefaultProvider so that default values are not written. After saving, it reads
 * "security.auth-method" and prints a reminder when that is neither basic nor web auth.
 */
package com.tortenex.server.security.auth.oidc;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.config.tool.AbstractConfiguratorCommand;
import com.tortenex.server.config.tool.Command;
import com.tortenex.server.config.tool.CommandArgument;
import com.tortenex.server.config.tool.CommandArgumentHelp;
import com.tortenex.server.config.tool.CommandException;
import com.tortenex.server.config.tool.CommandHelp;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;

@Command(name = "config-oidc", group = "Authentication", properties = { //$NON-NLS-1$ //$NON-NLS-2$
        "m_configFile", //$NON-NLS-1$
        "m_bootstrapConfigFile",//$NON-NLS-1$
        "m_enabled", //$NON-NLS-1$
        "m_setProvider", //$NON-NLS-1$
        "m_removeProvider", //$NON-NLS-1$
        "m_providerName", //$NON-NLS-1$
        "m_providerEnabled", //$NON-NLS-1$
        "m_providerDiscoveryUrl", //$NON-NLS-1$
        "m_providerClientId", //$NON-NLS-1$
        "m_providerClientSecret", //$NON-NLS-1$
        "m_providerDomainName", //$NON-NLS-1$
        "m_providerUsernameClaim", //$NON-NLS-1$
        "m_providerIdTokenSigningAlg", //$NON-NLS-1$
        "m_providerIdTokenSignatureVerificationDisabled", //$NON-NLS-1$
        "m_providerTokenEndpointAuthMethod", //$NON-NLS-1$
        "m_providerScopes", //$NON-NLS-1$
        "m_providerAuthRequestPromptValue", //$NON-NLS-1$
        "m_providerBgColor" //$NON-NLS-1$
})
@CommandHelp(resourceBundle = "com.tortenex.server.security.auth.oidc.ConfigOidcCommand")
public class ConfigOidcCommand extends AbstractConfiguratorCommand {

    // Expected suffix of a discovery URL; a URL without it only draws a warning during validation
    // and is still accepted.
    private static final String DISCOVERY_DOCUMENT_PATH = "/.well-known/openid-configuration"; //$NON-NLS-1$

    private static final Logger s_log = LogManager.getLogger(ConfigOidcCommand.class.getName());

    // Written into the top-level configuration on every run, including runs that only remove a
    // provider or change nothing else.
    @CommandArgument(labels = {"-e", "--enabled"}, flag = true, required = false, defaultValue = "true") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.enabled")
    private boolean m_enabled;

    // Mutually exclusive with --remove-provider; when set, the provider name, discovery URL,
    // client id and client secret become mandatory.
    @CommandArgument(labels = {"-s", "--set-provider"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.set-provider")
    private boolean m_setProvider;

    @CommandArgument(labels = {"-r", "--remove-provider"}, flag = true, hasExplicitValue = false, required = false, defaultValue = "false") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.remove-provider")
    private boolean m_removeProvider;

    // Key for finding an existing provider; both lookups compare it case-sensitively with
    // String.equals.
    @CommandArgument(labels = {"-n", "--provider-name"}, flag = true, required = false) //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.provider-name", autoDocument = false)
    private String m_providerName;

    @CommandArgument(labels = {"--provider-enabled"}, flag = true, required = false, defaultValue = "true") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.provider-enabled")
    private boolean m_providerEnabled;

    @CommandArgument(labels = {"--provider-discovery-url"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-discovery-url", autoDocument = false)
    private String m_providerDiscoveryUrl;

    @CommandArgument(labels = {"--provider-client-id"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-client-id", autoDocument = false)
    private String m_providerClientId;

    @CommandArgument(labels = {"--provider-client-secret"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-client-secret", autoDocument = false)
    private String m_providerClientSecret;

    @CommandArgument(labels = {"--provider-domain-name"}, flag = true, required = false) //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.provider-domain-name", autoDocument = false)
    private String m_providerDomainName;

    // The default "sub" matches the DefaultProvider username claim; updateProviderConfig and
    // validateArguments both rely on that match to tell a given claim from the filled-in default.
    @CommandArgument(labels = {"--provider-username-claim"}, flag = true, required = false, defaultValue = "sub") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.provider-username-claim")
    private String m_providerUsernameClaim;

    @CommandArgument(labels = {"--provider-id-token-signing-alg"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-id-token-signing-alg", autoDocument = false)
    private String m_providerIdTokenSigningAlg;

    // Stored on a provider only when it differs from the DefaultProvider value, false.
    @CommandArgument(labels = {"--provider-id-token-signature-verification-disabled"}, flag = true, required = false, defaultValue = "false") //$NON-NLS-1$ //$NON-NLS-2$
    @CommandArgumentHelp(sectionKey = "arg.provider-id-token-signature-verification-disabled")
    private boolean m_providerIdTokenSignatureVerificationDisabled;

    // Only client_secret_basic, client_secret_post and client_secret_jwt pass validation, in any
    // letter case, and the value is stored as typed.
    @CommandArgument(labels = {"--provider-token-endpoint-auth-method"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-token-endpoint-auth-method", autoDocument = false)
    private String m_providerTokenEndpointAuthMethod;

    // Defaults equal the DefaultProvider scopes, and the LinkedHashSet keeps the order in which
    // scopes arrive.
    @CommandArgument(labels = {"-S", "--provider-scopes"}, flag = true, required = false, defaultValues = { "openid", "profile", "email" }) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    @CommandArgumentHelp(sectionKey = "arg.provider-scopes")
    private final Set<String> m_providerScopes = new LinkedHashSet<String>();

    @CommandArgument(labels = {"--provider-auth-request-prompt-value"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-auth-request-prompt-value", autoDocument = false)
    private String m_providerAuthRequestPromptValue;

    // Copied into the provider's display properties on --set-provider; the colour string is not
    // checked here.
    @CommandArgument(labels = {"--provider-bg-color"}, flag = true, required = false) //$NON-NLS-1$
    @CommandArgumentHelp(sectionKey = "arg.provider-bg-color")
    private String m_providerBgColor;

    @Override
    protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
        // Validation runs before the stored configuration is read, so a rejected argument
        // combination throws a CommandException before anything is written back.
        validateArguments();

        OidcConfiguration oidcConfig;
        try {
            // Load the previous config
            oidcConfig = configProps.getValue("security.oidc", OidcConfiguration.class); //$NON-NLS-1$
            // A null result is treated as no stored configuration, and an empty one is started
            // instead.
            if (oidcConfig == null) {
                // Create a new config
                oidcConfig = new OidcConfiguration();
            }

            oidcConfig.setEnabled(m_enabled);

            if (m_removeProvider) {
                // A name that matches nothing is not an error: a warning goes to standard error,
                // and the run continues, stores the configuration and returns true.
                final boolean removed = removeProvider(oidcConfig, m_providerName);
                if (removed) {
                    System.out.println("Removed the provider '" + m_providerName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else { // OK, not found
                    s_log.debug("No provider with the name '" + m_providerName + "' found"); //$NON-NLS-1$ //$NON-NLS-2$
                    System.err.println("Warning: no provider with the given name found"); //$NON-NLS-1$
                }
            }

            if (m_setProvider) {
                // Check if we already have an config for the provider
                OidcConfiguration.Provider providerConfig = findPreviousProviderConfig(oidcConfig, m_providerName);
                // Recorded before providerConfig is replaced below, so it still tells whether the
                // provider existed, which picks the "Updated" or "Added" message.
                final boolean updated = providerConfig != null;
                if (providerConfig == null) {
                    // We need to create a new provider configuration to update the configuration for
                    s_log.debug("Creating a new provider configuration"); //$NON-NLS-1$

                    providerConfig = new OidcConfiguration.Provider();

                    // The new provider is appended to the list from getProviders and the list is
                    // set back, so the addition is kept even if getProviders hands out a copy.
                    final List<OidcConfiguration.Provider> providers = oidcConfig.getProviders();
                    providers.add(providerConfig);
                    oidcConfig.setProviders(providers);
                }

                // Update the configuration
                updateProviderConfig(providerConfig);
                if (updated) {
                    System.out.println("Updated the configuration for the provider '" + m_providerName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else {
                    System.out.println("Added the provider '" + m_providerName + "'"); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // Update the config properties with the new or updated config
            configProps.setProperty("security.oidc", oidcConfig);
        }
        catch (ConfigurationException e) {
            // Any ConfigurationException from loading or storing is wrapped in a CommandException
            // with the original message, and the success line below is then not printed.
            throw new CommandException("Error updating the OpenID Connect configuration: " + e.getMessage(), e); //$NON-NLS-1$
        }

        System.out.println("Successfully updated the OpenID Connect configuration"); //$NON-NLS-1$

        // Read after the OIDC settings are stored; the value only decides whether a reminder is
        // printed and does not change what was saved.
        ConfiguredAuthMethod authMethod = configProps.getValue(
                "security.auth-method", new ConfiguredAuthMethodXmlConverter()); //$NON-NLS-1$

        // Notify the user if the authentication method is not appropriate for using OpenID Connect
        if (authMethod != ConfiguredAuthMethod.BASIC_AUTH && authMethod != ConfiguredAuthMethod.WEB_AUTH) {
            // Neither "web-auth" nor "basic-auth"
            System.out.println("Don't forget to set the authentication method to either " //$NON-NLS-1$
                    + "'" + ConfiguredAuthMethod.BASIC_AUTH + "' (to combine OpenID Connect with username/password based authentication) " //$NON-NLS-1$ //$NON-NLS-2$
                    + "or '" + ConfiguredAuthMethod.WEB_AUTH + "' using the '--config-auth' command."); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Returns true on every path that does not throw, including a removal that found nothing.
        return true;
    }

    // Copies the argument fields into an existing or newly created provider. The name, discovery
    // URL, client credentials, domain name, signing alg, token endpoint method, prompt value and
    // colour are passed on every call. The username claim, signature flag and scopes are set only
    // when they differ from a DefaultProvider, so an existing provider keeps its earlier value
    // whenever the argument equals the default. For example, a provider stored with the claim
    // "email" keeps "email" after an update run that leaves the claim at "sub".
    private void updateProviderConfig(OidcConfiguration.Provider providerConfig) {
        // Use the "default" provider config implementation just for use in this method
        final OidcConfiguration.Provider defaultProviderConfig = new DefaultOidcConfiguration.DefaultProvider();

        // Update the associated settings

        providerConfig.setEnabled(m_providerEnabled);

        providerConfig.setName(m_providerName);
        providerConfig.setDiscoveryUrl(m_providerDiscoveryUrl);
        providerConfig.setClientId(m_providerClientId);
        providerConfig.setClientSecret(m_providerClientSecret);

        // This setter and the other unconditional ones below receive null when their argument was
        // omitted.
        providerConfig.setDomainName(m_providerDomainName); // may be null

        // Some optional settings are only updated if they deviate from the default values.

        // Username claim
        if (!defaultProviderConfig.getUsernameClaim().equals(m_providerUsernameClaim)) {
            providerConfig.setUsernameClaim(m_providerUsernameClaim);
        }

        // ID token signing alg
        providerConfig.setIdTokenSigningAlg(m_providerIdTokenSigningAlg); // may be null

        // Signature verification disabled
        if (m_providerIdTokenSignatureVerificationDisabled != defaultProviderConfig.isIdTokenSignatureVerificationDisabled()) {
            // Only true differs from the default false, so this runs only when verification is
            // being turned off.
            providerConfig.setIdTokenSignatureVerificationDisabled(m_providerIdTokenSignatureVerificationDisabled);
        }

        // Authentication Method
        providerConfig.setTokenEndpointAuthMethod(m_providerTokenEndpointAuthMethod); // may be null

        // Scopes
        if (!CollectionUtil.equalsIgnoreOrder(defaultProviderConfig.getScopes(), m_providerScopes)) {
            // The comparison ignores order, so the three default scopes in any order are not
            // written, while any other set, such as "openid" alone, is stored.
            providerConfig.setScopes(m_providerScopes);
        }

        // Auth request prompt parameter
        providerConfig.setAuthRequestPromptValue(m_providerAuthRequestPromptValue); // may be null

        // Display properties
        final OidcConfiguration.Provider.DisplayProperties displayProps = providerConfig.getDisplayProperties();
        // A null colour is passed on when --provider-bg-color was omitted; the edited display
        // properties are set back, as the provider list is in run.
        displayProps.setColor(m_providerBgColor);
        providerConfig.setDisplayProperties(displayProps);
    }

    // Removes the first provider whose name equals providerName and stops there, so later
    // providers with the same name stay. Returns false when none matches, which run reports only
    // as a warning.
    private static boolean removeProvider(OidcConfiguration oidcConfig, String providerName) {
        for(Iterator<OidcConfiguration.Provider> it = oidcConfig.getProviders().iterator(); it.hasNext();) {
            if(it.next().getName().equals(providerName)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    // Linear search that returns the first provider with an equal name, or null, which makes run
    // create and append a new provider.
    private static OidcConfiguration.Provider findPreviousProviderConfig(OidcConfiguration oidcConfig, String providerName) {
        for (OidcConfiguration.Provider providerConfig : oidcConfig.getProviders()) {
            if (providerConfig.getName().equals(providerName)) {
                s_log.debug("Found previous configuration for provider: " + providerName); //$NON-NLS-1$
                return providerConfig;
            }
        }
        s_log.debug("Did not find any previous configuration for provider: " + providerName); //$NON-NLS-1$
        return null;
    }

    // Checks the arguments in a fixed order: the two operations are exclusive, then each
    // operation's mandatory arguments, then the arguments that belong only to --set-provider when
    // that operation is absent, and finally a lone --provider-name. The first failure throws a
    // CommandException.
    private void validateArguments() {
        if (m_setProvider && m_removeProvider) {
            throw new CommandException("The --set-provider and --remove-provider arguments are mutually exclusive");
        }

        if (m_removeProvider) {
            validateMandatoryArgument(m_providerName, "--provider-name", "--remove-provider");
        }

        if (m_setProvider) {
            validateMandatoryArgument(m_providerName, "--provider-name", "--set-provider");
            validateMandatoryArgument(m_providerDiscoveryUrl, "--provider-discovery-url", "--set-provider");
            // Runs only after the mandatory check on the same field. A URL ending in
            // /.well-known/openid-configuration passes silently, while one ending in, say, /auth
            // only triggers the warning.
            if (!m_providerDiscoveryUrl.endsWith(DISCOVERY_DOCUMENT_PATH)) {
                // Only issue a warning, the URL is still accepted
                System.err.println("Warning: The Discovery Document URL does not end with " + DISCOVERY_DOCUMENT_PATH); //$NON-NLS-1$
            }
            validateMandatoryArgument(m_providerClientId, "--provider-client-id", "--set-provider");
            validateMandatoryArgument(m_providerClientSecret, "--provider-client-secret", "--set-provider");

            // Check if unsupported token endpoint auth method provided
            if (m_providerTokenEndpointAuthMethod != null &&
                    !"client_secret_basic".equalsIgnoreCase(m_providerTokenEndpointAuthMethod) &&
                    !"client_secret_post".equalsIgnoreCase(m_providerTokenEndpointAuthMethod) &&
                    !"client_secret_jwt".equalsIgnoreCase(m_providerTokenEndpointAuthMethod)) {
                // The comparison ignores case and null means the argument was not given, so
                // "CLIENT_SECRET_POST" passes while "private_key_jwt" is rejected with the list of
                // supported methods.
                throw new CommandException("Unsupported Token Endpoint authentication method: " + m_providerTokenEndpointAuthMethod
                        + "\nSupported authentication methods are: "
                        + "client_secret_basic" + ", "
                        + "client_secret_post" + " and "
                        + "client_secret_jwt");
            }
        }

        else { // --set-provider is false
            // Verify that options that depends on the --set-provider argument are not specified
            validateForbiddenArgument(m_providerDiscoveryUrl, "--provider-discovery-url");
            validateForbiddenArgument(m_providerClientId, "--provider-client-id");
            validateForbiddenArgument(m_providerClientSecret, "--provider-client-secret");
            validateForbiddenArgument(m_providerDomainName, "--provider-domain-name");
            // The parser fills in the defaults of the username claim and the scopes, so only other
            // values count as given.
            final OidcConfiguration.Provider defaultProviderConfig = new DefaultOidcConfiguration.DefaultProvider();
            // "--provider-username-claim email" without --set-provider throws, while an explicit
            // "sub" passes because it cannot be told apart from the filled-in default.
            if (!defaultProviderConfig.getUsernameClaim().equals(m_providerUsernameClaim)) {
                validateForbiddenArgument(m_providerUsernameClaim, "--provider-username-claim");
            }
            validateForbiddenArgument(m_providerIdTokenSigningAlg, "--provider-id-token-signing-alg");
            validateForbiddenArgument(m_providerTokenEndpointAuthMethod, "--provider-token-endpoint-auth-method");
            // Without --set-provider, "-S profile email openid" passes because it holds the
            // defaults in another order, "-S openid" alone throws, and an empty set passes.
            if (!CollectionUtil.isEmpty(m_providerScopes) && !CollectionUtil.equalsIgnoreOrder(defaultProviderConfig.getScopes(), m_providerScopes)) {
                throw new CommandException("The --provider-scopes argument can only be specified together with the --set-provider argument");
            }
            validateForbiddenArgument(m_providerAuthRequestPromptValue, "--provider-auth-request-prompt-value");
            validateForbiddenArgument(m_providerBgColor, "--provider-bg-color");
        }

        // --provider-name is not among the forbidden arguments checked above, so this check
        // catches it when neither operation is chosen; with either operation it was required
        // instead.
        if (!m_setProvider && !m_removeProvider && !StringUtil.isEmpty(m_providerName)) {
            // A --provider-name is specified, but no operation (--set --remove)
            throw new CommandException("The --provider-name argument can only be specified together with either "
                    + "of the --set-provider or --remove-provider arguments");
        }
    }

    // Throws when the required argument counts as empty under StringUtil.isEmpty; the message
    // names both the argument and the operation that needs it.
    private static void validateMandatoryArgument(String argument, String argumentName, String operationArgumentName) {
        if (StringUtil.isEmpty(argument)) {
            throw new CommandException(String.format("The %s argument must be specified together with the %s argument",
                    argumentName, operationArgumentName));
        }
    }

    // The reverse check rejects any non-empty value, with a message naming --set-provider as the
    // only operation that accepts it.
    private static void validateForbiddenArgument(String argument, String argumentName) {
        if (!StringUtil.isEmpty(argument)) {
            throw new CommandException(String.format("The %s argument can only be specified together with the --set-provider argument",
                    argumentName));
        }
    }
}
