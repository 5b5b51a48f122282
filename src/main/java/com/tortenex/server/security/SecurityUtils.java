package com.tortenex.server.security;

import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.security.config.SecurityFilterConfig;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.transform.CredentialTransform;
import com.tortenex.server.util.transform.CredentialTransformFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.util.UriComponentsBuilder;

/**
 * Contains utility methods used by security-related code.
 */
public final class SecurityUtils {

	/**
	 * Not instantiable; only static helpers.
	 */
	private SecurityUtils() {}

	/**
	 * Disables caching of the specified response.
	 * @param response The response to disable caching on.
	 */
	public static void disableCaching(HttpServletResponse response) {
		// Set cache headers that disable all caching of the response.
		response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
		response.setHeader("Pragma", "no-cache"); // HTTP 1.0
		response.setDateHeader("Expires", 0); // Cause entry to expire directly (for compatibility with older HTTP clients).
	}
	
	/**
	 * Returns the URL path to the login page, for the specified client.
	 * 
	 * @param configProps The configuration properties.
	 * @param securityFilterConfig The security filter configuration.
	 * @param authManager The authentication manager.
	 * @param webClient True means that the request was sent on behalf of a web client. False
	 * means that the request does not come from a web client.
	 * @return The login page URL if the client shall be redirected to a login page. Null
	 * is returned if authentication modules shall be invoked to authenticate the request
	 * without any login page (e.g, NTLM or client certificate authentication, etc.).
	 */
	public static String getLoginPageURL(
		ConfigurationProperties configProps,
		SecurityFilterConfig securityFilterConfig,
		AuthenticationManager authManager,
		boolean webClient) {

		// Paths are built under the fixed "/tortenex" prefix, not the request's context path.
		// Example: a non-web client gets "/tortenex/auth/web/initiate".
		UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromPath("/tortenex");
		
		if (webClient) {
			ConfiguredAuthMethod authMethod = configProps.getValue(
				"security.auth-method",
				new ConfiguredAuthMethodXmlConverter());
			
			switch (authMethod) {
			case WEB_AUTH:
				// With at most one provider, and no forced login page, the user is sent to
				// "/tortenex/login-external.html". Otherwise the configured form login page is
				// used.
				if (authManager.getProviders().size() <= 1 &&
					!configProps.getBoolean("security.web-auth.always-show-login-page", false)) {
					// Redirect to the login-external.html page instead of the login page
					uriBuilder.path(SecurityConstants.AUTH_REDIRECTION_PAGE);
				} else {
					uriBuilder.path(securityFilterConfig.getLoginConfig().getFormLoginConfig().getFormLoginPage());
				}
				break;
			case BASIC_AUTH:
				uriBuilder.path(securityFilterConfig.getLoginConfig().getFormLoginConfig().getFormLoginPage());
				break;
			case CLIENT_CERT_AUTH:
			// Null tells the caller to run the authentication modules without any login page.
			case NTLM_AUTH:
			case KERBEROS_AUTH:
				// Return null.
				return null;
			case EXTERNAL_AUTH:
				ExternalAuthConfiguration.DeclaredAuthMethod declaredAuthMethod = configProps.getValue(
					"security.external-auth",
					ExternalAuthConfiguration.class).getDeclaredAuthMethod();

				switch (declaredAuthMethod) {
				case WEB_AUTH:
					// Example result: "/tortenex/sf_security_check_external_auth".
					uriBuilder.pathSegment(SecurityConstants.EXTERNAL_AUTH_LOGIN_ACTION_URL);
					break;
				case CLIENT_CERT_AUTH:
				case NTLM_AUTH:
				case KERBEROS_AUTH:
					// Return null.
					return null;
				default:
					throw new IllegalStateException("Unsupported auth-method: " + declaredAuthMethod);
				}
				
				break;
			default:
				// An auth-method not handled above throws rather than falling back to some page.
				// New enum values must be added here and in getScriptClientAuthMethod.
				throw new IllegalStateException("Unsupported auth-method: " + authMethod);
			}
		} else {
			uriBuilder.pathSegment(SecurityConstants.WEB_AUTH_INIT_PATH);
		}
		
		return uriBuilder.build().toString();
	}

	/**
	 * Returns the name of the authentication method that script clients should use to
	 * log in to the server, based on the configured authentication method.
	 * @param config The configuration properties that contains the configured
	 * authentication method.
	 * @return "sf-web" for web-based authentication, or "sso" for single sign-on.
	 */
	public static String getScriptClientAuthMethod(ConfigurationProperties config) {
		ConfiguredAuthMethod authMethod = config.getValue(
			"security.auth-method",
			new ConfiguredAuthMethodXmlConverter());
		
		// Basic auth is grouped with web auth as "sf-web". External auth is resolved by its
		// declared method, the same way getLoginPageURL resolves it.
		switch (authMethod) {
		case WEB_AUTH:
		case BASIC_AUTH:
			return "sf-web";
		case CLIENT_CERT_AUTH:
		case NTLM_AUTH:
		case KERBEROS_AUTH:
			return "sso";
		case EXTERNAL_AUTH:
			ExternalAuthConfiguration.DeclaredAuthMethod declaredAuthMethod = config.getValue(
				"security.external-auth",
				ExternalAuthConfiguration.class).getDeclaredAuthMethod();

			switch (declaredAuthMethod) {
			case WEB_AUTH:
				return "sf-web";
			case CLIENT_CERT_AUTH:
			case NTLM_AUTH:
			case KERBEROS_AUTH:
				return "sso";
			default:
				throw new IllegalStateException("Unsupported auth-method: " + declaredAuthMethod);
			}
		default:
			throw new IllegalStateException("Unsupported auth-method: " + authMethod);	
		}
	}
	
	/**
	 * Returns a value indicating if web/form-based authentication shall be used when
	 * automatically attempting to authenticate the request using external authentication
	 * modules, after the user has selected to login using automatic authentication
	 * (e.g. from the login page).
	 * 
	 * <p>True is returned if the authentication manager supports web authentication,
	 * or if the Basic authentication login page is configured by the administrator and
	 * Basic web authentication is not disabled. Otherwise false is returned.</p>
	 * 
	 * @param configProps The security configuration properties.
	 * @param authManager The current authentication manager.
	 * @return True if web-based (form) authentication shall be used, or false if other
	 * simpler authentication methods (e.g. NTLM) shall be used instead.
	 */
	public static boolean shouldUseWebAuthentication(
		ConfigurationProperties configProps,
		AuthenticationManager authManager) {
		
		// Web authentication support wins even when "security.basic.web-disabled" is true.
		if (authManager.isWebAuthenticationSupported())
			return true;
		
		if (configProps.getBoolean("security.basic.web-disabled", false))
			return false;
		
		if (!StringUtil.isEmpty(configProps.getString("security.basic.login-page")))
			return true;
		
		return false;
	}
	
	/**
	 * Checks if the current user principal is the 'anonymous' user.
	 *
	 * @return True if the 'anonymous' user is logged in.
	 * False if not logged in or logged in as another user.
	 */
	public static boolean isAnonymousUser() {
		UserPrincipalImpl userPrincipal = RequestContext.getAuthenticatedPrincipal();
		if (userPrincipal == null)
			return false;	// Not authenticated
		// The anonymous user is recognised only by the domain name "ANONYMOUS", compared
		// case-sensitively.
		return "ANONYMOUS".equals(userPrincipal.getDomainName());
	}
	
	/**
	 * Checks if there is a logged in user.
	 *
	 * @return True if logged in as a user.
	 * False if not logged in.
	 */
	public static boolean isLoggedIn() {
		return RequestContext.getAuthenticatedPrincipal() != null;
	}
	
	/**
	 * Returns a copy of the specified parameters where the values of parameters whose
	 * names end with the sensitive suffix are encrypted.
	 */
	public static Map<String, String> encryptApiParameters(Map<String, String> rawParameters) {
		CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
		Map<String, String> parameters = new LinkedHashMap<>();
		// Input order is kept through the LinkedHashMap. The suffix match is case-sensitive:
		// "password[SENSITIVE]" is encrypted, while "password[sensitive]" is copied unchanged. A
		// null key throws NullPointerException.
		for (Map.Entry<String, String> entry : rawParameters.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.endsWith(SENSITIVE_PARAMETER_NAME_SUFFIX)) {
				String encryptedValue = ct.encrypt(value);
				parameters.put(key, encryptedValue);
			} else
				parameters.put(key, value);
		}
		return parameters;
	}
	
	/**
	 * Returns a copy of the specified parameters where the values of parameters whose
	 * names end with the sensitive suffix are decrypted.
	 */
	public static Map<String, String> decryptApiParameters(Map<String, String> rawParameters) {
		CredentialTransform ct = CredentialTransformFactory.getInstance().getCredentialTransform();
		Map<String, String> parameters = new LinkedHashMap<>();
		// Keys keep their suffix in both directions, so the output of encryptApiParameters can be
		// passed straight back here.
		for (Map.Entry<String, String> entry : rawParameters.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key.endsWith(SENSITIVE_PARAMETER_NAME_SUFFIX)) {
				String decryptedValue = ct.decrypt(value);
				parameters.put(key, decryptedValue);
			} else
				parameters.put(key, value);
		}
		return parameters;
	}
	
	/**
	 * Removes carriage return and line feed characters from the specified value, so that
	 * user input written to the log cannot forge additional log lines.
	 */
	public static String filter(String value) {
		// A null value throws NullPointerException. Only CR and LF are removed; for example
		// "a\r\nb" becomes "ab".
		return value.replaceAll("[\r\n]", "");
	}
	
	/**
	 * The name suffix of parameters with sensitive values.
	 */
	public static final String SENSITIVE_PARAMETER_NAME_SUFFIX = "[SENSITIVE]";
}
