/*
 * Reads Tomcat's connector setup at startup and then serves the ports, bind addresses and public
 * URI it found. The constructor registers the instance as a troubleshooting appender,
 * setSiteManager supplies the site store, and init() does the work. init() takes the public
 * address from the site settings if one is configured. It then walks the connectors of the single
 * Catalina service, found through the platform MBean server. It records and destroys the backend
 * and registration connectors, and it derives the public address from a frontend HTTP/1.1
 * connector when none is configured. append() reuses the same service lookup to write a
 * semicolon-separated connector table into the troubleshooting zip.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.logging.TroubleshootingAppender;
import com.tortenex.logging.TroubleshootingBundleGenerator;
import com.tortenex.logging.TroubleshootingBundleInfo;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.site.Site;
import com.tortenex.server.site.SiteException;
import com.tortenex.server.site.SiteManager;
import com.tortenex.server.util.StringUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.time.Period;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.Server;
import org.apache.catalina.Service;
import org.apache.catalina.connector.Connector;
import org.apache.http.client.utils.URIBuilder;
import org.apache.logging.log4j.Logger;

/**
 * Retrieves server connector configuration information from Tomcat.
 */
public class ConnectorConfiguration implements TroubleshootingAppender
{
	/** Default port of the registration connector. */
	public static final int DEFAULT_REGISTRATION_PORT = 9080;

	/** Default port of the backend connector. */
	public static final int DEFAULT_BACKEND_PORT = 9443;

	private static final Logger s_log = LogManager.getLogger(ConnectorConfiguration.class.getName());

	/**
	 * Read by init(); when it is null, getConfiguredPublicAddress returns null and the address is
	 * derived from a connector.
	 */
	private SiteManager m_siteManager;
	/**
	 * Ports stay 0 and addresses stay null until init() completes.
	 */
	private int m_backendPort;
	private int m_registrationPort;
	private URI m_publicAddress;
	private InetAddress m_backendAddress;
	private InetAddress m_registrationAddress;

	public ConnectorConfiguration(final TroubleshootingBundleGenerator tbGenerator)
	{
		// Registering here makes append() part of every troubleshooting bundle that is generated
		// later.
		tbGenerator.getAppenders().add(this);
	}

	public void init() throws ServerInitializationException
	{
		m_publicAddress = getConfiguredPublicAddress(m_siteManager);
		// Records whether the address came from the site settings, so that only a derived address
		// is written back to the site.
		final boolean publicAddressConfigured = m_publicAddress != null;

		final Service service = findService();
		if (service == null)
		{
			throw new ServerInitializationException("Unable to look up the Catalina service");
		}

		// The defaults remain when no connector of that type exists.
		int registrationPort = DEFAULT_REGISTRATION_PORT;
		int backendPort = DEFAULT_BACKEND_PORT;
		InetAddress registrationAddress = null;
		InetAddress backendAddress = null;
		for (Connector connector : service.findConnectors())
		{
			if ("backend".equals(connector.getProperty("connectorType")))
			{
				backendPort = connector.getPort();
				backendAddress = (InetAddress) connector.getProperty("address");
				// Port 0 asks Tomcat for a random free port. Other parts of the server need a
				// fixed port number, so that case is rejected.
				if (backendPort == 0)
				{
					throw new ServerInitializationException("Random port selection is not supported");
				}

				try
				{
					// The connector is destroyed only after its port and address have been read,
					// because the values are still needed. A failure to destroy it aborts the
					// whole init().
					connector.destroy();
				}
				catch (LifecycleException ex)
				{
					throw new ServerInitializationException("Unable to shut down the temporary backend connector", ex);
				}
			}
			else if ("registration".equals(connector.getProperty("connectorType")))
			{
				registrationPort = connector.getPort();
				registrationAddress = (InetAddress) connector.getProperty("address");
				if (registrationPort == 0)
				{
					throw new ServerInitializationException("Random port selection is not supported");
				}

				try
				{
					connector.destroy();
				}
				catch (LifecycleException ex)
				{
					throw new ServerInitializationException("Unable to shut down the temporary registration connector", ex);
				}
			}
			else
			{
				s_log.debug("Found frontend " + connector.getProtocol() + " connector on local port: " + connector.getLocalPort());
				// Only the first HTTP/1.1 frontend connector whose address can be determined sets
				// the address. If determineAddress returns null, the next matching connector is
				// tried.
				if (m_publicAddress == null && ("HTTP/1.1".equals(connector.getProtocol()) || connector.getProtocol().startsWith("org.apache.coyote.http11")))
				{
					m_publicAddress = determineAddress(connector);
				}
			}

		}

		// The defaults are positive, so this rejects only negative ports read from a connector.
		if (registrationPort <= 0)
		{
			throw new ServerInitializationException("Invalid port configured for the registration connector: " + registrationPort);
		}
		if (backendPort <= 0)
		{
			throw new ServerInitializationException("Invalid port configured for the backend connector: " + backendPort);
		}
		if (m_publicAddress == null)
		{
			throw new ServerInitializationException(
				"No public HTTP(S) address found or configured - the server is likely placed behind a load balancer or reverse proxy, please use the 'set-public-address' command to configure a public address"
			);
		}

		if (!publicAddressConfigured)
		{
			updateSite(m_siteManager, m_publicAddress);
		}

		// Fields are assigned only after every check has passed, so a failed init() leaves them at
		// their previous values.
		m_registrationPort = registrationPort;
		m_backendPort = backendPort;
		m_registrationAddress = registrationAddress;
		m_backendAddress = backendAddress;
	}

	private void updateSite(SiteManager siteManager, URI publicAddress) throws ServerInitializationException
	{
		try
		{
			Site localSite = siteManager.getCurrentSite();
			// The site settings are checked again before writing, so an explicitly configured
			// address is never overwritten.
			if (localSite.getProperties().isPublicAddressConfigured())
			{
				s_log.debug("The public addess is explicitly configured, it will not be updated");
				return;
			}
			localSite.getProperties().setPublicAddress(publicAddress.toString());
			siteManager.updateSiteProperties(localSite);
		}
		catch (SiteException ex)
		{
			throw new ServerInitializationException("Unable to set the public address", ex);
		}
	}

	public void setSiteManager(SiteManager siteManager)
	{
		m_siteManager = siteManager;
	}

	private static URI determineAddress(Connector connector)
	{
		try
		{
			// Builds the root URI from the connector scheme, the canonical local host name and the
			// port actually bound. For example, scheme https, host h and port 8443 combine into an
			// https URI for h on 8443 with path "/".
			String scheme = connector.getScheme();
			String host = InetAddress.getLocalHost().getCanonicalHostName();
			int port = connector.getLocalPort();
			URI uri = HttpUtils.createURI(scheme, host, port, "/");
			s_log.debug("Public address found: '" + uri + "'.");
			return uri;
		}
		catch (UnknownHostException ex)
		{
			// Returns null instead of throwing, so that init() can try another connector or report
			// the missing address.
			s_log.warn("Failed to construct public address, continuing any way.", ex);
			return null;
		}
	}

	/**
	 * Fetches the Catalina Server through the MBean Tortenex:type=Server. Returns null unless it
	 * has exactly one service, and on any JMX failure.
	 */
	private static Service findService()
	{
		try
		{
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName name = new ObjectName("Tortenex", "type", "Server");
			Server server = (Server) mbs.getAttribute(name, "managedResource");
			if (server == null)
			{
				s_log.debug("No Catalina server found");
				return null;
			}

			Service[] services = server.findServices();
			// A server with no service, or with more than one, counts as not found; both init()
			// and append() then give up.
			if (services == null || services.length != 1)
			{
				s_log.debug("No Catalina service found");
				return null;
			}

			return services[0];
		}
		catch (MalformedObjectNameException | AttributeNotFoundException | InstanceNotFoundException | MBeanException | ReflectionException ex)
		{
			s_log.debug("Failed to retrieve the Catalina Service", ex);
			return null;
		}
	}

	/**
	 * Returns null when there is no site manager or no configured address. A configured but empty,
	 * unparsable, relative or host-less address throws instead.
	 */
	private static URI getConfiguredPublicAddress(SiteManager siteManager) throws ServerInitializationException
	{
		if (siteManager == null)
		{
			s_log.debug("No SiteManager given");
			return null;
		}

		Site localSite;
		try
		{
			localSite = siteManager.getCurrentSite();
		}
		catch (SiteException ex)
		{
			throw new ServerInitializationException("Unable to retrieve the local site", ex);
		}

		if (!localSite.getProperties().isPublicAddressConfigured())
		{
			s_log.debug("No public address configured");
			return null;
		}

		String url = localSite.getProperties().getPublicAddress();
		if (StringUtil.isEmpty(url))
		{
			throw new ServerInitializationException("Configured public address has an empty value");
		}

		URI publicAddressUri;
		try
		{
			publicAddressUri = new URI(url);
		}
		catch (URISyntaxException ex)
		{
			throw new ServerInitializationException("Configured public address '" + url + "' is not a valid URI", ex);
		}

		if (!publicAddressUri.isAbsolute())
		{
			throw new ServerInitializationException("Configured public address '" + url + "' is not an absolute URI");
		}
		if (StringUtil.isEmpty(publicAddressUri.getHost()))
		{
			throw new ServerInitializationException("Configured public address '" + url + "' does not have a host component");
		}

		// Remove any potential path information from the public address
		final String originalPath = publicAddressUri.getPath();
		// The path is normalised to "/". An address with the path "/app" becomes the same address
		// with the path "/", and a warning is logged. An address with no path gets "/" added and
		// only a debug message.
		if (!"/".equals(originalPath))
		{
			URIBuilder uriBuilder = new URIBuilder(publicAddressUri);
			uriBuilder.setPath("/");

			try
			{
				publicAddressUri = uriBuilder.build();
			}
			catch (URISyntaxException ex)
			{
				throw new ServerInitializationException("Configured public address '" + url + "' is not a valid URI", ex);
			}
			if (StringUtil.isEmpty(originalPath))
			{
				s_log.debug("Configured public address '" + url + "' does not have a trailing slash ");
			}
			else
			{
				s_log.warn(
					"Configured public address '" + url
						+ "' should not include a path. The path has been removed (using '"
						+ publicAddressUri.toString()
						+ "'), to avoid this warning reconfigure the public address without a path component."
				);
			}
		}

		s_log.debug("Enabling configured public address '" + publicAddressUri.toString() + "'");

		return publicAddressUri;
	}

	public int getBackendPort()
	{
		return m_backendPort;
	}

	public int getRegistrationPort()
	{
		return m_registrationPort;
	}

	public InetAddress getBackendAddress()
	{
		return m_backendAddress;
	}

	public InetAddress getRegistrationAddress()
	{
		return m_registrationAddress;
	}

	public boolean isFrontEndPort(int port)
	{
		// Before init() both ports are 0, so every non-zero port counts as frontend.
		return port != m_backendPort && port != m_registrationPort;
	}

	/**
	 * Returns the public address of the local server.
	 *
	 * @return The public address of the local server. Can be <code>null</code> if unable to detect or discover the public address.
	 */
	public URI getPublicAddress()
	{
		return m_publicAddress;
	}

	@Override
	public void append(
		final ZipOutputStream zos,
		final boolean includeExternalContent,
		final Period period,
		final TroubleshootingBundleInfo troubleshootingBundleInfo,
		final Object... systemDetails
	)
	{
		// The note is added even when the lookup that follows fails.
		troubleshootingBundleInfo.add("Adding connector information.");

		try
		{
			final Service service = findService();
			if (service == null)
			{
				s_log.warn("Unable to add a list of Tomcat connectors to the Troubleshooting Bundle - failed to look up the Catalina service");
				return;
			}

			final StringBuilder sb = new StringBuilder();
			// The header has 24 columns. appendConnectorInfo writes 24 fields per row, and non-SSL
			// rows leave the last nine empty.
			sb
				.append("type;port;protocol;scheme;secure;SSLEnabled;connectionTimeout;acceptCount;acceptorThreadCount;maxConnections;maxThreads;keepAliveTimeout;maxKeepAliveRequests;compression;compressableMimeType;ciphers;clientAuth;keystoreFile;keystoreType;sslEnabledProtocols;sslProtocol;truststoreFile;truststoreType;useServerCipherSuitesOrder\n");
			for (Connector connector : service.findConnectors())
			{
				if ("backend".equals(connector.getProperty("connectorType")))
				{
					appendConnectorInfo(sb, connector, "backend");
				}
				else if ("registration".equals(connector.getProperty("connectorType")))
				{
					appendConnectorInfo(sb, connector, "registration");
				}
				else
				{
					appendConnectorInfo(sb, connector, "frontend");
				}
			}

			// Written as one UTF-8 zip entry per bundle.
			zos.putNextEntry(new ZipEntry("tomcat_connectors.txt"));
			zos.write(sb.toString().getBytes("utf-8"));
			zos.closeEntry();
		}
		catch (IOException | RuntimeException ex)
		{
			s_log.warn("Unable to add a list of Tomcat connectors to the Troubleshooting Bundle", ex);
		}
	}

	private static void appendConnectorInfo(StringBuilder sb, Connector connector, String connectorType)
	{
		sb.append(connectorType).append(";");
		appendIfNonNull(sb, connector.getPort()).append(";");
		appendIfNonNull(sb, connector.getProtocol()).append(";");
		appendIfNonNull(sb, connector.getScheme()).append(";");
		appendIfNonNull(sb, connector.getSecure()).append(";");
		appendIfNonNull(sb, connector.getProperty("SSLEnabled")).append(";");
		appendIfNonNull(sb, connector.getProperty("connectionTimeout")).append(";");
		appendIfNonNull(sb, connector.getProperty("acceptCount")).append(";");
		appendIfNonNull(sb, connector.getProperty("acceptorThreadCount")).append(";");
		appendIfNonNull(sb, connector.getProperty("maxConnections")).append(";");
		appendIfNonNull(sb, connector.getProperty("maxThreads")).append(";");
		appendIfNonNull(sb, connector.getProperty("keepAliveTimeout")).append(";");
		appendIfNonNull(sb, connector.getProperty("maxKeepAliveRequests")).append(";");
		appendIfNonNull(sb, connector.getProperty("compression")).append(";");
		appendIfNonNull(sb, connector.getProperty("compressableMimeType")).append(";");
		// The SSL columns are filled only when SSLEnabled is Boolean true. Otherwise eight
		// semicolons and a newline close the row with nine empty fields.
		Object sslEnabledAttribute = connector.getProperty("SSLEnabled");
		if (sslEnabledAttribute != null && ((Boolean) sslEnabledAttribute).booleanValue())
		{
			appendIfNonNull(sb, connector.getProperty("ciphers")).append(";");
			appendIfNonNull(sb, connector.getProperty("clientAuth")).append(";");
			appendIfNonNull(sb, connector.getProperty("keystoreFile")).append(";");
			appendIfNonNull(sb, connector.getProperty("keystoreType")).append(";");
			appendIfNonNull(sb, connector.getProperty("sslEnabledProtocols")).append(";");
			appendIfNonNull(sb, connector.getProperty("sslProtocol")).append(";");
			appendIfNonNull(sb, connector.getProperty("truststoreFile")).append(";");
			appendIfNonNull(sb, connector.getProperty("truststoreType")).append(";");
			appendIfNonNull(sb, connector.getProperty("useServerCipherSuitesOrder")).append("\n");
		}
		else
		{
			sb.append(";;;;;;;;\n");
		}
	}

	private static StringBuilder appendIfNonNull(StringBuilder sb, Object value)
	{
		// A null value adds nothing, so the column stays empty between its separators.
		if (value != null)
		{
			sb.append(value);
		}
		return sb;
	}
}
