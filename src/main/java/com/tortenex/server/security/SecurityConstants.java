package com.tortenex.server.security;

/**
 * Defines general security-related constants shared between the web authentication filter,
 * the security service, and other classes related to security.
 */
public final class SecurityConstants {

	/**
	 * Not instantiable, and final, so the class only groups constants.
	 */
	private SecurityConstants() {}


	/**
	 * Request header that carries client credentials; HttpServletRequest.getHeader matches header
	 * names case-insensitively, so this spelling also finds lowercase variants.
	 */
	public static final String AUTHORIZATION_HEADER = "Authorization";
	/**
	 * Response header that goes with a 401 status and names the authentication schemes the server
	 * accepts.
	 */
	public static final String WWW_AUTHENTICATE_HEADER = "WWW-Authenticate";
	/**
	 * HTTP method names are case-sensitive, so these must stay upper case to equal what
	 * HttpServletRequest.getMethod() returns.
	 */
	public static final String GET_HTTP_METHOD = "GET";
	public static final String POST_HTTP_METHOD = "POST";
	
	/**
	 * Default auth error page 
	 */
	public static final String DEFAULT_AUTH_ERROR_PAGE = "/autherror.jsp";
	
	/*
	 * Names/paths of servlets/filters and configuration parameters.
	 */

	/**
	 * The path where the form-login action should be posted (relative to the application context path)
	 */
	public static final String FORM_LOGIN_ACTION_URL = "sf_security_check";

	/**
	 * The name of the parameter that holds the username on the login page.
	 */
	public static final String FORM_LOGIN_USERNAME_PARAMETER = "sf_username";

	/**
	 * The name of the parameter that holds the password on the login page.
	 */
	public static final String FORM_LOGIN_PASSWORD_PARAMETER = "sf_password";

	/**
	 * The name of the "Remember Me" checkbox parameter on the login page.
	 */
	public static final String FORM_LOGIN_REMEMBER_ME_PARAMETER = "sf_remember_me";

	/**
	 * The name prefix of custom parameters on the login page. All parameters that starts
	 * with this prefix are copied as request attributes to the authentication context, and
	 * are later available to the authentication module. Also, they are automatically
	 * HTML escaped before used to rebuild the login page after a failed authentication.
	 */
	public static final String FORM_LOGIN_CUSTOM_PARAMETER_PREFIX = "sf_custom_login_";

	/**
	 * The path where to forward browser requests for SSO.
	 */
	public static final String SSO_LOGIN_ACTION_URL = "sf_security_check_sso";

	/**
	 * The path where to forward browser requests from external authentication.
	 */
	public static final String EXTERNAL_AUTH_LOGIN_ACTION_URL = "sf_security_check_external_auth";


	/**
	 * The auth redirection page
	 */
	public static final String AUTH_REDIRECTION_PAGE = "/login-external.html";

	/*
	 * REST API paths
	 */

	/**
	 * The path where web authentication is initiated.
	 */
	public static final String WEB_AUTH_INIT_PATH = "auth/web/initiate";

	/**
	 * The path where the result of the web authentication logic is expected.
	 */
	public static final String WEB_AUTH_SUCCESS_PATH = "auth/web/success";

	/**
	 * The path where the auth module initiates an OIDC authentication with an IdP.
	 */
	public static final String OIDC_AUTH_URI_AUTH_PATH = "auth/oidc/authenticate";
	
	/**
	 * The path where <code>CustomWebAuthentication</code> module can initiate a
	 * custom authentication with an external service.
	 */
	public static final String CUSTOM_WEB_AUTH_URI_PATH = "auth/custom/authenticate";
	
	/**
	 * The path of the OAuth2 authorization endpoint.
	 */
	public static final String OAUTH2_AUTH_ENDPOINT_PATH = "oauth2/auth";
	
	/**
	 * The path of the OAuth2 token endpoint.
	 */
	public static final String OAUTH2_TOKEN_ENDPOINT_PATH = "oauth2/token";
	

	/**
	 * The name of the JSON property in web-based authentication responses that contains
	 * the URL of the login page where the user should be redirected, if the request was
	 * not authenticated.
	 */
	public static final String LOGIN_PAGE_JSON_PROPERTY_NAME = "loginPageUrl";
	
	/**
	 * The password of the keystores
	 */
	public static final String KEYSTORE_PASSWORD = "<keystore-password>";
}
