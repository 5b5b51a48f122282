/*
 * Holds an OAuth authorization code grant: client, redirect URI, scopes, the PKCE code challenge
 * and its method, user and security context. It maps these to and from JSON with Jackson. Only
 * @JsonProperty fields are written, and the security context goes through the credential transform
 * serializer pair. The code itself and its expiry are excluded from JSON, so the expiry must come
 * from setExpiresAt. The full constructor validates its arguments, while the no-arg constructor,
 * used by Jackson, applies no checks.
 */
package com.tortenex.server.security.oauth;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.tortenex.server.util.Guid;
import com.tortenex.server.util.transform.CredentialTransformJsonDeserializer;
import com.tortenex.server.util.transform.CredentialTransformJsonSerializer;
import com.tortenex.util.Robustness;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Set;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)
class AuthorizationCode
{	
	@JsonProperty("format_version")
	private String m_formatVersion;
	
	@JsonProperty("client_id")
	private String m_clientId;
	
	@JsonProperty("redirect_uri")
	private String m_redirectUri;
	
	@JsonProperty("scopes")
	private Set<String> m_scopes;
	
	@JsonProperty("code_challenge")
	private String m_codeChallenge;
	
	@JsonProperty("code_challenge_method")
	private String m_codeChallengeMethod;
	
	@JsonProperty("user_id")
	private Guid m_userId;
	
	@JsonSerialize(using = CredentialTransformJsonSerializer.class)
	@JsonDeserialize(using = CredentialTransformJsonDeserializer.class)
	@JsonProperty("security_context")
	private String m_serializedSecurityContext;
	
	/**
	 * Receives every JSON property not mapped to a field, so extra properties do not make
	 * deserialization fail.
	 */
	private HashMap<String, Object> m_other = new HashMap<>();
	
	@JsonIgnore
	private SecureToken m_code;
	
	@JsonIgnore
	private LocalDateTime m_expiresAt;
	
	AuthorizationCode() {}
	
	@JsonAnySetter
	void set(String name, Object value)
	{
		m_other.put(name, value);
	}
	
	AuthorizationCode(SecureToken code, String clientId, String redirectUri, Set<String> scopes, String codeChallenge, String codeChallengeMethod, Guid userId, String serializedSecurityContext)
	{
		// clientId and userId must be non-null, redirectUri a non-empty string and scopes
		// non-empty; code and serializedSecurityContext are not checked.
		Robustness.validateArgumentNotNull("clientId", clientId);
		Robustness.validateArgumentNotNullOrEmptyString("redirectUri", redirectUri);
		Robustness.validateArgumentNotNullOrEmpty("scopes", scopes);
		// The challenge method is required only when a challenge is given; with no challenge the
		// method may be null or empty.
		if(codeChallenge != null)
		{
			Robustness.validateArgumentNotNullOrEmptyString("codeChallengeMethod", codeChallengeMethod);
		}
		Robustness.validateArgumentNotNull("userId", userId);
		
		m_code = code;
		// New codes always get format version "1"; deserialized ones keep the JSON value.
		m_formatVersion = "1";
		m_redirectUri = redirectUri;
		m_clientId = clientId;
		m_scopes = scopes;
		m_codeChallenge = codeChallenge;
		m_codeChallengeMethod = codeChallengeMethod;
		m_userId = userId;
		m_serializedSecurityContext = serializedSecurityContext;
	}
	
	SecureToken getCode()
	{
		return m_code;
	}
	
	String getClientId()
	{
		return m_clientId;
	}
	
	String getRedirectUri()
	{
		return m_redirectUri;
	}
	
	Set<String> getScopes()
	{
		return m_scopes;
	}
	
	String getCodeChallenge()
	{
		return m_codeChallenge;
	}
	
	String getCodeChallengeMethod()
	{
		return m_codeChallengeMethod;
	}
	
	Guid getUserId()
	{
		return m_userId;
	}
	
	String getSerializedSecurityContext()
	{
		return m_serializedSecurityContext;
	}

	LocalDateTime getExpiresAt()
	{
		return m_expiresAt;
	}

	void setExpiresAt(LocalDateTime expiresAt)
	{
		m_expiresAt = expiresAt;
	}
	
	boolean isExpired()
	{
		LocalDateTime now = LocalDateTime.now();
		// Requires setExpiresAt to have been called first; an expiry equal to the current local
		// time does not count as expired, because isBefore is strict.
		return m_expiresAt.isBefore(now);
	}

	@Override
	public String toString()
	{
		// The challenge and security context are cut to their first 10 characters plus "...". A
		// 43-character challenge shows 10 characters, while a 4-character one shows all 4 followed
		// by "...". m_code and m_other are not printed at all.
		return "AuthorizationCode [m_clientId=" + m_clientId
				+ ", m_redirectUri=" + m_redirectUri
				+ ", m_scopes=" + m_scopes 
				+ ", m_codeChallenge=" + (m_codeChallenge == null ? "null" : m_codeChallenge.substring(0, Math.min(10, m_codeChallenge.length())) + "...") 
				+ ", m_codeChallengeMethod=" + m_codeChallengeMethod
				+ ", m_userId=" + m_userId
				+ ", m_serializedSecurityContext=" + (m_serializedSecurityContext == null ? "null" : m_serializedSecurityContext.substring(0, Math.min(10, m_serializedSecurityContext.length())) + "...")
				+ ", m_expiresAt=" + m_expiresAt + "]";
	}
}
