/*
 * Builds an external-authentication configuration from command-line arguments and stores it under
 * "security.external-auth" in the writable configuration. run first turns the comma-separated host
 * list into a set. It then calls validateArguments to reject conflicting identity-source options
 * and malformed regular expressions. Next it picks one identity source in a fixed order: request
 * attribute, header, cookie, custom authenticator class, authentication filter, and otherwise the
 * REMOTE_USER attribute. The remaining flags and an allowed-hosts sub-configuration are copied in
 * before a single setProperty call, and warnings go to standard error and, for some, to the
 * logger.
 */
package com.tortenex.server.config.tool;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.Option;
import com.tortenex.server.config.WritableConfigurationProperties;
import com.tortenex.server.security.ExternalAuthSourceType;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.security.config.AllowedHostsConfiguration;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.security.config.ExternalAuthConfiguration.DeclaredAuthMethod;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;

@Command(
		name = "config-external-auth", 
		nameAliases = { "config-delegate-auth" }, 
		group = "Authentication", 
		properties = { 
				"m_configFile", "m_bootstrapConfigFile", 
				"m_enabled", "m_declaredAuthMethod", "m_requestAttribute", "m_requestHeader", "m_requestCookie", 
				"m_customAuthenticatorClassName", "m_useAuthenticationFilter", "m_expression", "m_downcaseEnabled", "m_requireTLS", 
				"m_allowedHosts", "m_allowedIpRegexps", "m_customAuthenticatorInitParameters" })
@CommandHelp(resourceBundle = "com.tortenex.server.config.tool.ConfigExternalAuthCommand")
public class ConfigExternalAuthCommand extends AbstractConfiguratorCommand {
	// Receives the debug message for the REMOTE_USER fallback and the warnings that are also
	// printed to standard error.
	private static final Logger s_log = LogManager.getLogger(ConfigExternalAuthCommand.class.getName());

	// Defaults to true, so external authentication is switched on unless the flag is given as
	// false; it also controls the open-to-any-host warning in run.
	@CommandArgument(
			labels = { "-e", "--enabled" }, 
			flag = true, 
			required = false, 
			defaultValue = "true")
	@CommandArgumentHelp(sectionKey = "arg.enabled")
	private boolean m_enabled;

	// Defaults to "NTLM", so unless the value is empty a declared method is always parsed and set;
	// only WEB_AUTH leads to the extra proxy instruction at the end of run.
	@CommandArgument(
			labels = { "-m", "--declared-auth-method" }, 
			flag = true, 
			required = false, 
			defaultValue = "NTLM")
	@CommandArgumentHelp(sectionKey = "arg.declared-auth-method")
	private String m_declaredAuthMethod;

	// First in the source-selection chain in run; validateArguments rejects it together with any
	// other source option.
	@CommandArgument(
			labels = { "-a", "--request-attribute" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.attribute", autoDocument = false)
	private String m_requestAttribute;

	@CommandArgument(
			labels = { "-r", "--request-header" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.header")
	private String m_requestHeader;

	@CommandArgument(
			labels = { "-o", "--request-cookie" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.cookie")
	private String m_requestCookie;

	@CommandArgument(
			labels = { "-n", "--custom-authenticator-class-name" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.custom-authenticator-class-name")
	private String m_customAuthenticatorClassName;

	@CommandArgument(
			labels = { "-f", "--use-authentication-filter" }, 
			flag = true, 
			required = false, 
			defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.use-authentication-filter")
	private boolean m_useAuthenticationFilter;

	@CommandArgument(
			labels = { "-x", "--expression" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.expression")
	private String m_expression;

	@CommandArgument(
			labels = { "-d", "--downcase" }, 
			flag = true, 
			required = false, 
			defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.downcase")
	private boolean m_downcaseEnabled;

	@CommandArgument(
			labels = { "-s", "--require-tls" }, 
			labelAliases = { "--require-ssl" },
			flag = true, 
			required = false, 
			defaultValue = "false")
	@CommandArgumentHelp(sectionKey = "arg.require-tls")
	private boolean m_requireTLS;

	// Comma-separated list; run drops empty pieces and trims the rest, so "hostA,,hostB " becomes
	// {"hostA", "hostB"}.
	@CommandArgument(
			labels = { "-h", "--allowed-hosts" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.hosts")
	private String m_allowedHosts;

	// Each entry must compile as a regular expression (checked in validateArguments); being a set,
	// repeated -R values collapse into one.
	@CommandArgument(
			labels = { "-R" }, 
			flag = true, 
			required = false)
	@CommandArgumentHelp(sectionKey = "arg.ip-regexps")
	private HashSet<String> m_allowedIpRegexps = new HashSet<String>();

	// Used only when a custom authenticator class is the chosen source, where it is passed through
	// SecurityUtils.encryptApiParameters before storage; given without a class name it only
	// produces a warning.
	@CommandArgument(
			labels = { "-I" },
			flag = true, 
			required = false )
	@CommandArgumentHelp(sectionKey = "arg.custom-authenticator-init-parameters", autoDocument = false)
	private HashMap<String,String> m_customAuthenticatorInitParameters = new HashMap<String,String>();

	@Override
	protected boolean run(WritableConfigurationProperties configProps) throws CommandException {
		HashSet<String> allowedHosts = new HashSet<String>();
		if (!StringUtil.isEmpty(m_allowedHosts)) {
			// The emptiness check runs before trimming, so each non-empty piece is stored in
			// trimmed form.
			for (String allowedHost : m_allowedHosts.split(",")) {
				if (!StringUtil.isEmpty(allowedHost)) {
					allowedHosts.add(allowedHost.trim());
				}
			}
		}

		// Runs before any configuration object is built, so a CommandException here leaves
		// configProps unchanged.
		validateArguments();

		final ExternalAuthConfiguration externalAuthConfig = new ExternalAuthConfiguration();

		// An empty value leaves the declared method unset on the new configuration.
		if (!StringUtil.isEmpty(m_declaredAuthMethod)) {
			DeclaredAuthMethod declaredAuthMethod = null;
			try {
				// A parse failure is turned into a CommandException that lists the four supported
				// methods.
				declaredAuthMethod = DeclaredAuthMethod.parse(m_declaredAuthMethod);
			} catch (IllegalArgumentException iae) {
				throw new CommandException("Error: invalid authentication method: '" + m_declaredAuthMethod +
								"'\nSupported authentication methods values are: " +
								DeclaredAuthMethod.CLIENT_CERT_AUTH + ", " + DeclaredAuthMethod.NTLM_AUTH + ", " +
								DeclaredAuthMethod.KERBEROS_AUTH + " and " + DeclaredAuthMethod.WEB_AUTH, iae);

			}
			externalAuthConfig.setDeclaredAuthMethod(declaredAuthMethod);
		}

		// validateArguments has already rejected combinations, so at most one explicit source
		// matches here; the final else covers the case where none was given.
		if (!StringUtil.isEmpty(m_requestAttribute)) {
			externalAuthConfig.setSourceType(ExternalAuthSourceType.ATTRIBUTE);
			externalAuthConfig.setSourceName(m_requestAttribute);
		} else if (!StringUtil.isEmpty(m_requestHeader)) {
			externalAuthConfig.setSourceType(ExternalAuthSourceType.HEADER);
			externalAuthConfig.setSourceName(m_requestHeader);
		} else if (!StringUtil.isEmpty(m_requestCookie)) {
			externalAuthConfig.setSourceType(ExternalAuthSourceType.COOKIE);
			externalAuthConfig.setSourceName(m_requestCookie);
		}  
		else if (!StringUtil.isEmpty(m_customAuthenticatorClassName)) {
			try {
				// Used only as a presence check, which also runs the class's static
				// initialisation; any failure just warns, so the configuration can be written
				// before the class is deployed.
				Class.forName(m_customAuthenticatorClassName);
			} catch (ClassNotFoundException | LinkageError | RuntimeException e) {
				String message = "Warning: The specified CustomAuthenticator class '" + m_customAuthenticatorClassName + "' isn't currently on the classpath.";
				s_log.warn(message, e);
				System.err.println(message);
			}
			externalAuthConfig.setSourceType(ExternalAuthSourceType.CUSTOM_AUTHENTICATOR);
			externalAuthConfig.setSourceName(m_customAuthenticatorClassName);
			// The encrypted parameter map is converted to the option list form expected by the
			// configuration object.
			Map<String,String> parameters = SecurityUtils.encryptApiParameters(m_customAuthenticatorInitParameters);
			externalAuthConfig.setCustomAuthenticatorInitParameters(Option.toList(parameters));
		}
		else if (m_useAuthenticationFilter) {
			externalAuthConfig.setSourceType(ExternalAuthSourceType.AUTHENTICATION_FILTER);
			// The filter source has no name, so null is stored explicitly.
			externalAuthConfig.setSourceName(null);
			System.err.println("Warning: The Authentication Filter API is deprecated and will be removed in a future release. " + 
							   "Please use a CustomAuthenticator, a CustomWebAuthenticator or a custom login page (depending on the use case) instead.");
		} else {
			s_log.debug("No --request-attribute, --request-header or --request-cookie argument given, using the " +
					"REMOTE_USER" + " request attribute");

			// Fallback when no source option was given: the user name is read from the REMOTE_USER
			// request attribute.
			externalAuthConfig.setSourceType(ExternalAuthSourceType.ATTRIBUTE);
			externalAuthConfig.setSourceName("REMOTE_USER");
		}
		
		
		externalAuthConfig.setEnabled(m_enabled);
		// Already checked as a valid regular expression; stays null when -x was not given.
		externalAuthConfig.setExpression(m_expression);
		externalAuthConfig.setDowncaseEnabled(m_downcaseEnabled);
		externalAuthConfig.setRequireTLS(m_requireTLS);
		
		// The allowed-hosts sub-configuration is always attached, even when both sets are empty.
		AllowedHostsConfiguration allowedHostsConfig = new AllowedHostsConfiguration();
		allowedHostsConfig.setAllowedHosts(allowedHosts);
		allowedHostsConfig.setAllowedIpRegexps(m_allowedIpRegexps);
		externalAuthConfig.setAllowedHostsConfig(allowedHostsConfig);

		// Only warns; an enabled configuration without host or IP restrictions is still written.
		if (m_enabled && CollectionUtil.isEmpty(allowedHosts) && CollectionUtil.isEmpty(m_allowedIpRegexps)) {
			System.err.println("Security Warning: External Authentication will be enabled and the service will be open " +
					"to ANY host. Consider locking down the service by specifying the --allowed-hosts argument " +
					"and/or one or more -R arguments.");
		}

		try {
			// The whole configuration is written in one call; a ConfigurationException is wrapped
			// so the command reports failure.
			configProps.setProperty("security.external-auth", externalAuthConfig);
		} catch (ConfigurationException cfge) {
			throw new CommandException("Error updating the External Authentication configuration", cfge);
		}
		System.out.println("Successfully updated the External Authentication configuration");		
		// Reads the method back from the configuration object, so nothing is printed when no
		// method was set.
		if( externalAuthConfig.getDeclaredAuthMethod() == DeclaredAuthMethod.WEB_AUTH) {
			System.out.println("Configure the load balancer or reverse proxy that handles authentication " +
								"to intercept and authenticate requests to /tortenex/sf_security_check_external_auth (and only this path).");
		}
		return true;
	}

	// Checks that the identity-source options are mutually exclusive, that -x and every -R value
	// compile, and warns about -I without a class name. CommandException propagates from here
	// without a throws clause.
	private void validateArguments() {
		// The authentication filter conflicts with any named source.
		if (m_useAuthenticationFilter &&
				(!StringUtil.isEmpty(m_requestAttribute) || !StringUtil.isEmpty(m_requestHeader) || !StringUtil.isEmpty(m_requestCookie) || !StringUtil.isEmpty(m_customAuthenticatorClassName))) {
			throw new CommandException("The --request-attribute, --request-header, --request-cookie, " + 
										 "--custom-authenticator-class-name and " + 
										 "--use-authentication-filter arguments are mutually exclusive");
		}
		// The remaining pairs are checked as a cascade. For example, "-r X -o Y" fails in the
		// header branch, and "-o Y -n C" fails in the last branch.
		if (!StringUtil.isEmpty(m_requestAttribute)) {
			if (!StringUtil.isEmpty(m_requestHeader) || !StringUtil.isEmpty(m_requestCookie) || !StringUtil.isEmpty(m_customAuthenticatorClassName)) {
				throw new CommandException("The --request-attribute, --request-header, --request-cookie, " + 
											"--custom-authenticator-class-name and " + 
											"--use-authentication-filter arguments are mutually exclusive");
			}
		} else if (!StringUtil.isEmpty(m_requestHeader)) {
			if (!StringUtil.isEmpty(m_requestCookie) || !StringUtil.isEmpty(m_customAuthenticatorClassName)) {
				throw new CommandException("The --request-attribute, --request-header, " + 
											" --request-cookie, " +
											"--custom-authenticator-class-name and " + 
										 	"--use-authentication-filter arguments are mutually exclusive");
			}
		} else if (!StringUtil.isEmpty(m_requestCookie) && !StringUtil.isEmpty(m_customAuthenticatorClassName)) {
			throw new CommandException("The --request-attribute, --request-header, --request-cookie, " + 
										"--custom-authenticator-class-name and " + 
										"--use-authentication-filter arguments are mutually exclusive");
		}

		if (!StringUtil.isEmpty(m_expression)) {
			try {
				// Compiled only to check the syntax; the resulting Pattern is discarded.
				Pattern.compile(m_expression);
			} catch (PatternSyntaxException e) {
				throw new CommandException("The regular expression '" + m_expression + "' is invalid: " + e.getMessage(), e);
			}
		}

		for (String allowedIpRegexp : m_allowedIpRegexps) {
			try {
				Pattern.compile(allowedIpRegexp);
			} catch (PatternSyntaxException e) {
				throw new CommandException("The regular expression '" + allowedIpRegexp + "' is invalid: " + e.getMessage(), e);
			}
		}

		// run ignores the -I parameters unless a class name is given, so this case only warns
		// instead of failing.
		if( StringUtil.isEmpty(m_customAuthenticatorClassName) && m_customAuthenticatorInitParameters.size() > 0 ) {
			String message = "Warning: CustomAuthenticator initialization parameters (-I) specified without " +
					"--custom-authenticator-class-name.";
			s_log.warn( message );
			System.err.println( message );
		}

	}

}
