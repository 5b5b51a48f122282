package com.tortenex.server.security.auth.oidc;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWTClaimsSet;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Represents a UserInfo endpoint response. This is the object that results from calling the
 * "UserInfo endpoint" of an OpenID Connect identity provider. A sample response (slightly modified
 * for readability) is as follows.
 *
 * <pre>
 * {
 *   "sub": "xlaBW6PJp_WMw588c-...",
 *   "name": "Doe Doe",
 *   "family_name": "Doe",
 *   "given_name": "Doe",
 *   "picture": "https://graph.microsoft.com/v1.0/me/photo/$value",
 *   "email": "user@mail.example",
 *   "verified_primary_email": [
 *     "user@mail.example"
 *   ],
 *   "verified_secondary_email": "user@other.example"
 * }
 * </pre>
 */
final class UserInfoEndpointResponse {

    @JsonProperty("sub")
    private String m_sub;

    @JsonProperty("name")
    private String m_name;

    @JsonProperty("email")
    private String m_email;

    /**
     * If the property is absent the field keeps its default value false; no getter exposes it.
     */
    @SuppressWarnings("unused")
    @JsonProperty("email_verified")
    private boolean m_emailVerified;

    /**
     * Properties with no mapped field, such as picture, are collected here, so deserialization
     * does not fail on them.
     */
    private HashMap<String, Object> m_other = new HashMap<>();

    private UserInfoEndpointResponse() {
    }

    @JsonAnySetter
    void set(String name, Object value) {
        m_other.put(name, value);
    }

    String getSubject() {
        return m_sub;
    }

    String getName() {
        return m_name;
    }

    String getEmail() {
        return m_email;
    }

    /**
     * Attempts to parse OIDC UserInfo endpoint response.
     *
     * @param responseString the response from the UserInfo endpoint.
     * @return an object representing the response from the UserInfo endpoint.
     * @throws OidcException if the response from the UserInfo endpoint cannot be parsed or does not
     *         have the expected contents.
     */
    static UserInfoEndpointResponse parse(String responseString, JWTClaimsSet idTokenClaims)
            throws OidcException {
        try {
            ObjectMapper mapper = new ObjectMapper();
            UserInfoEndpointResponse response =
                    mapper.readValue(responseString, UserInfoEndpointResponse.class);

            // idTokenClaims comes from a validated TokenEndpointResponse and is used only for the
            // subject comparison.
            response.validate(idTokenClaims);
            return response;

        } catch (IOException e) {
            throw new OidcException("Unable to parse the response from the UserInfo Endpoint", e);
        }
    }

    private void validate(JWTClaimsSet idTokenClaims) throws OidcException {
        // An empty sub is checked first, so the error names the missing claim rather than
        // reporting a mismatch.
        if (StringUtil.isEmpty(m_sub)) {
            throw new OidcException(
                    "The response from the UserInfo endpoint does not contain a 'sub' claim");
        }

        // idTokenClaims must carry a subject. The comparison is exact and case-sensitive.
        if (!idTokenClaims.getSubject().equals(m_sub)) {
            /*
             * The 'sub' claim must be the same between the response of the token endpoint and the
             * response from the UserInfo endpoint.
             */
            throw new OidcException(
                    "The 'sub' claim in the response from the UserInfo endpoint does not match the 'sub' claim in the ID token");
        }
    }
}
