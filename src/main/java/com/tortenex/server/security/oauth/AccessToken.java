/*
 * Holds the data of an OAuth access token and maps it to and from JSON with Jackson.
 * Auto-detection is off, so only fields marked @JsonProperty are written. The security context
 * goes through the credential transform serializer pair, and set collects any unknown JSON
 * properties. The two secure tokens and the expiry are excluded from JSON. The tokens come only
 * from the full constructor, and the expiry only from setExpiresAt.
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

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Set;

@JsonAutoDetect(fieldVisibility=JsonAutoDetect.Visibility.NONE, getterVisibility=JsonAutoDetect.Visibility.NONE, setterVisibility=JsonAutoDetect.Visibility.NONE)
public class AccessToken
{	
	@JsonProperty("format_version")
	private String m_formatVersion;
	
	@JsonProperty("client_id")
	private String m_clientId;
	
	@JsonProperty("scopes")
	private Set<String> m_scopes;
	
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
	private SecureToken m_accessToken;
	
	@JsonIgnore
	private SecureToken m_refreshToken;
	
	@JsonIgnore
	private LocalDateTime m_expiresAt;
	
	/**
	 * Used by Jackson; leaves the format version and all other mapped fields for the JSON to fill.
	 */
	AccessToken() {}
	
	AccessToken(SecureToken accessToken, SecureToken refreshToken, String clientId, Set<String> scopes, Guid userId, String serializedSecurityContext)
	{
		m_accessToken = accessToken;
		m_refreshToken = refreshToken;
		// Newly built tokens always get format version "1"; deserialized ones keep whatever the
		// JSON held.
		m_formatVersion = "1";
		m_clientId = clientId;
		m_scopes = scopes;
		m_userId = userId;
		m_serializedSecurityContext = serializedSecurityContext;
	}
	
	@JsonAnySetter
	void set(String name, Object value)
	{
		m_other.put(name, value);
	}
	
	SecureToken getAccessToken()
	{
		return m_accessToken;
	}
	
	SecureToken getRefreshToken()
	{
		return m_refreshToken;
	}
	
	String getClientId()
	{
		return m_clientId;
	}
	
	Set<String> getScopes()
	{
		return m_scopes;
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
		// Requires setExpiresAt to have been called first. It compares against the local clock,
		// and since isBefore is strict, an expiry equal to now does not count as expired.
		LocalDateTime now = LocalDateTime.now();
		return m_expiresAt.isBefore(now);
	}
	
	Guid getUserId()
	{
		return m_userId;
	}
	
	String getSerializedSecurityContext()
	{
		return m_serializedSecurityContext;
	}
}
