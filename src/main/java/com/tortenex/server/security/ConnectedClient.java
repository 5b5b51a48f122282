/*
 * Holds what the server knows about one connected client, either given directly or built by
 * parse() from a "User-Agent" header. parse() looks up prefixed tokens through
 * parseUserAgentValue, where each value runs from just after its prefix to the next space or to
 * the end of the header. A value that fails to parse is logged at debug level and its default is
 * kept. Release and the two versions are read only once the client type is recognised. equals and
 * hashCode compare client type, release and technical version, so the product version and user
 * agent never affect equality.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.Version;

import java.io.Serializable;

import org.apache.logging.log4j.Logger;

/**
 * This class represents information about a client that is connected to the server (e.g., the client type and the client version).
 */
public class ConnectedClient implements Serializable
{
	private static final long serialVersionUID = -6509350776240198019L;

	public static final Version VERSION_3_2_0 = new Version(7, 8);
	public static final Version VERSION_4_5_0 = new Version(10, 12);
	public static final Version VERSION_5_5_0 = new Version(12, 15);

	private static final Logger s_log = LogManager.getLogger(ConnectedClient.class.getName());

	private final ClientType m_clientType;
	private final Release m_release;
	private final Version m_technicalVersion;
	private final String m_productVersion;
	private final String m_userAgent;

	public ConnectedClient()
	{
		this(ClientType.UNKOWN, null, null, null, null);
	}

	public ConnectedClient(ClientType clientType, Release release, Version technicalVersion, String productVersion)
	{
		this(clientType, release, technicalVersion, productVersion, null);
	}

	/**
	 * The only constructor that stores a user agent; the public ones pass null for it. The null
	 * check lets hashCode call m_clientType.hashCode() without a guard.
	 */
	private ConnectedClient(ClientType clientType, Release release, Version technicalVersion, String productVersion, String userAgent)
	{
		if (clientType == null)
		{
			throw new IllegalArgumentException("The client type cannot be null");
		}

		m_clientType = clientType;
		m_release = release;
		m_technicalVersion = technicalVersion;
		m_productVersion = productVersion;
		m_userAgent = userAgent;
	}

	public ClientType getClientType()
	{
		return m_clientType;
	}

	public Release getRelease()
	{
		return m_release;
	}

	/**
	 * Returns the client product version.
	 *
	 * @return The product version string.
	 */
	public String getProductVersion()
	{
		return m_productVersion;
	}

	/**
	 * Returns the technical client version.
	 *
	 * @return The technical version which is provided in the "User-Agent" HTTP header of the client.
	 */
	public Version getTechnicalVersion()
	{
		return m_technicalVersion;
	}

	public String getUserAgent()
	{
		return m_userAgent;
	}

	@Override
	public String toString()
	{
		return "ConnectedClient(" + m_clientType + ", " + m_technicalVersion + ")";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Uses the same three fields as equals, with null mapped to 0, so equal objects hash
		// alike.
		result = prime * result + m_clientType.hashCode();
		result = prime * result + (m_release == null ? 0 : m_release.hashCode());
		result = prime * result + (m_technicalVersion == null ? 0 : m_technicalVersion.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}

		ConnectedClient other = (ConnectedClient) obj;
		// Client types are compared by reference, not with equals().
		if (m_clientType != other.m_clientType)
		{
			return false;
		}
		if (m_release == null)
		{
			if (other.m_release != null)
			{
				return false;
			}
		}
		else
		{
			// Release is also compared by reference, so a non-null release matches only the
			// identical instance.
			if (m_release != other.m_release)
			{
				return false;
			}
		}
		if (m_technicalVersion == null)
		{
			if (other.m_technicalVersion != null)
			{
				return false;
			}
		}
		else
		{
			if (!m_technicalVersion.equals(other.m_technicalVersion))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Utility method that parses client connection information from the "User-Agent" HTTP header.
	 *
	 * @param userAgent Incoming client "User-Agent" HTTP header.
	 * @return A build of this class.
	 */
	public static ConnectedClient parse(String userAgent)
	{
		if (userAgent == null)
		{
			throw new IllegalArgumentException("The user-agent cannot be null");
		}

		// Stays UNKOWN when the token is absent or ClientType.parse rejects it, and that in turn
		// skips the release and version parsing below.
		ClientType clientType = ClientType.UNKOWN;
		String clientTypeString = parseUserAgentValue(userAgent, "Tortenex.Dxp.ClientType/");
		if (clientTypeString != null)
		{
			try
			{
				clientType = ClientType.parse(clientTypeString);
			}
			catch (IllegalArgumentException ex)
			{
				s_log.debug("Unable to parse the client type: " + clientTypeString, ex);
			}
		}

		Release release = null;
		if (clientType != ClientType.UNKOWN)
		{
			// Default for a recognised client whose header has no release token or an unparsable
			// one.
			release = Release.STANDARD;
			String releaseString = parseUserAgentValue(userAgent, "Tortenex.Dxp.Release/");
			if (releaseString != null)
			{
				try
				{
					release = Release.parse(releaseString);
				}
				catch (IllegalArgumentException ex)
				{
					s_log.debug("Unable to parse the client release: " + releaseString, ex);
				}
			}
		}

		Version technicalVersion = null;
		String productVersion = null;
		// Unknown clients keep a null technical and product version, as well as a null release.
		if (clientType != ClientType.UNKOWN)
		{
			String technicalVersionString = parseUserAgentValue(userAgent, "Tortenex.Dxp.Framework.HttpClient/");
			if (technicalVersionString != null)
			{
				try
				{
					technicalVersion = new Version(technicalVersionString);
				}
				catch (IllegalArgumentException ex)
				{
					s_log.debug("Unable to parse the client version: " + technicalVersionString, ex);
				}
			}
			// The product version is kept as the raw token text and is never validated.
			productVersion = parseUserAgentValue(userAgent, "Tortenex.Dxp.VersionInfo/");
		}

		return new ConnectedClient(clientType, release, technicalVersion, productVersion, userAgent);
	}

	private static String parseUserAgentValue(String userAgent, String key)
	{
		// Finds the first occurrence of the key anywhere in the header. For example, with the key
		// "Tortenex.Dxp.Release/" and the header "A Tortenex.Dxp.Release/abc B", start moves past
		// the key and end stops at the next space, giving "abc". If the key is followed directly
		// by a space, the result is an empty string. If no space follows, the value runs to the
		// end of the header.
		int start = userAgent.indexOf(key, 0);
		if (start != -1)
		{
			start += key.length();

			int end = userAgent.indexOf(' ', start);
			if (end == -1)
			{
				end = userAgent.length();
			}

			return userAgent.substring(start, end);
		}

		return null;
	}
}
