/*
 * Holds an OpenID Connect provider's discovery metadata, either read from JSON by parse or built
 * from endpoint values by the five-argument constructor. Both paths run setDefaults and then
 * validate, in that order, so the checks in validate see the filled-in lists rather than empty
 * ones. validate throws ServerInitializationException in these cases: issuer,
 * authorization_endpoint, token_endpoint or jwks_uri is empty; the authorization, token or a
 * present userinfo endpoint lacks the https scheme; or 'none' appears among the token endpoint
 * signing algorithms. Other unexpected values only log warnings. JSON properties with no matching
 * field are collected in m_other through the any-setter.
 */
package com.tortenex.server.security.auth.oidc;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.apache.logging.log4j.Logger;

/**
 * An OpenID Connect discovery document. Unknown properties are kept as non-standard extensions, and defaults are set for missing optional properties.
 */
@SuppressWarnings("PMD.BeanMembersShouldSerialize")
class OidcDiscoveryDocument {
	private static final Logger s_log = LogManager.getLogger(OidcDiscoveryDocument.class);

	/**
	 * Must be non-empty or validate throws; OidcProvider exposes it through getIssuer and as the
	 * provider name in its description.
	 */
	@JsonProperty("issuer")
	private String m_issuer;

	@JsonProperty("authorization_endpoint")
	private String m_authorizationEndpoint;

	/**
	 * Same rules as the authorization endpoint: non-empty and https, both enforced in validate.
	 */
	@JsonProperty("token_endpoint")
	private String m_tokenEndpoint;

	// Optional (yet recommended)
	@JsonProperty("userinfo_endpoint")
	private String m_userInfoEndpoint;

	/**
	 * validate only requires this to be non-empty, with no scheme check; OidcProvider turns it
	 * into a URL for fetching signing keys.
	 */
	@JsonProperty("jwks_uri")
	private String m_jwksUri;

	// Optional dynamic registration
	@JsonProperty("registration_endpoint")
	private String m_registrationEndpoint;

	// Recommended
	@JsonProperty("scopes_supported")
	private final ArrayList<String> m_scopesSupported = new ArrayList<>();

	// Required
	@JsonProperty("response_types_supported")
	private final ArrayList<String> m_responseTypesSupported = new ArrayList<>();

	// Optional (primarily used for implicit/hybrid)
	@JsonProperty("response_modes_supported")
	private ArrayList<String> m_responseModesSupported = new ArrayList<>();

	// Required
	@JsonProperty("grant_types_supported")
	private ArrayList<String> m_grantTypesSupported = new ArrayList<>();

	// Optional
	@JsonProperty("acr_values_supported")
	private final ArrayList<String> m_acrValuesSupported = new ArrayList<>();

	// Required
	@JsonProperty("subject_types_supported")
	private final ArrayList<String> m_subjectTypesSupported = new ArrayList<>();

	// Required
	@JsonProperty("id_token_signing_alg_values_supported")
	private final ArrayList<String> m_idTokenSigningAlgValuesSupported = new ArrayList<>();

	/**
	 * This and the following encryption and signing algorithm lists get no defaults and no checks
	 * in this class, so they stay empty when the JSON omits them.
	 */
	@JsonProperty("id_token_encryption_alg_values_supported")
	private final ArrayList<String> m_idTokenEncryptionAlgValuesSupported = new ArrayList<>();

	@JsonProperty("id_token_encryption_enc_values_supported")
	private final ArrayList<String> m_idTokenEncryptionEncValuesSupported = new ArrayList<>();

	@JsonProperty("userinfo_signing_alg_values_supported")
	private final ArrayList<String> m_userinfoSigningAlgValuesSupported = new ArrayList<>();

	@JsonProperty("userinfo_encryption_alg_values_supported")
	private final ArrayList<String> m_userinfoEncryptionAlgValuesSupported = new ArrayList<>();

	@JsonProperty("userinfo_encryption_enc_values_supported")
	private final ArrayList<String> m_userinfoEncryptionEncValuesSupported = new ArrayList<>();

	@JsonProperty("request_object_signing_alg_values_supported")
	private final ArrayList<String> m_requestObjectSigningAlgValuesSupported = new ArrayList<>();

	@JsonProperty("request_object_encryption_alg_values_supported")
	private final ArrayList<String> m_requestObjectEncryptionAlgValuesSupported = new ArrayList<>();

	@JsonProperty("request_object_encryption_enc_values_supported")
	private final ArrayList<String> m_requestObjectEncryptionEncValuesSupported = new ArrayList<>();

	// Required
	@JsonProperty("token_endpoint_auth_methods_supported")
	private ArrayList<String> m_tokenEndpointAuthMethodsSupported = new ArrayList<>();

	// Only relevant if JWT client auth is used in the Token Endpoint
	@JsonProperty("token_endpoint_auth_signing_alg_values_supported")
	private final ArrayList<String> m_tokenEndpointAuthSigningAlgValuesSupported = new ArrayList<>();

	// Optional
	@JsonProperty("display_values_supported")
	private final ArrayList<String> m_displayValuesSupported = new ArrayList<>();

	// Optional
	@JsonProperty("claim_types_supported")
	private ArrayList<String> m_claimTypesSupported = new ArrayList<>();

	// Recommended. User-defined claims may be omitted from the discovery document.
	@JsonProperty("claims_supported")
	private final ArrayList<String> m_claimsSupported = new ArrayList<>();

	// Optional
	@JsonProperty("service_documentation")
	private String m_serviceDocumentation;

	// Optional
	@JsonProperty("claims_locales_supported")
	private final ArrayList<String> m_claimsLocalesSupported = new ArrayList<>();

	// Optional
	@JsonProperty("ui_locales_supported")
	private final ArrayList<String> m_uiLocalesSupported = new ArrayList<>();

	// Not supported
	@JsonProperty("claims_parameter_supported")
	private final boolean m_claimsParameterSupported = false;

	// Not supported
	@JsonProperty("request_parameter_supported")
	private final boolean m_requestParameterSupported = false;

	/**
	 * Initialized to true, unlike the two flags above; no method in this class assigns it.
	 */
	@JsonProperty("request_uri_parameter_supported")
	private final boolean m_requestUriParameterSupported = true;

	@JsonProperty("require_request_uri_registration")
	private final boolean m_requireRequestUriRegistration = false;

	// Optional
	@JsonProperty("op_policy_uri")
	private String m_opPolicyUri;

	// Optional
	@JsonProperty("op_tos_uri")
	private String m_opTosUri;

	// Non-standard extensions
	private final HashMap<String, Object> m_other = new HashMap<>();

	/**
	 * Leaves every field unset or empty for Jackson to fill. Nothing is checked until parse runs
	 * setDefaults and validate on the result, so an instance created here and not passed through
	 * parse is never validated.
	 */
	OidcDiscoveryDocument() {
		// Needed by Jackson
	}

	/**
	 * Builds a document from known endpoints without any JSON; validate at the end throws if a
	 * required endpoint is empty or does not use https.
	 */
	OidcDiscoveryDocument(final String issuer, final String authorizationEndpoint, final String tokenEndpoint, final String userInfoEndpoint, final String jwksUri)
			throws ServerInitializationException {
		m_issuer = issuer;
		m_authorizationEndpoint = authorizationEndpoint;
		m_tokenEndpoint = tokenEndpoint;
		m_userInfoEndpoint = userInfoEndpoint;
		m_jwksUri = jwksUri;
		// Must run before validate so that the grant type check sees the default list
		// [authorization_code, implicit] instead of an empty one.
		setDefaults();

		// Added after setDefaults, which never touches this list, and before validate, whose RS256
		// check would otherwise log a warning.
		m_idTokenSigningAlgValuesSupported.add("RS256");

		validate();
	}

	@JsonAnySetter
	@SuppressWarnings("unused")
	void set(final String name, final Object value) {
		m_other.put(name, value);
	}

	String getIssuer() {
		return m_issuer;
	}

	String getAuthorizationEndpoint() {
		return m_authorizationEndpoint;
	}

	String getTokenEndpoint() {
		return m_tokenEndpoint;
	}

	String getUserInfoEndpoint() {
		return m_userInfoEndpoint;
	}

	String getJwksUri() {
		return m_jwksUri;
	}

	@SuppressWarnings("unused")
	String getRegistrationEndpoint() {
		return m_registrationEndpoint;
	}

	/**
	 * Like every list getter here, returns the document's own list rather than a copy, so adding
	 * to it changes what later readers see.
	 */
	@SuppressWarnings("unused")
	ArrayList<String> getScopesSupported() {
		return m_scopesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getResponseTypesSupported() {
		return m_responseTypesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getResponseModesSupported() {
		return m_responseModesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getGrantTypesSupported() {
		return m_grantTypesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getAcrValuesSupported() {
		return m_acrValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getSubjectTypesSupported() {
		return m_subjectTypesSupported;
	}

	ArrayList<String> getIdTokenSigningAlgValuesSupported() {
		return m_idTokenSigningAlgValuesSupported;
	}

	ArrayList<String> getIdTokenEncryptionAlgValuesSupported() {
		return m_idTokenEncryptionAlgValuesSupported;
	}

	ArrayList<String> getIdTokenEncryptionEncValuesSupported() {
		return m_idTokenEncryptionEncValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getUserinfoSigningAlgValuesSupported() {
		return m_userinfoSigningAlgValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getUserinfoEncryptionAlgValuesSupported() {
		return m_userinfoEncryptionAlgValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getUserinfoEncryptionEncValuesSupported() {
		return m_userinfoEncryptionEncValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getRequestObjectSigningAlgValuesSupported() {
		return m_requestObjectSigningAlgValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getRequestObjectEncryptionAlgValuesSupported() {
		return m_requestObjectEncryptionAlgValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getRequestObjectEncryptionEncValuesSupported() {
		return m_requestObjectEncryptionEncValuesSupported;
	}

	ArrayList<String> getTokenEndpointAuthMethodsSupported() {
		return m_tokenEndpointAuthMethodsSupported;
	}

	ArrayList<String> getTokenEndpointAuthSigningAlgValuesSupported() {
		return m_tokenEndpointAuthSigningAlgValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getDisplayValuesSupported() {
		return m_displayValuesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getClaimTypesSupported() {
		return m_claimTypesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getClaimsSupported() {
		return m_claimsSupported;
	}

	@SuppressWarnings("unused")
	String getServiceDocumentation() {
		return m_serviceDocumentation;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getClaimsLocalesSupported() {
		return m_claimsLocalesSupported;
	}

	@SuppressWarnings("unused")
	ArrayList<String> getUiLocalesSupported() {
		return m_uiLocalesSupported;
	}

	@SuppressWarnings("unused")
	boolean isClaimsParameterSupported() {
		return m_claimsParameterSupported;
	}

	@SuppressWarnings("unused")
	boolean isRequestParameterSupported() {
		return m_requestParameterSupported;
	}

	@SuppressWarnings("unused")
	boolean isRequestUriParameterSupported() {
		return m_requestUriParameterSupported;
	}

	@SuppressWarnings("unused")
	boolean isRequireRequestUriRegistration() {
		return m_requireRequestUriRegistration;
	}

	String getOpPolicyUri() {
		return m_opPolicyUri;
	}

	String getOpTosUri() {
		return m_opTosUri;
	}

	/**
	 * Returns the live map of unrecognized properties, keyed by JSON name, with values as
	 * Jackson's untyped maps, lists, strings, numbers or booleans.
	 */
	HashMap<String, Object> getOther() {
		return m_other;
	}

	/**
	 * Deserializes with a fresh ObjectMapper, then applies defaults before validation. For
	 * example, JSON without grant_types_supported gets [authorization_code, implicit], so the
	 * authorization_code warning is not logged.
	 */
	static OidcDiscoveryDocument parse(final String resultString) throws ServerInitializationException {
		try {
			final ObjectMapper mapper = new ObjectMapper();
			final OidcDiscoveryDocument document = mapper.readValue(resultString, OidcDiscoveryDocument.class);
			document.setDefaults();
			document.validate();
			return document;
		} catch (IOException e) {
			throw new ServerInitializationException("Failed to parse the OpenID Connect discovery document", e);
		}
	}

	private void validate() throws ServerInitializationException {
		// Checked first so the issuer can be logged once it is known to be present.
		if (StringUtil.isEmpty(m_issuer)) {
			throw new ServerInitializationException("The 'issuer' property cannot be empty");
		} else {
			s_log.debug("Validing the discovery document for the provider with issuer '{}'", m_issuer);
		}

		// Emptiness of both endpoints is checked before the scheme checks below, so toLowerCase is
		// never called on null.
		if (StringUtil.isEmpty(m_authorizationEndpoint)) {
			throw new ServerInitializationException("The 'authorization_endpoint' property cannot be empty");
		}

		if (StringUtil.isEmpty(m_tokenEndpoint)) {
			throw new ServerInitializationException("The 'token_endpoint' property cannot be empty");
		}

		if (!m_authorizationEndpoint.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
			throw new ServerInitializationException("The 'authorization_endpoint' must use the https scheme");
		}

		if (!m_tokenEndpoint.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
			throw new ServerInitializationException("The 'token_endpoint' must use the https scheme");
		}

		if (StringUtil.isEmpty(m_jwksUri)) {
			throw new ServerInitializationException("The 'jwks_uri' property cannot be empty");
		}

		// userinfo_endpoint is optional: an empty value skips the check, but a present one must
		// use https.
		if (!StringUtil.isEmpty(m_userInfoEndpoint) && !m_userInfoEndpoint.toLowerCase(Locale.ENGLISH).startsWith("https://")) {
			throw new ServerInitializationException("The 'userinfo_endpoint' must use the https scheme");
		}

		// This and the next two checks only warn; the document is still accepted.
		if (!m_responseTypesSupported.contains("code")) {
			s_log.warn("The 'response_types_supported' property does not include the value 'code'");
		}

		if (!m_grantTypesSupported.contains("authorization_code")) {
			s_log.warn("The 'grant_types_supported' property does not include the value 'authorization_code'");
		}

		if (!m_idTokenSigningAlgValuesSupported.contains("RS256")) {
			s_log.warn("The 'id_token_signing_alg_values_supported' property does not include the value 'RS256'");
		}

		// This is the only check here that throws because of a value inside a list; an occurrence
		// of 'none' anywhere in the list fails validation.
		for (final String alg : m_tokenEndpointAuthSigningAlgValuesSupported) {
			if ("none".equals(alg)) {
				throw new ServerInitializationException("The value 'none' must not be used as value of the '" + "token_endpoint_auth_signing_alg_values_supported" + "' property");
			}
		}
	}

	/**
	 * Each block acts only when its list is empty and replaces the list with a new one, which is
	 * why these four fields are not final. The values it sets are the ones OpenID Connect
	 * Discovery defines for an omitted property.
	 */
	private void setDefaults() {
		if (CollectionUtil.isEmpty(m_responseModesSupported)) {
			s_log.trace("Setting the default supported response modes");
			m_responseModesSupported = new ArrayList<>();
			m_responseModesSupported.add("query");
			m_responseModesSupported.add("fragment");
		}

		if (CollectionUtil.isEmpty(m_grantTypesSupported)) {
			s_log.trace("Setting the default supported grant types");
			m_grantTypesSupported = new ArrayList<>();
			m_grantTypesSupported.add("authorization_code");
			m_grantTypesSupported.add("implicit");
		}

		// A provider that lists no token endpoint auth methods ends up with [client_secret_basic],
		// which OidcProvider then selects when nothing is configured.
		if (CollectionUtil.isEmpty(m_tokenEndpointAuthMethodsSupported)) {
			s_log.trace("Setting the default supported Token Endpoint authentication methods");
			m_tokenEndpointAuthMethodsSupported = new ArrayList<>();
			m_tokenEndpointAuthMethodsSupported.add("client_secret_basic");
		}

		if (CollectionUtil.isEmpty(m_claimTypesSupported)) {
			s_log.trace("Setting the default supported claim types");
			m_claimTypesSupported = new ArrayList<>();
			m_claimTypesSupported.add("normal");
		}
	}
}
