/*
 * Serves the authorization step of the OAuth authorization code flow over HTTP GET. doGet wraps
 * the request parameters, resolves the client and its redirect URI, and then validates the
 * response type, PKCE and scopes. It then requires a logged-in user and asks the OAuthManager bean
 * to issue a code, which is sent back on a redirect to that URI. Failures before the redirect URI
 * is accepted get a plain 400, while later client errors and unexpected runtime errors are
 * reported as error parameters on a redirect to that URI.
 */
package com.tortenex.server.security.oauth;

import com.tortenex.logging.LogManager;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.UnauthenticatedException;
import com.tortenex.server.security.oauth.OAuthClientException.Error;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class AuthorizationEndpoint extends HttpServlet {

    private static Logger s_log = LogManager.getLogger(AuthorizationEndpoint.class);

    private static final String UTF_8 = "UTF-8";

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Scopes are parsed once here; all other parameters are read from the underlying request
        // each time they are asked for.
        AuthorizationRequest authReq = new AuthorizationRequest(request);

        OAuthClient client;
        String redirectUri;
        try {
            client = getClient(authReq);
            redirectUri = validateRedirectionUri(authReq, client);
        } catch (OAuthException e) {
            s_log.warn("Invalid authorization request", e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }

        try {
            validateRequest(authReq, client);

            UserPrincipalImpl user = RequestContext.getAuthenticatedPrincipal();
            if (user == null) {
                throw new UnauthenticatedException(request);
            }

            if (client.isRequireEndUserConsent()) {
                // hasPreviousConsent always returns false, so every client that requires consent
                // ends here with access_denied.
                if (!hasPreviousConsent(client, user, authReq.getScopes())) {
                    response.sendRedirect(createErrorResponseUri(redirectUri, "access_denied", null));
                    return;
                }
            }

            String code = issueCode(authReq, client);
            String responseUri = createResponseUri(authReq, redirectUri, code);
            response.sendRedirect(responseUri);

        } catch (OAuthClientException e) {
            s_log.warn("Invalid authorization request", e);
            response.sendRedirect(createErrorResponseUri(redirectUri, e.getError().toString(), e.getErrorDescription()));
        } catch (UnauthenticatedException e) {
            throw e;
        } catch (RuntimeException e) {
            s_log.error("An unexpected error occurred while processing the request", e);
            response.sendRedirect(createErrorResponseUri(redirectUri, Error.SERVER_ERROR.toString(), null));
        }
    }

    /**
     * A missing client_id and an unknown client both raise a plain OAuthException, which doGet
     * turns into a 400.
     */
    private OAuthClient getClient(AuthorizationRequest authReq) throws OAuthException {
        String clientId = authReq.getClientId();
        if (clientId == null) {
            throw new OAuthException("No client ID given");
        }

        OAuthClient client = getOAuthManager().getClient(clientId);
        if (client == null) {
            throw new OAuthException("Unknown client");
        }

        return client;
    }

    private boolean hasPreviousConsent(OAuthClient client, UserPrincipalImpl user, Set<String> scopes) {
        // Consent is not stored, so no previous consent is ever found
        return false;
    }

    /**
     * Returns the request's redirect_uri once it is accepted for the client's profile; only NATIVE
     * clients get through, and only with a loopback URI.
     */
    private String validateRedirectionUri(AuthorizationRequest authReq, OAuthClient client) throws OAuthException {
        String redirectUri = authReq.getRedirectUri();
        if (StringUtil.isEmpty(redirectUri)) {
            throw new OAuthException("Required parameter is missing: redirect_uri");
        }

        switch (client.getClientProfile()) {
        case NATIVE:
            if (isLoopbackUri(redirectUri)) {
                s_log.debug("Found valid redirection URI: " + redirectUri);
                return redirectUri;
            }
            throw new OAuthException("The redirect URI in the request does not match the ones authorized for the client");

        // These IllegalStateExceptions are not OAuthExceptions, so they escape the first catch in
        // doGet rather than producing a 400.
        case USER_AGENT:
            throw new IllegalStateException("Unsupported client profile: " + client.getClientProfile());
        case WEB:
            throw new IllegalStateException("Unsupported client profile: " + client.getClientProfile());
        default:
            throw new RuntimeException("Internal error: unexpected enum value: " + client.getClientProfile());
        }
    }

    // Native clients may only redirect to an http loopback host, on any port
    private static boolean isLoopbackUri(String redirectUri) {
        try {
            URI uri = new URI(redirectUri);
            String host = uri.getHost();
            return "http".equals(uri.getScheme())
                    && ("127.0.0.1".equals(host) || "[::1]".equals(host) || "localhost".equals(host));
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Checks run in a fixed order and the first failure wins: response type, PKCE for native
     * clients, non-empty scopes, server-supported scopes, then client-authorized scopes.
     */
    private void validateRequest(AuthorizationRequest authReq, OAuthClient client) throws OAuthClientException {
        String responseType = authReq.getResponseType();
        if (!"code".equals(responseType)) {
            throw new OAuthClientException("Unsupported response type: " + responseType, Error.UNSUPPORTED_RESPONSE_TYPE);
        }

        if (client.getClientProfile() == ClientProfile.NATIVE) {
            // Native clients require PKCE
            String codeChallenge = authReq.getCodeChallenge();
            if (StringUtil.isEmpty(codeChallenge)) {
                throw new OAuthClientException("No PKCE code challenge provided", Error.INVALID_REQUEST, "A PKCE code_challenge is required");
            }
            // An absent code_challenge_method defaults to plain in AuthorizationRequest, so
            // omitting it fails here just as sending plain does.
            String codeChallengeMethod = authReq.getCodeChallengeMethod();
            if (!"S256".equals(codeChallengeMethod)) {
                throw new OAuthClientException("Unsupported PKCE code challenge method: " + codeChallengeMethod,
                        Error.INVALID_REQUEST, "Unsupported PKCE code_challenge_method. Supported values: 'S256'.");
            }
        }

        Set<String> requestedScopes = authReq.getScopes();
        if (requestedScopes.isEmpty()) {
            throw new OAuthClientException("No scopes requested", Error.INVALID_REQUEST, "No scopes requested");
        }

        Set<String> supportedScopes = getOAuthManager().getSupportedScopes();
        for (String requestedScope : requestedScopes) {
            // Unknown scopes are reported as invalid_request, while known scopes the client may
            // not use are reported as access_denied below.
            if (!supportedScopes.contains(requestedScope)) {
                throw new OAuthClientException("Unsupported scope: " + requestedScope, Error.INVALID_REQUEST, "Unsupported scope");
            }
        }

        Set<String> authorizedScopes = client.getScopes();
        // An empty client scope set places no limit beyond the server-supported scopes.
        if (authorizedScopes.isEmpty()) {
            s_log.trace("The client is authorized to request any scopes");
        } else {
            for (String requestedScope : requestedScopes) {
                if (!authorizedScopes.contains(requestedScope)) {
                    throw new OAuthClientException("The client is not authorized to request scope: " + requestedScope, Error.ACCESS_DENIED);
                }
            }
        }

        // redirect uri validated earlier
    }

    /**
     * The code is bound to this request's redirect URI, client, scopes and PKCE values; only its
     * client value is returned for the redirect.
     */
    private String issueCode(AuthorizationRequest authReq, OAuthClient client) throws OAuthClientException {
        String redirectUri = authReq.getRedirectUri();
        String codeChallenge = authReq.getCodeChallenge();
        String codeChallengeMethod = authReq.getCodeChallengeMethod();
        Set<String> scopes = authReq.getScopes();
        AuthorizationCode ac = getOAuthManager().issueAuthCode(redirectUri, client, scopes, codeChallenge, codeChallengeMethod);

        return ac.getCode().getClientValue();
    }

    /**
     * Looks up the oauthManager bean from the web application context on every call.
     */
    private OAuthManager getOAuthManager() {
        ApplicationContext context = WebApplicationContextUtils.getWebApplicationContext(getServletContext());
        return (OAuthManager) context.getBean("oauthManager");
    }

    private static String createResponseUri(AuthorizationRequest authReq, String redirectUri, String code) {
        StringBuilder sb = new StringBuilder();
        sb.append(redirectUri).append(redirectUri.indexOf('?') < 0 ? '?' : '&');
        appendParameter(sb, "code", code);

        String state = authReq.getState();
        // state is echoed only when the request carried one.
        if (state != null) {
            sb.append('&');
            appendParameter(sb, "state", state);
        }

        return sb.toString();
    }

    private static String createErrorResponseUri(String redirectUri, String error, String errorDescription) {
        StringBuilder sb = new StringBuilder();
        sb.append(redirectUri).append(redirectUri.indexOf('?') < 0 ? '?' : '&');
        appendParameter(sb, "error", error);
        if (errorDescription != null) {
            sb.append('&');
            appendParameter(sb, "error_description", errorDescription);
        }

        return sb.toString();
    }

    /**
     * Form-encodes both key and value, so a space becomes +; Java always supports UTF-8, so the
     * catch only satisfies the checked exception.
     */
    private static StringBuilder appendParameter(StringBuilder sb, String key, String value) {
        try {
            sb.append(URLEncoder.encode(key, UTF_8));
            sb.append('=');
            sb.append(URLEncoder.encode(value, UTF_8));
            return sb;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 encoding not supported", e);
        }
    }

    /**
     * Thin view over the servlet request that keeps a reference to it, so it is meant to be used
     * only while that request is being handled.
     */
    private static class AuthorizationRequest {
        private final HttpServletRequest m_request;
        private final Set<String> m_scopes;

        AuthorizationRequest(HttpServletRequest request) {
            m_request = request;

            String s = request.getParameter("scope");
            m_scopes = new HashSet<String>();
            if (!StringUtil.isEmpty(s)) {
                // Splits on spaces; the tokenizer skips empty tokens and the set drops repeats, so
                // "read  read write" yields {read, write}.
                StringTokenizer tokenizer = new StringTokenizer(s, " ");
                while (tokenizer.hasMoreElements()) {
                    m_scopes.add(tokenizer.nextToken());
                }
            }
        }

        String getState() {
            return m_request.getParameter("state");
        }

        String getClientId() {
            return m_request.getParameter("client_id");
        }

        String getRedirectUri() {
            return m_request.getParameter("redirect_uri");
        }

        String getResponseType() {
            return m_request.getParameter("response_type");
        }

        Set<String> getScopes() {
            return m_scopes;
        }

        String getCodeChallenge() {
            return m_request.getParameter("code_challenge");
        }

        String getCodeChallengeMethod() {
            String parameter = m_request.getParameter("code_challenge_method");
            if (parameter == null) {
                return "plain";
            } else {
                return parameter;
            }
        }

    }

}
