/*
 * Handles OAuth 2.0 token requests posted to a servlet and exchanges an authorization code,
 * optionally bound by PKCE, for a bearer access token returned as JSON. doPost reads grant_type,
 * dispatches to one handler per grant, and turns any OAuthClientException or RuntimeException into
 * an error response. Only the authorization-code handler issues tokens; the other grants are
 * rejected with UNSUPPORTED_GRANT_TYPE. That handler checks the mandatory parameters, looks the
 * code up through the OAuthManager bean, runs validateRequest, then issues the token and writes it
 * with sendResponse. The static ObjectMapper is the only state shared across requests and is
 * passed to the static response writers.
 */
package com.tortenex.server.security.oauth;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.tortenex.logging.LogManager;
import com.tortenex.server.security.SecurityUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implementation of the Token Endpoint, as defined by RFC
 * 6749, "The OAuth 2.0 Authorization Framework".
 * 
 * Implements the Authorization Code Grant, with PKCE.
 */
public class TokenEndpoint extends HttpServlet {

    /**
     * These parameter names are used both by the mandatory-parameter check and by the comparisons
     * against the stored authorization code, so the two stay in step.
     */
    private static final String REDIRECT_URI = "redirect_uri";
    private static final String CLIENT_ID    = "client_id";

    private static final Logger s_log = LogManager.getLogger(TokenEndpoint.class);

    /**
     * One mapper is reused by all requests; it only serialises the flat parameter maps built by
     * the response helpers.
     */
    private static final ObjectMapper s_mapper = new ObjectMapper();

    public TokenEndpoint() {
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        // This must run, because it stores the config that getServletContext, and therefore
        // getOAuthManager, depends on.
        super.init(config);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            // A missing or unparseable grant_type throws here, before any handler runs, and
            // reaches the catch below like any handler error.
            GrantType grantType = getGrantType(request);
            switch (grantType) {
                case AUTHORIZATION_CODE:
                    handleAuthorizationCodeGrant(request, response);
                    break;
                case CLIENT_CREDENTIALS:
                    handleClientCredentialsGrant(request, response);
                    break;
                case PASSWORD:
                    handleResourceOwnerPasswordCredentialsGrant(request, response);
                    break;
                // The implicit grant is rejected here without a handler, so the client gets a 400
                // with the unsupported-grant error.
                case IMPLICIT:
                    throw new OAuthClientException("The Implicit Grant is not supported", OAuthClientException.Error.UNSUPPORTED_GRANT_TYPE);
                case REFRESH_TOKEN:
                    handleRefreshToken(request, response);
                    break;
                // This is reached only if GrantType has a constant this switch does not list; the
                // RuntimeException is caught below and becomes a 500.
                default:
                    throw new RuntimeException("Internal error: unexpected enum value: " + grantType);
            }
        }
        catch (OAuthClientException e) {
            // SERVER_ERROR is the one OAuth error code answered with a bare 500 and no body; every
            // other code, including INVALID_CLIENT, becomes a 400 with a JSON error object.
            if (e.getError() == OAuthClientException.Error.SERVER_ERROR) {
                s_log.warn("An error occurred while processing the request", e);
                sendServerErrorResponse(response);
            }
            else {
                // Send an error response
                s_log.warn("Invalid access token request", e);
                sendClientErrorResponse(s_mapper, response, e.getError().toString(), e.getErrorDescription());
            }
        }
        catch (RuntimeException e) {
            // This catches unchecked failures, such as the IllegalStateException from
            // calculateCodeChallenge. An IOException is not caught and propagates to the
            // container.
            s_log.error("An unexpected error occurred while processing the request", e);
            sendServerErrorResponse(response);
        }
    }


    // -----------------------------------------
    // Handlers for the different kinds of Grants
    // -----------------------------------------

    /**
     * Process an Access Token Request with the Authorization Code Grant, i.e.
     * "grant_type=authorization_code"
     */
    private void handleAuthorizationCodeGrant(HttpServletRequest request, HttpServletResponse response) throws IOException, OAuthClientException {
        // Validate the parameters required by this grant
        validateMandatoryParameters(request, "code", REDIRECT_URI, CLIENT_ID);

        // The manager is looked up from the Spring context by bean name on each call, and
        // validateRequest does a second lookup.
        OAuthManager oauthManager = getOAuthManager();

        // A null result for an unknown code is passed on and rejected as INVALID_GRANT inside
        // validateRequest, so no null check is needed here.
        AuthorizationCode code = oauthManager.retrieveAuthCode(request.getParameter("code"));
        validateRequest(code, request);

        // A token is issued only after every check in validateRequest has passed without throwing.
        AccessToken at = oauthManager.issueAccessToken(code);
        sendResponse(s_mapper, response, at);
    }

    /**
     * Process an Access Token Request with the Client Credentials Grant, i.e.
     * "grant_type=client_credentials"
     */
    private void handleClientCredentialsGrant(HttpServletRequest request, HttpServletResponse response) throws OAuthClientException {
        // This reports an unsupported grant type, so the client sees the same kind of 400 as for
        // an unrecognised grant_type.
        throw new OAuthClientException("The Client Credentials Grant is not implemented", OAuthClientException.Error.UNSUPPORTED_GRANT_TYPE);
    }

    /**
     * Process an Access Token Request with the Resource Owner Password Credentials
     * Grant, i.e. "grant_type=password"
     */
    private void handleResourceOwnerPasswordCredentialsGrant(HttpServletRequest request, HttpServletResponse response) throws OAuthClientException {
        throw new OAuthClientException("The Resource Owner Password Credentials Grant is not implemented",
                                       OAuthClientException.Error.UNSUPPORTED_GRANT_TYPE);
    }

    /**
     * Process an Access Token Request with a refresh token, i.e.
     * "grant_type=refresh_token"
     */
    private void handleRefreshToken(HttpServletRequest request, HttpServletResponse response) throws OAuthClientException {
        throw new OAuthClientException("Refresh Tokens are not implemented", OAuthClientException.Error.UNSUPPORTED_GRANT_TYPE);
    }


    // ---------------------------
    // Validation helper functions
    // ---------------------------

    /**
     * Validate the request against the given authorization code
     */
    private void validateRequest(AuthorizationCode code, HttpServletRequest request) throws OAuthClientException {
        // Verify that the authorization code is known and valid
        if (code == null) {
            // The null check must come first, because every later step dereferences code.
            throw new OAuthClientException("Unknown or expired authorization code",
                                           OAuthClientException.Error.INVALID_GRANT,
                                           "Unknown or expired authorization code");
        }

        // Verify that the redirect URI matches the one from the initial authorization request
        String redirectUri = request.getParameter(REDIRECT_URI);
        if (!code.getRedirectUri().equals(redirectUri)) {
            // The redirect URIs don't match
            throw new OAuthClientException("Incorrect redirect URI: " + redirectUri,
                                           OAuthClientException.Error.INVALID_GRANT,
                                           "The redirect URI in the request does not match the one given in the request to the Authorization Endpoint");
        }

        // Make sure the client identifier in the request matches the one from the
        // initial authorization request
        String clientId = request.getParameter(CLIENT_ID);
        if (!code.getClientId().equals(clientId)) {
            // The client IDs don't match
            throw new OAuthClientException("Incorrect client: " + clientId,
                                           OAuthClientException.Error.INVALID_GRANT,
                                           "The client ID in the request does not match the one given in the request to the Authorization Endpoint");
        }

        // The client is looked up with the code's client ID, which by this point equals the one in
        // the request.
        OAuthClient client = getOAuthManager().getClient(code.getClientId());
        if (client == null) {
            throw new OAuthClientException("Unknown client: " + clientId, OAuthClientException.Error.INVALID_CLIENT);
        }
        if (client.hasCredentials()) {
            // TODO authenticate the client
            throw new OAuthClientException("Client authentication is not implemented", OAuthClientException.Error.INVALID_CLIENT);
        }

        // If a code challenge was included when the authorization code was issued,
        // check that it matches the code verifier
        String codeChallenge = code.getCodeChallenge();
        // PKCE is enforced only for codes issued with a challenge; a code without one accepts the
        // request whether or not code_verifier is sent.
        if (codeChallenge != null) {
            // Validate that we have a code verifier
            validateMandatoryParameters(request, "code_verifier");
            // The check above guarantees this value is present, so calculateCodeChallenge never
            // receives null.
            String codeVerifier = request.getParameter("code_verifier");
            String calculatedCodeChallenge = calculateCodeChallenge(codeVerifier);
            // The check is an exact match against the stored challenge. For example, a
            // 43-character verifier hashes to 32 bytes, which encode to a 43-character unpadded
            // base64url string.
            if (!codeChallenge.equals(calculatedCodeChallenge)) {
                throw new OAuthClientException("Invalid PKCE code verifier given",
                                               OAuthClientException.Error.INVALID_GRANT,
                                               "The code verifier given in the request is not valid");
            }
        }
    }

    private OAuthManager getOAuthManager() {
        ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        // If the bean is not an OAuthManager, this throws ClassCastException, which doPost turns
        // into a 500.
        return (OAuthManager) context.getBean("oauthManager");
    }


    // ----------------------------
    // Generic helper functions
    // ----------------------------

    /**
     * Checks that all of a list of parameters are present (not null).
     * 
     * @param mandatoryParameters The parameters that must all be present
     * 
     * @throws OAuthClientException if any of the given parameters are not
     *             present
     */
    private static void validateMandatoryParameters(HttpServletRequest request, String... mandatoryParameters) throws OAuthClientException {
        // Parameters are checked in argument order and the loop stops at the first missing one, so
        // a request lacking both code and client_id reports only code.
        for (String parameter : mandatoryParameters) {
            // Only null counts as missing, so an empty value such as "code=" passes.
            if (request.getParameter(parameter) == null) {
                throw new OAuthClientException("No '" + parameter + "' parameter given",
                                               OAuthClientException.Error.INVALID_REQUEST,
                                               "Required parameter is missing: " + parameter);
            }
        }
    }

    private static GrantType getGrantType(HttpServletRequest request) throws OAuthClientException {
        String grantTypeParam = request.getParameter("grant_type");
        if (grantTypeParam == null) {
            // A missing grant_type is an invalid_request, whereas a value that GrantType.parse
            // rejects is an unsupported_grant_type, handled below.
            throw new OAuthClientException("No grant type included", OAuthClientException.Error.INVALID_REQUEST);
        }
        try {
            return GrantType.parse(grantTypeParam);
        }
        catch (IllegalArgumentException e) {
            throw new OAuthClientException("Unknown grant type: " + grantTypeParam,
                                           OAuthClientException.Error.UNSUPPORTED_GRANT_TYPE);
        }
    }

    /**
     * Calculate the Code Challenge from a Code Verifier (from PKCE).
     * 
     * The following logic is used for creating the challenge:
     * 
     * <pre>
     * code_challenge = BASE64URL-ENCODE(SHA256(ASCII(code_verifier)))
     * </pre>
     */
    private static String calculateCodeChallenge(String codeVerifier) {
        try {
            // getBytes replaces characters outside ASCII rather than rejecting them, so such a
            // verifier still hashes without an exception.
            byte[] asciiBytes = codeVerifier.getBytes(Charset.forName("US-ASCII"));
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            md.update(asciiBytes, 0, asciiBytes.length);
            byte[] hash = md.digest();

            // The URL-safe alphabet without '=' padding must match the form of the stored
            // challenge, because the two are compared with equals.
            byte[] base64Bytes = Base64.getUrlEncoder().withoutPadding().encode(hash);
            return new String(base64Bytes, StandardCharsets.UTF_8);
        }
        catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, and if this is thrown anyway, doPost maps
            // it to a 500.
            throw new IllegalStateException("SHA-256 not supported", e);
        }
    }


    // -----------------------
    // Response helper methods
    // -----------------------

    private static void sendResponse(ObjectMapper mapper, HttpServletResponse response, AccessToken at) throws IOException {
        // The values are strings, so expires_in is serialised as a JSON string, e.g. "3600" rather
        // than 3600.
        HashMap<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("token_type", "Bearer");
        parameters.put("access_token", at.getAccessToken().getClientValue());
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime expiresAt = at.getExpiresAt();
        // getSeconds floors the duration, so 3599.7 seconds remaining sends "3599". An expiry that
        // has already passed gives a negative value.
        parameters.put("expires_in", Long.toString(Duration.between(now, expiresAt).getSeconds()));

        SecureToken refreshToken = at.getRefreshToken();
        // refresh_token appears only when the token carries one; otherwise the key is omitted.
        if (refreshToken != null) {
            parameters.put("refresh_token", refreshToken.getClientValue());
        }

        // The body is serialised before any header or status is set, so a Jackson failure
        // propagates as an IOException with the response still unmodified.
        String resBody = mapper.writeValueAsString(parameters);
        SecurityUtils.disableCaching(response);
        response.setContentType("application/json;charset=UTF-8");
        response.setStatus(javax.servlet.http.HttpServletResponse.SC_OK);
        PrintWriter pw = response.getWriter();
        pw.print(resBody);
        pw.flush();
        // Closing the writer commits the response, so nothing can be added after this.
        pw.close();
    }

    /**
     * No body or content type is set, so the client gets a bare 500.
     */
    private static void sendServerErrorResponse(HttpServletResponse response) {
        SecurityUtils.disableCaching(response);
        response.setStatus(javax.servlet.http.HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }

    private static void sendClientErrorResponse(ObjectMapper mapper,
                                                HttpServletResponse response,
                                                String error,
                                                String errorDescription) throws IOException {
        HashMap<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("error", error);
        // error_description is omitted when the exception carries no description.
        if (errorDescription != null) {
            parameters.put("error_description", errorDescription);
        }

        String resBody = mapper.writeValueAsString(parameters);
        SecurityUtils.disableCaching(response);
        response.setContentType("application/json;charset=UTF-8");
        // Every client error uses status 400, whatever the OAuth error code.
        response.setStatus(javax.servlet.http.HttpServletResponse.SC_BAD_REQUEST);
        PrintWriter pw = response.getWriter();
        pw.print(resBody);
        pw.flush();
        pw.close();
    }

}
