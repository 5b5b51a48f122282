/*
 * Builds three XML manifests once in init from Spring-managed configuration beans and serves the
 * stored text on each GET. createManifest assembles login settings, server version, authentication
 * modes, logging categories and the public endpoint, calling addAuthModesFrontend or
 * addAuthModesBackend for the two variants, while createInnerManifest copies a configured element.
 * doGet serves the inner manifest to authenticated callers that pass an inner parameter, and
 * otherwise picks the frontend or backend manifest by the connector that took the request.
 * sendManifest writes the chosen string as a UTF-8 attachment. Because the strings are fixed at
 * init, later configuration changes do not show.
 */
package com.tortenex.server.manifest;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ServerVersion;
import com.tortenex.server.actionlog.ActionLogConfigFactory;
import com.tortenex.server.actionlog.ActionLoggerConf;
import com.tortenex.server.actionlog.ws.ActionWSLoggerConf;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.security.AuthenticationManager;
import com.tortenex.server.security.ConnectorConfiguration;
import com.tortenex.server.security.InternalSecurityContext;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.SecurityUtils;
import com.tortenex.server.security.ServerConnector;
import com.tortenex.server.security.config.ConfiguredAuthMethod;
import com.tortenex.server.security.config.ConfiguredAuthMethodXmlConverter;
import com.tortenex.server.security.config.ExternalAuthConfiguration;
import com.tortenex.server.util.StreamPumper;
import com.tortenex.server.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class ManifestServlet extends HttpServlet {

	/**
	 * Element names written inside authentication-modes; each mode is an empty element whose name
	 * alone tells the client which login method it may use.
	 */
	private static final String USERNAME_AND_PASSWORD_AUTH_MODE = "username-and-password";
	private static final String INTEGRATED_AUTHENTICATION_AUTH_MODE = "integrated-authentication";
	private static final String CLIENT_CERTIFICATE_AUTH_MODE = "client-certificate";
	private static final String SF_OAUTH2_AUTH_MODE = "sf-oauth2";
	private static final String SF_WEB_AUTH_MODE = "sf-web";
	private static final String SF_BACKEND_TRUST_AUTH_MODE = "sf-backend-trust";

	private static final long serialVersionUID = 7826853537179916854L;
	private static final Logger s_log = LogManager.getLogger(ManifestServlet.class.getName());

	/**
	 * Written once in init and only read afterwards; volatile makes the strings set in init
	 * visible to request threads without locking.
	 */
	private volatile String m_frontendManifest;
	private volatile String m_backendManifest;
	private volatile String m_innerManifest;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// The three beans are fetched by name from the web application context, so that context
		// must be running for this servlet context before init is called.
		ApplicationContext context =
			WebApplicationContextUtils.getWebApplicationContext(config.getServletContext());
		ConfigurationProperties configProps =
			(ConfigurationProperties) context.getBean("configurationProperties");
		ConnectorConfiguration connectorConfig =
			(ConnectorConfiguration) context.getBean("connectorConfiguration");
		AuthenticationManager authenticationManager =
			(AuthenticationManager) context.getBean("authenticationManager");

		// TRIM strips leading and trailing whitespace from text content, so values copied from
		// configuration, such as the inner manifest content, come out without stray indentation.
		Format format = Format.getPrettyFormat();
		format.setTextMode(Format.TextMode.TRIM);
		XMLOutputter fmt = new XMLOutputter(format);

		// The same configuration yields two manifests that differ only in the authentication part:
		// true selects the frontend modes, false the backend ones. An exception while building,
		// such as an unsupported auth-method, propagates out of init.
		m_frontendManifest =
			fmt.outputString(
				createManifest(configProps, connectorConfig, authenticationManager, true));

		m_backendManifest =
			fmt.outputString(
				createManifest(configProps, connectorConfig, authenticationManager, false));

		m_innerManifest = fmt.outputString(createInnerManifest(configProps));

		// Guarded so the three string concatenations are skipped when debug logging is off.
		if (s_log.isDebugEnabled()) {
			s_log.debug("Frontend server manifest:\n" + m_frontendManifest);
			s_log.debug("Backend server manifest:\n" + m_backendManifest);
			s_log.debug("Inner server manifest:\n" + m_innerManifest);
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException {
		try {
			// Only presence matters: a request to manifest?inner carries an empty-string value,
			// which is not null, so it still selects the inner manifest.
			if (req.getParameter("inner") != null) {
				// Send inner manifest to authenticated users and redirect unauthenticated
				// users to authenticated end point.
				InternalSecurityContext securityContext =
					RequestContext.getCurrent().getSecurityContext();
				// No security context means the caller is not authenticated; the redirect keeps
				// the inner parameter so the repeated request at the protected endpoint still asks
				// for the inner manifest.
				if (securityContext == null) {
					// Redirect to the protected end point, keeping the "inner" parameter.
					res.sendRedirect("/tortenex/protected/manifest?inner");
				} else {
					sendManifest(res, m_innerManifest, "inner-manifest.xml");
				}
			} else if (RequestContext.getCurrent().getServerConnector() == ServerConnector.FRONTEND) {
				sendManifest(res, m_frontendManifest, "manifest.xml");
			} else {
				sendManifest(res, m_backendManifest, "manifest.xml");
			}
		} catch (IOException | RuntimeException e) {
			s_log.error("Unexpected error occurred, sending error response", e);
			sendError("Internal Server Error", HttpServletResponse.SC_INTERNAL_SERVER_ERROR, res);
		}
	}

	/**
	 * Headers are set before the output stream is obtained and written to, because they can no
	 * longer change once the body starts being sent.
	 */
	private static void sendManifest(HttpServletResponse res, String manifest, String filename)
		throws IOException {

		SecurityUtils.disableCaching(res);
		res.setHeader("Content-Disposition", "attachment; filename=" + filename);
		res.setContentType("text/xml; charset=utf-8");

		ByteArrayInputStream is = null;
		OutputStream os = null;
		try {
			is = new ByteArrayInputStream(manifest.getBytes("utf-8"));
			os = res.getOutputStream();
			StreamPumper.pump(is, os);
		} finally {
			StreamUtil.close(is);
			StreamUtil.close(os);
		}
	}

	/**
	 * Sending an error can itself fail, for example when part of the manifest was already written
	 * and the response is committed; that failure is only logged so the error path never throws.
	 */
	private static void sendError(String msg, int statusCode, HttpServletResponse response) {
		try {
			response.sendError(statusCode, msg);
		} catch (Exception e) {
			s_log.error("Failed to send HTTP status code " + statusCode + " with message '" + msg + "'", e);
		}
	}

	/**
	 * Root children come in a fixed order: client-login, server-info, then logging-categories and
	 * monitoring-commit-period when configured, public-endpoints, and principal-caching-interval
	 * when set.
	 */
	private static Document createManifest(
		ConfigurationProperties configProps,
		ConnectorConfiguration connectorConfiguration,
		AuthenticationManager authenticationManager,
		boolean frontend) {
		s_log.debug("Generating a new server manifest");

		Document manifestDoc = new Document();
		Element manifestRoot = new Element("manifest");
		manifestDoc.addContent(manifestRoot);

		// ----- Client-login section -----
		ClientLoginBehavior loginBehavior =
			configProps.getValue("client.login-dialog", ClientLoginBehavior.class);
		Element clientLogin = new Element("client-login");
		Element showLoginDialog = new Element("show-login-dialog");
		// ShowLoginDialog.toString lower-cases the constant name, so STANDARD is written as
		// standard.
		showLoginDialog.setText(loginBehavior.getLoginDialogBehavior().toString());
		clientLogin.addContent(showLoginDialog);
		// The element states the inverse of the setting: allow-work-offline true is written as
		// always-online false.
		Element isWorkOfflineAllowed = new Element("always-online");
		isWorkOfflineAllowed.setText(Boolean.toString(!loginBehavior.getAllowWorkOffline()));
		clientLogin.addContent(isWorkOfflineAllowed);
		Element isRememberMeAllowed = new Element("allow-save-information");
		isRememberMeAllowed.setText(Boolean.toString(loginBehavior.getAllowRememberMe()));
		clientLogin.addContent(isRememberMeAllowed);
		Element isUserProvidedCredentialsAllowed =
			new Element("allow-user-provided-credentials");
		isUserProvidedCredentialsAllowed.setText(
			Boolean.toString(loginBehavior.getAllowUserProvidedCredentials()));
		clientLogin.addContent(isUserProvidedCredentialsAllowed);
		Element workOfflineLimit = new Element("offline-days-permitted");
		int workOfflineLimitValue = loginBehavior.getOfflineDaysPermitted();
		// -1, the lowest value the setter accepts, means no limit and is written as infinite; any
		// other value, such as 0 or 30, is written as its digits.
		workOfflineLimit.setText(
			workOfflineLimitValue == -1 ? "infinite"
				: Integer.toString(workOfflineLimitValue));
		clientLogin.addContent(workOfflineLimit);
		String rssFeedUrl = loginBehavior.getRssFeedUrl();
		// The setter turns null into an empty string, but an instance made by the no-arg
		// constructor or filled by JAXB field access can still hold null, so both cases leave out
		// the rss element.
		if (rssFeedUrl != null && rssFeedUrl.length() > 0) {
			Element rss = new Element("rss");
			rss.setText(rssFeedUrl);
			clientLogin.addContent(rss);
		}

		// Cloud and standard minimum versions go out as two children of a single
		// technical-min-version element.
		Element technicalMinVersion = new Element("technical-min-version");
		technicalMinVersion
			.addContent(new Element("cloud").setText(loginBehavior.getTechnicalMinVersionCloud()));
		technicalMinVersion
			.addContent(new Element("standard").setText(loginBehavior.getTechnicalMinVersionStandard()));

		clientLogin.addContent(technicalMinVersion);

		// The deprecated min-version is still written next to the technical versions.
		String minVersionValue = loginBehavior.getMinVersion();
		clientLogin.addContent(new Element("min-version").setText(minVersionValue));

		manifestRoot.addContent(clientLogin);

		// ----- Server info section -----
		Element serverInfo = new Element("server-info");
		manifestRoot.addContent(serverInfo);

		String technicalVersion = ServerVersion.getTechnicalVersion();
		serverInfo.addContent(new Element("version").setText(technicalVersion));

		String release = ServerVersion.getRelease().toString().toLowerCase(Locale.ENGLISH);
		serverInfo.addContent(new Element("release").setText(release));

		// This branch is the only difference between the frontend and backend manifests.
		if (frontend) {
			addAuthModesFrontend(configProps, authenticationManager, serverInfo);
		} else {
			addAuthModesBackend(configProps, serverInfo);
		}

		Element session = new Element("session");
		Element sessionTimeout = new Element("timeout");
		sessionTimeout.setText("23");
		session.addContent(sessionTimeout);
		serverInfo.addContent(session);

		// ----- Logging categories -----
		ActionLogConfigFactory actionLogConfigFactory = new ActionLogConfigFactory(configProps);
		ActionWSLoggerConf awsconf = actionLogConfigFactory.getActionWSLoggerConfig();
		// Without the action WS logger configuration neither logging-categories nor
		// monitoring-commit-period is written, even when the action logger configuration exists.
		if (awsconf != null) {
			Element loggingCategories = new Element("logging-categories");
			manifestRoot.addContent(loggingCategories);
			// One logging-category element per allowed category, in the order the configuration
			// returns them; an empty list leaves an empty logging-categories element.
			for (String s : awsconf.getAllowedCategories()) {
				Element category = new Element("logging-category");
				category.addContent(s);
				loggingCategories.addContent(category);
			}
			ActionLoggerConf actionConfig = actionLogConfigFactory.getActionLoggerConfig();
			if (actionConfig != null) {
				Element monitoringInterval = new Element("monitoring-commit-period");
				manifestRoot.addContent(monitoringInterval);
				monitoringInterval.addContent(Integer.toString(actionConfig.getMonitoringCommitPeriod().intValue()));
			}
		}

		// ----- Public endpoints section -----
		Element publicEndpoints = new Element("public-endpoints");
		manifestRoot.addContent(publicEndpoints);
		URI publicAddress = connectorConfiguration.getPublicAddress();
		publicEndpoints.addContent(new Element("public-endpoint")
			.setText(publicAddress.toString()));

		Integer principalCachingInterval =
			configProps.getInteger("client.principal-caching-interval");
		// Written only when the property is set; a null Integer means no
		// principal-caching-interval element.
		if (principalCachingInterval != null) {
			Element principalCachingIntervalElement = new Element("principal-caching-interval");
			principalCachingIntervalElement.setText(Integer
				.toString(principalCachingInterval.intValue()));
			manifestRoot.addContent(principalCachingIntervalElement);
		}

		return manifestDoc;
	}

	/**
	 * An unrecognized auth-method throws IllegalStateException, which makes init fail.
	 */
	private static void addAuthModesFrontend(
		ConfigurationProperties configProps,
		AuthenticationManager authenticationManager,
		Element serverInfo) {
		Element authenticationModes = new Element("authentication-modes");
		ConfiguredAuthMethod authMethod =
			configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
		boolean webAuth = false;
		switch (authMethod) {
			case BASIC_AUTH:
				// Basic auth can advertise web modes, username-and-password, both or neither: the
				// web modes come first when shouldUseWebAuthentication agrees, and
				// username-and-password follows unless security.basic.basic-disabled is true.
				boolean useWeb = SecurityUtils.shouldUseWebAuthentication(configProps, authenticationManager);
				if (useWeb) {
					webAuth = true;
					authenticationModes.addContent(new Element(SF_OAUTH2_AUTH_MODE));
					authenticationModes.addContent(new Element(SF_WEB_AUTH_MODE));
				}
				boolean useBasic = !configProps.getBoolean("security.basic.basic-disabled", Boolean.FALSE);
				if (useBasic) {
					authenticationModes.addContent(new Element(USERNAME_AND_PASSWORD_AUTH_MODE));
				}
				break;
			case CLIENT_CERT_AUTH:
				authenticationModes.addContent(new Element(CLIENT_CERTIFICATE_AUTH_MODE));
				break;
			// NTLM and Kerberos are both advertised as the single integrated-authentication mode.
			case NTLM_AUTH:
			case KERBEROS_AUTH:
				authenticationModes.addContent(new Element(INTEGRATED_AUTHENTICATION_AUTH_MODE));
				break;
			case WEB_AUTH:
				webAuth = true;
				authenticationModes.addContent(new Element(SF_OAUTH2_AUTH_MODE));
				authenticationModes.addContent(new Element(SF_WEB_AUTH_MODE));
				break;
			case EXTERNAL_AUTH:

				// External auth advertises the modes of the method it declares; any declared value
				// other than the four listed reaches the inner default and throws.
				ExternalAuthConfiguration.DeclaredAuthMethod declaredAuthMethod =
					configProps.getValue("security.external-auth", ExternalAuthConfiguration.class)
						.getDeclaredAuthMethod();
				switch (declaredAuthMethod) {
					case WEB_AUTH:
						webAuth = true;
						authenticationModes.addContent(new Element(SF_OAUTH2_AUTH_MODE));
						authenticationModes.addContent(new Element(SF_WEB_AUTH_MODE));
						break;
					case CLIENT_CERT_AUTH:
						authenticationModes.addContent(new Element(CLIENT_CERTIFICATE_AUTH_MODE));
						break;
					case NTLM_AUTH:
					case KERBEROS_AUTH:
						authenticationModes.addContent(new Element(INTEGRATED_AUTHENTICATION_AUTH_MODE));
						break;
					default:
						throw new IllegalStateException("Unsupported auth-method: " + declaredAuthMethod);
				}
				break;
			default:
				throw new IllegalStateException("Unsupported auth-method: " + authMethod);

		}

		// Anonymous is appended after the modes of whichever method is configured and is off when
		// the property is absent.
		if (configProps.getBoolean("security.anonymous-auth.enabled", Boolean.FALSE)) {
			authenticationModes.addContent(new Element("anonymous"));
		}

		// webAuth is set by every branch that adds sf-oauth2 and sf-web, so these fixed endpoint
		// paths go with the web modes and come before authentication-modes inside server-info.
		if (webAuth) {
			serverInfo.addContent(new Element("login-initiation-endpoint")
				.setText("/tortenex/auth/web/initiate"));
			serverInfo.addContent(new Element("login-success-endpoint")
				.setText("/tortenex/auth/web/success"));
			serverInfo.addContent(new Element("oauth2-authorization-endpoint")
				.setText("/tortenex/oauth2/auth"));
			serverInfo.addContent(new Element("oauth2-token-endpoint")
				.setText("/tortenex/oauth2/token"));
		}

		serverInfo.addContent(authenticationModes);
	}

	/**
	 * Backend clients always get sf-backend-trust first, then one more mode:
	 * integrated-authentication only for Kerberos, username-and-password for every other method,
	 * NTLM included.
	 */
	private static void addAuthModesBackend(ConfigurationProperties configProps, Element serverInfo) {
		Element authenticationModes = new Element("authentication-modes");

		authenticationModes.addContent(new Element(SF_BACKEND_TRUST_AUTH_MODE));

		ConfiguredAuthMethod authMethod =
			configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());

		if (authMethod == ConfiguredAuthMethod.KERBEROS_AUTH) {
			authenticationModes.addContent(new Element(INTEGRATED_AUTHENTICATION_AUTH_MODE));
		} else {
			authenticationModes.addContent(new Element(USERNAME_AND_PASSWORD_AUTH_MODE));
		}

		serverInfo.addContent(authenticationModes);
	}

	/**
	 * When client.inner-manifest is not configured the result is an empty inner-manifest root.
	 */
	private static Document createInnerManifest(ConfigurationProperties configProps) {
		Document innerManifestDoc = new Document();
		Element root = new Element("inner-manifest");
		innerManifestDoc.addContent(root);

		Element configElement = configProps.getElement("client.inner-manifest");
		if (configElement != null) {
			// JDOM content can have only one parent, so the children are copied; adding the
			// originals, which still belong to the configuration element, would be rejected.
			root.addContent(configElement.cloneContent());
		}

		return innerManifestDoc;
	}

}
