package com.tortenex.server.security.auth.oidc;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.JWTParser;
import com.nimbusds.jwt.proc.BadJWTException;
import com.nimbusds.jwt.proc.DefaultJWTClaimsVerifier;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * Represents a token endpoint response. This is the object that results from calling the "token
 * endpoint" of an OpenID Connect identity provider, for example Azure AD. A sample response
 * (slightly modified for readability) is as follows.
 *
 * <pre>
 * {
 *     "token_type":   "Bearer",
 *     "expires_in":   3599,
 *     "ext_expires_in": 3599,
 *     "access_token": "2_2_eAAaAO...",
 *     "refresh_token": "662ASA...",
 *     "scope": "https%3A%2F%2Fgraph.microsoft.com%2FUser.Read+https%3A%2F%2Fgraph.microsoft.com%2Fprofile+https%3A%2F%2Fgraph.microsoft.com%2Fopenid+https%3A%2F%2Fgraph.microsoft.com%2Femail",
 *     "id_token": "GTS8A..."
 * }
 * </pre>
 */
final class TokenEndpointResponse {

    private static final Logger s_log = LogManager.getLogger(TokenEndpointResponse.class);

    @JsonProperty("access_token")
    private String m_accessToken;

    @JsonProperty("token_type")
    private String m_tokenType;

    @JsonProperty("id_token")
    private String m_idToken;

    @JsonProperty("expires_in")
    private Integer m_expiresIn;

    @JsonProperty("refresh_token")
    private String m_refreshToken;

    /*
     * The contents of this field is determined from the ID token after parsing.
     */
    @JsonIgnore
    private JWTClaimsSet m_idTokenClaims;

    /**
     * Properties with no mapped field, such as scope or ext_expires_in, are collected here through
     * set(), so readValue does not fail on them.
     */
    private final HashMap<String, Object> m_other = new HashMap<>();

    /**
     * Instances are created only by Jackson inside parse(), so every instance handed out has
     * already passed validation.
     */
    private TokenEndpointResponse() {
    }

    @JsonAnySetter
    void set(String name, Object value) {
        m_other.put(name, value);
    }

    String getAccessToken() {
        return m_accessToken;
    }

    Integer getExpiresIn() {
        return m_expiresIn;
    }

    String getRefreshToken() {
        return m_refreshToken;
    }

    String getIdToken() {
        return m_idToken;
    }

    JWTClaimsSet getIdTokenClaims() {
        return m_idTokenClaims;
    }

    /**
     * Attempts to parse OIDC token endpoint response.
     *
     * @param responseString the response from the token endpoint.
     * @return the parsed and validated token endpoint response.
     * @throws OidcException if the response from the token endpoint cannot be parsed or validated.
     */
    static TokenEndpointResponse parse(OidcConfiguration oidcConfig, OidcProvider provider,
                                       OidcAuthState authState, String responseString) throws OidcException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON raises an IOException subclass, which is reported below as a parse
            // failure.
            TokenEndpointResponse response = mapper.readValue(responseString, TokenEndpointResponse.class);

            // validate() runs first, so a missing id_token is reported as missing rather than as a
            // failure to parse a null token.
            response.validate();
            // The claims are assigned only after both checks pass, so a returned instance always
            // has getIdTokenClaims() set.
            response.m_idTokenClaims = validateIdToken(oidcConfig, provider, authState, response.m_idToken);

            return response;

        } catch (IOException e) {
            throw new OidcException("Unable to parse the response from the Token Endpoint", e);
        }
    }

    // Retrieve and validate the ID token.
    private static JWTClaimsSet validateIdToken(OidcConfiguration oidcConfig, OidcProvider provider,
        OidcAuthState authState, String idTokenRaw) throws OidcException {
        /*
         * Callback verifier that checks the instance-specific claims, e.g. that the issuer ('iss'
         * claim) is the expected identity provider, that the client ID present in the audience
         * ('aud') claim, and so on. As this verifier is instance-specific, we cannot reuse the
         * same verifier between requests.
         */
        IdTokenClaimsVerifier idTokenVerifier = new IdTokenClaimsVerifier(provider, authState);
        // The skew is the tolerance the base verifier allows on the time claims (exp, nbf); for
        // example, 60 accepts a token that expired up to 60 seconds ago.
        idTokenVerifier.setMaxClockSkew(oidcConfig.getMaxClockSkew());

        if (provider.isIdTokenSignatureVerificationDisabled()) {
            /*
             * We are not verifying the digital signature. In this case we use the simpler JWT
             * parser, since we do not have to select keys for verification, etc.
             */
            try {
                s_log.debug("ID token signature verification disabled, validating only the claims");
                // In this branch no key is looked up and no signature is checked; only the claims
                // go through the verifier.
                JWT jwt = JWTParser.parse(idTokenRaw);
                JWTClaimsSet claimsSet = jwt.getJWTClaimsSet();
                idTokenVerifier.verify(claimsSet, null);

                s_log.trace("Successfully validated the ID token");
                return claimsSet;
            } catch (ParseException | BadJWTException e) {
                throw new OidcException("ID token validation failed", e);
            }
        } else {
            /*
             * Digital signature verification has not been disabled. We therefore use the full Nimbus
             * JWT processor.
             */
            s_log.debug("Performing full ID token validation (including signature verification)");

            DefaultJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

            // One selector serves both signed (JWS) and encrypted (JWE) tokens, and in both cases
            // it resolves keys from the provider.
            IdTokenKeySelector idTokenKeySelector = new IdTokenKeySelector(provider);
            jwtProcessor.setJWSKeySelector(idTokenKeySelector);
            jwtProcessor.setJWEKeySelector(idTokenKeySelector);

            // For verifying the instance-specific claims
            jwtProcessor.setJWTClaimsSetVerifier(idTokenVerifier);

            try {
                // A null security context is passed; the key selector and claims verifier get
                // everything they need from their constructors. The claims verifier runs inside
                // process().
                return jwtProcessor.process(idTokenRaw, null);
            } catch (ParseException | BadJOSEException | JOSEException e) {
                throw new OidcException("ID token validation failed", e);
            }
        }
    }

    private void validate() throws OidcException {
        // The order of these checks decides which message the caller sees when several fields are
        // missing.
        if (StringUtil.isEmpty(m_accessToken)) {
            throw new OidcException("The token endpoint response does not contain an access token");
        }

        if (StringUtil.isEmpty(m_tokenType)) {
            throw new OidcException("The token endpoint response does not contain a token type");
        }

        // The comparison ignores case, so "bearer" and "BEARER" are accepted.
        if (!"Bearer".equalsIgnoreCase(m_tokenType)) {
            // We only support bearer tokens
            throw new OidcException("Unexpected token endpoint response token type: " + m_tokenType);
        }

        if (StringUtil.isEmpty(m_idToken)) {
            throw new OidcException("The token endpoint response does not contain an ID token");
        }
    }

    /**
     * A Nimbus callback verifier which checks the instance-specific claims. For example, the
     * verifier is responsible for verifying that the configured client ID is present in the
     * audience (aud) claim, the expected issuer is present in the issuer (iss) claim, and that the
     * nonce matches.
     */
    private static class IdTokenClaimsVerifier extends DefaultJWTClaimsVerifier<SecurityContext> {

        private final OidcProvider m_provider;
        private final OidcAuthState m_authState;

        IdTokenClaimsVerifier(OidcProvider provider, OidcAuthState authState) {
            super();
            m_provider = provider;
            m_authState = authState;
        }

        @Override
        public void verify(JWTClaimsSet claimsSet, SecurityContext context) throws BadJWTException {
            // The base checks, including expiry with clock skew, run before the issuer, audience
            // and nonce rules below.
            super.verify(claimsSet, context);

            String iss = claimsSet.getIssuer();
            List<String> aud = claimsSet.getAudience();

            // The claims azp (authorized party) and nonce are optional
            String azp;
            try {
                // getStringClaim returns null when the claim is absent. It throws ParseException
                // when the claim exists but is not a string.
                azp = claimsSet.getStringClaim("azp");
            } catch (ParseException e) {
                // Failed to parse the claim.
                throw new BadJWTException("Unable to parse the 'azp' claim", e);
            }

            String nonce;
            try {
                nonce = claimsSet.getStringClaim("nonce");
            } catch (ParseException e) {
                throw new BadJWTException("Unable to parse the 'nonce' claim", e);
            }

            // This is exact string equality, so an issuer that differs only by a trailing slash is
            // rejected.
            if (!(m_provider.getIssuer().equals(iss))) {
                throw new BadJWTException("Invalid ID token: the value of the 'iss' claim ("
                        + iss + ") does not match the expected '" + m_provider.getIssuer() + "'");
            }

            if (!(aud.contains(m_provider.getClientId()))) {
                // The client ID of Tortenex Server must be present in the audience
                throw new BadJWTException("Invalid ID token: client ID not present in 'aud' claim");
            }

            // For example, aud ["client", "other"] with no azp is rejected, while aud ["client"]
            // with no azp is accepted.
            if (aud.size() > 1 && azp == null) {
                // If multiple audiences are present, azp must be set to Tortenex Server's client ID
                throw new BadJWTException(
                        "Invalid ID token: no 'azp' claim found (despite multiple audiences)");
            }

            // Even when there is only one audience, an azp that is present must equal the client
            // ID.
            if (azp != null && !(m_provider.getClientId().equals(azp))) {
                // If azp is present, it is where we expect the client ID
                throw new BadJWTException("Invalid ID token: client ID not present in 'azp' claim");
            }

            String expectedNonce = m_authState.getNonce();
            // When no nonce was expected, this check is skipped entirely and any nonce in the
            // token is accepted.
            if (expectedNonce != null && !(expectedNonce.equals(nonce))) {
                // If a nonce is expected, the 'nonce'-claim value must be equal
                throw new BadJWTException("Invalid ID token: invalid nonce");
            }
        }
    }
}
