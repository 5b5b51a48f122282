/*
 * Turns a security filter XML document into a SecurityFilterConfig and adds settings taken from
 * configuration properties. parse builds a JDOM tree and hands the root to
 * parseSecurityFilterConfig, which descends through per-element parse methods. Each method
 * detaches every child it consumes, so any child still attached afterwards is reported as illegal.
 * After the XML entries, two built-in entries are appended: one for the form login pages, and one
 * for the admin help files when online help is off. Both depend on values already set, so they
 * must run after parsing.
 */
package com.tortenex.server.security.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.JAXBTool;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Parser of security filter configuration files.
 */
public class ConfigurationParser {
	/**
	 * Default login page, always opened without authentication by addFormLoginSecurityConfig,
	 * whatever custom page is configured.
	 */
	private static final String LOGIN_HTML = "/login.html";

	private static final String CLASS = ConfigurationParser.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);

	/**
	 * Parses an XML input stream containing security filter configuration.
	 * 
	 * @param configProps the configuration properties provider
	 * @param in the input stream for reading the XML configuration
	 * @return the JAXB SecurityFilterConfig object
	 * @throws ConfigurationException if a parse error occurs
	 */
	public SecurityFilterConfig parse(ConfigurationProperties configProps, InputStream in) throws ConfigurationException {
		s_log.debug("Parsing security filter configuration");
		SAXBuilder builder = XMLUtil.createSAXBuilder();
		Document doc = null;
		try {
			// Both JDOM syntax errors and stream read failures become this package's
			// ConfigurationException; the original exception is logged here, and only its message
			// text is carried.
			doc = builder.build(in);
		} catch (JDOMException e) {
			s_log.warn("Error parsing configuration file", e);
			throw new ConfigurationException("Error parsing configuration file: " + e.getMessage());
		} catch (IOException e) {
			s_log.warn("Error parsing configuration file", e);
			throw new ConfigurationException("Error parsing configuration file: " + e.getMessage());
		}
		try {
			// Errors from the element parsers are logged again at warn level and rethrown
			// unchanged, so callers see one exception type.
			return parseSecurityFilterConfig(configProps, doc.getRootElement());
		} catch (ConfigurationException e) {
			s_log.warn("Error parsing configuration file", e);
			throw e;
		}
	}

	/**
	 * Parses the root element of the configuration document.
	 */
	private SecurityFilterConfig parseSecurityFilterConfig(ConfigurationProperties configProps, Element config) throws ConfigurationException {

		// Root element name must match exactly; a document rooted at e.g. security-config fails
		// here before any property is read.
		if(!"security-filter-config".equals(config.getName())) {
			throw new ConfigurationException("Illegal root element in configuration file: expected a security-filter-config element but found " + config.getName());
		}

		SecurityFilterConfig securityFilterConfig = new SecurityFilterConfig();

		// Read the security.auth-method configuration property and set it on the security filter configuration
		s_log.debug("Retrieving the security.auth-method configuration property");
		try {
			// The property value is an XML element decoded by ConfiguredAuthMethodXmlConverter,
			// which accepts text such as BASIC, SSL or DELEGATE, ignoring case.
			ConfiguredAuthMethod authMethod = configProps.getValue("security.auth-method", new ConfiguredAuthMethodXmlConverter());
			securityFilterConfig.setAuthMethod(authMethod);
		} catch (com.tortenex.server.config.ConfigurationException e) {
			String msg = "Error deserializing the security.auth-method configuration property";
			s_log.error(msg, e);
			throw new ConfigurationException(msg, e);
		};

		// Read the security.basic.realm-name configuration property
		String realmName = null;
		s_log.debug("Retrieving the security.basic.realm-name configuration property");
		try {
			// Read before login-config is deserialized so a non-empty value can override the realm
			// name given in the XML.
			realmName = configProps.getString("security.basic.realm-name");
		} catch (com.tortenex.server.config.ConfigurationException e) {
			String msg = "Error deserializing the security.basic.realm-name configuration property";
			s_log.error(msg, e);
			throw new ConfigurationException(msg, e);
		};

		// Read and validate the security.basic.login-page configuration property
		String loginPage = null;
		s_log.debug("Retrieving the security.basic.login-page configuration property");
		try {
			loginPage = configProps.getString("security.basic.login-page");
			// An empty or absent property keeps whatever form login page the login-config element
			// declares.
			if (!StringUtil.isEmpty(loginPage)) {
				// Logged before trimming, so surrounding whitespace in the raw value is visible in
				// the trace.
				s_log.trace("Custom login page configured: '" + loginPage + "'");
				loginPage = loginPage.trim();
				// Validation runs on the trimmed value: " /resources/custom-login/page.html "
				// passes both checks, while "/login.html" fails this prefix test.
				if (!loginPage.startsWith("/resources/custom-login/")) {
					String msg = "Invalid custom login page '" + loginPage + "': the URL must start with '/resources/custom-login/'";
					s_log.error(msg);
					// This exception is this package's ConfigurationException, not the server
					// config type caught below, so it propagates unwrapped with its own message.
					throw new ConfigurationException(msg);
				}
				if (!loginPage.endsWith(".html")) {
					String msg = "Invalid custom login page '" + loginPage + "': the URL must end with '.html'";
					s_log.error(msg);
					throw new ConfigurationException(msg);
				}
			}
		} catch (com.tortenex.server.config.ConfigurationException e) {
			String msg = "Error deserializing the security.basic.login-page configuration property";
			s_log.error(msg, e);
			throw new ConfigurationException(msg, e);
		};

		// Convert the loginConfigElement to a LoginConfig object that can be stored in the SecurityFilterConfig object
		Element loginConfigElement = config.getChild("login-config");
		try {
			// The login-config child is bound by JAXB into LoginConfig; the property overrides
			// read above are applied to the result afterwards.
			LoginConfig loginConfig = JAXBTool.deserialize(loginConfigElement, LoginConfig.class);
			if (!StringUtil.isEmpty(realmName)) {
				loginConfig.setRealmName(realmName);
			}
			if (!StringUtil.isEmpty(loginPage)) {
				// The custom page replaces the form login page, which addFormLoginSecurityConfig
				// later reads to open it without authentication.
				loginConfig.getFormLoginConfig().setFormLoginPage(loginPage);
			}
			securityFilterConfig.setLoginConfig(loginConfig);
			// Detached so the leftover-children check below does not report login-config as
			// illegal.
			loginConfigElement.detach();
		} catch (JAXBException e) {
			String msg = "Error deserializing the login-config element in the static security filter configuration";
			s_log.error(msg, e);
			throw new ConfigurationException(msg, e);
		}

		// Parse all security-config elements
		Iterator<Element> iterator = config.getChildren("security-config").iterator();
		while(iterator.hasNext()) {
			// Entries are added in document order, before the built-in form login and help entries
			// appended below.
			SecurityConfig securityConfig = parseSecurityConfig(iterator.next());
			securityFilterConfig.addSecurityConfig(securityConfig);
			iterator.remove();
		}

		// Check that there are no unparsed elements left
		if(config.getChildren().size() > 0) {
			// Anything left is an element no step consumed, such as an unknown name or a second
			// login-config; only the first is named in the message.
			throw new ConfigurationException("Illegal child element in security-filter-config element: " + ((Element)config.getChildren().get(0)).getName());
		}

		// Add forms authentication resources
		addFormLoginSecurityConfig(securityFilterConfig);
		// If online help is disabled, the local admin help must be accessible without authentication
		addOnlineHelpSecurityConfig(securityFilterConfig, configProps);
		// The form login entry is now added on every successful parse, and the help entry only
		// when online help is disabled.
		return securityFilterConfig;
	}

	/**
	 * Parses a security-config element within the security filter configuration.
	 */
	private SecurityConfig parseSecurityConfig(Element e) throws ConfigurationException {
		// All four children are optional and each may appear once; a repeated child stays attached
		// and triggers the illegal-child error below.
		if(!"security-config".equals(e.getName())) {
			throw new ConfigurationException("Expected security-constraint element but found " + e.getName());
		}
		SecurityConfig securityConfig = new SecurityConfig();

		// idElement
		Element idElement = e.getChild("id");
		if(idElement != null) {
			securityConfig.setId(idElement.getTextTrim());
			idElement.detach();
		}
		// securityConstraintElement
		Element securityConstraintElement = e.getChild("security-constraint");
		if(securityConstraintElement != null) {
			securityConfig.setSecurityConstraint(parseSecurityConstraint(securityConstraintElement));
			securityConstraintElement.detach();
		}
		// WelcomeFileList
		Element welcomeFileListElement = e.getChild("welcome-file-list");
		if(welcomeFileListElement != null) {
			securityConfig.setWelcomeFileList(parseWelcomeFileList(welcomeFileListElement));
			welcomeFileListElement.detach();
		}
		// resourcePropertiesElement
		Element resourcePropertiesElement = e.getChild("resource-properties");
		if(resourcePropertiesElement != null) {
			securityConfig.setResourceProperties(parseResourceProperties(resourcePropertiesElement));
			resourcePropertiesElement.detach();
		}

		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in security-config element: " + ((Element)e.getChildren().get(0)).getName());
		}
		// Validation runs only after unknown children are rejected, so it sees a fully populated
		// object.
		securityConfig.validate();
		return securityConfig;
	}

	/**
	 * Parses a resource-properties element within the security filter configuration.
	 */
	private ResourceProperties parseResourceProperties(Element element) throws ConfigurationException {
		if(!"resource-properties".equals(element.getName())) {
			throw new ConfigurationException("Expected resource-properties element but found " + element.getName());
		}
		ResourceProperties resourceProperties = new ResourceProperties();

		// The boolean children use parseBoolean on the detached element; detach returns the
		// element itself, so it can be passed straight in.
		Element anonymousAuthenticationAllowedElement = element.getChild("anonymous-authentication-allowed");
		if(anonymousAuthenticationAllowedElement != null) {
			resourceProperties.setAnonymousAuthenticationAllowed(parseBoolean((Element)anonymousAuthenticationAllowedElement.detach()));
		}
		Element formsAuthenticationAllowedElement = element.getChild("forms-authentication-allowed");
		if(formsAuthenticationAllowedElement != null) {
			resourceProperties.setFormsAuthenticationAllowed(parseBoolean((Element)formsAuthenticationAllowedElement.detach()));
		}
		// Several resource-type children are allowed; each is removed from the live list and added
		// in document order.
		List<Element> resourceTypeElements = element.getChildren("resource-type");
		for(Iterator<Element> it = resourceTypeElements.iterator(); it.hasNext();) {
			Element resourceTypeElement = it.next();
			it.remove();
			resourceProperties.addResourceType(parseResourceType((Element)resourceTypeElement.detach()));
		}
		Element attemptAuthenticationElement = element.getChild("attempt-authentication");
		if(attemptAuthenticationElement != null) {
			resourceProperties.setAttemptAuthentication(parseBoolean((Element)attemptAuthenticationElement.detach()));
		}

		// A second anonymous-authentication-allowed or similar duplicate stays attached here and
		// is rejected.
		if(element.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in resource-properties element: " + ((Element)element.getChildren().get(0)).getName());
		}
		resourceProperties.validate();
		return resourceProperties;
	}

	/**
	 * Parses a single boolean value within a resource property element.
	 */
	private boolean parseBoolean(Element element) throws ConfigurationException {
		// Text is trimmed and compared ignoring case, so " TRUE " gives true, while "yes", "1" or
		// an empty element throw.
		String stringValue = element.getTextTrim();
		if("false".equalsIgnoreCase(stringValue)) {
			return false;
		} else if("true".equalsIgnoreCase(stringValue)) {
			return true;
		} else {
			throw new ConfigurationException("Unsupported boolean value: " + stringValue);
		}
	}

	/**
	 * Parses a single resource type within a resource-properties element.
	 */
	private ResourceType parseResourceType(Element element) throws ConfigurationException {
		try {
			// Enum lookup is exact and case-sensitive on the trimmed text: "FRONTEND" matches,
			// "frontend" throws the ConfigurationException below.
			return ResourceType.valueOf(element.getTextTrim());
		} catch(IllegalArgumentException e) {
			throw new ConfigurationException("Unsupported value of resource-type: " + element.getTextTrim(), e);
		}
	}

	/**
	 * Parses a security-constraint element within the security filter configuration.
	 */
	private SecurityConstraint parseSecurityConstraint(Element e) throws ConfigurationException {
		if(!"security-constraint".equals(e.getName())) {
			throw new ConfigurationException("Expected security-constraint element but found " + e.getName());
		}
		SecurityConstraint securityConstraint = new SecurityConstraint();

		// displayNameElement
		Element displayNameElement = e.getChild("display-name");
		if(displayNameElement != null) {
			securityConstraint.setDisplayName(displayNameElement.getTextTrim());
			displayNameElement.detach();
		}
		// webResourceCollectionElement
		for(Iterator<Element> it = e.getChildren("web-resource-collection").iterator(); it.hasNext();) {
			securityConstraint.addWebResourceCollection(parseWebResourceCollection(it.next()));
			it.remove();
		}
		// authConstraintElement
		Element authConstraintElement = e.getChild("auth-constraint");
		if(authConstraintElement != null) {
			// auth-constraint and user-data-constraint may appear at most once; a duplicate
			// remains and fails the check below.
			securityConstraint.setAuthConstraint(parseAuthConstraint((Element)authConstraintElement.detach()));
		}
		// userDataConstraintElement
		Element userDataConstraintElement = e.getChild("user-data-constraint");
		if(userDataConstraintElement != null) {
			securityConstraint.setUserDataConstraint(parseUserDataConstraint((Element)userDataConstraintElement.detach()));
		}

		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in security-constraint element: " + ((Element)e.getChildren().get(0)).getName());
		}

		// Unlike parseWebResourceCollection and the other leaf parsers, this result is validated
		// before being returned.
		securityConstraint.validate();
		return securityConstraint;
	}

	/**
	 * Parses a web-resource-collection element.
	 */
	private WebResourceCollection parseWebResourceCollection(Element e) throws ConfigurationException {
		if(!"web-resource-collection".equals(e.getName())) {
			throw new ConfigurationException("Expected web-resource-collection element but found " + e.getName());
		}
		WebResourceCollection webResourceCollection = new WebResourceCollection();

		// webResourceNameElement
		Element webResourceNameElement = e.getChild("web-resource-name");
		if(webResourceNameElement != null) {
			webResourceCollection.setWebResourceName(webResourceNameElement.getTextTrim());
			webResourceNameElement.detach();
		}
		// descriptionElement
		Element descriptionElement = e.getChild("description");
		if(descriptionElement != null) {
			webResourceCollection.setDescription(descriptionElement.getTextTrim());
			descriptionElement.detach();
		}
		// urlPatterns
		for(Iterator<Element> it = e.getChildren("url-pattern").iterator(); it.hasNext();) {
			Element patternElement = it.next();
			webResourceCollection.addURLPattern(patternElement.getTextTrim());
			it.remove();
		}
		// httpMethods
		for(Iterator<Element> it = e.getChildren("http-method").iterator(); it.hasNext();) {
			Element methodElement = it.next();
			webResourceCollection.addHttpMethod(methodElement.getTextTrim());
			it.remove();
		}

		// No validation follows, so a collection with no url-pattern or http-method children is
		// accepted as is.
		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in web-resource-collection element: " + ((Element)e.getChildren().get(0)).getName());
		}
		return webResourceCollection;
	}

	/**
	 * Parses an auth-constraint element.
	 */
	private AuthConstraint parseAuthConstraint(Element e) throws ConfigurationException {
		if(!"auth-constraint".equals(e.getName())) {
			throw new ConfigurationException("Expected auth-constraint element but found " + e.getName());
		}
		AuthConstraint authConstraint = new AuthConstraint();

		// descriptionElement
		Element descriptionElement = e.getChild("description");
		if(descriptionElement != null) {
			authConstraint.setDescription(descriptionElement.getTextTrim());
			descriptionElement.detach();
		}
		// roleNames
		for(Iterator<Element> it = e.getChildren("role-name").iterator(); it.hasNext();) {
			Element roleNameElement = it.next();
			authConstraint.addRoleName(roleNameElement.getTextTrim());
			it.remove();
		}

		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in auth-constraint element: " + ((Element)e.getChildren().get(0)).getName());
		}
		return authConstraint;
	}

	/**
	 * Parses an user-data-constraint element.
	 */
	private UserDataConstraint parseUserDataConstraint(Element e) throws ConfigurationException {
		if(!"user-data-constraint".equals(e.getName())) {
			throw new ConfigurationException("Expected user-data-constraint element but found " + e.getName());
		}
		UserDataConstraint userDataConstraint = new UserDataConstraint();

		// descriptionElement
		Element descriptionElement = e.getChild("description");
		if(descriptionElement != null) {
			userDataConstraint.setDescription(descriptionElement.getTextTrim());
			descriptionElement.detach();
		}
		// transportGuaranteeElement
		Element transportGuaranteeElement = e.getChild("transport-guarantee");
		if(transportGuaranteeElement != null) {
			// Transport guarantee text is stored as trimmed, without checking it against a set of
			// allowed values.
			userDataConstraint.setTransportGuarantee(transportGuaranteeElement.getTextTrim());
			transportGuaranteeElement.detach();
		}

		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in user-data-constraint element: " + ((Element)e.getChildren().get(0)).getName());
		}
		return userDataConstraint;
	}

	/**
	 * Parses a welcome-file-list element.
	 */
	private WelcomeFileList parseWelcomeFileList(Element e) throws ConfigurationException {
		if(!"welcome-file-list".equals(e.getName())) {
			throw new ConfigurationException("Expected welcome-file-list element but found " + e.getName());
		}
		WelcomeFileList welcomeFileList = new WelcomeFileList();

		// welcomeFileElements
		for(Iterator<Element> it = e.getChildren("welcome-file").iterator(); it.hasNext();) {
			Element welcomeFileElement = it.next();
			welcomeFileList.addWelcomeFile(welcomeFileElement.getTextTrim());
			it.remove();
		}

		if(e.getChildren().size() > 0) {
			throw new ConfigurationException("Illegal child element in welcome-file-list element: " + ((Element)e.getChildren().get(0)).getName());
		}

		return welcomeFileList;
	}

	/**
	 * Adds a security-config entry for resources that must be accessible to make form login possible.
	 * 
	 * @param securityFilterConfig the security filter config SecurityConfig will be added to
	 */
	private static void addFormLoginSecurityConfig(SecurityFilterConfig securityFilterConfig) {

		// Requires the login config set by parseSecurityFilterConfig, so this must run after
		// login-config has been deserialized.
		FormLoginConfig formLoginConfig = securityFilterConfig.getLoginConfig().getFormLoginConfig();

		// Create a web-resource-collection for the login page and error page
		WebResourceCollection collection = new WebResourceCollection();
		collection.setWebResourceName("form login");
		// /login.html is always included; a custom page is added as a second pattern only when it
		// differs.
		collection.addURLPattern(LOGIN_HTML);

		String loginPage = formLoginConfig.getFormLoginPage();
		// With login page "/resources/custom-login/page.html" the collection holds "/login.html"
		// and that page; with "/login.html" it holds just one pattern.
		if(!LOGIN_HTML.equals(loginPage)) {
			collection.addURLPattern(loginPage);
		}
		String formErrorPage = formLoginConfig.getFormErrorPage();
		if(formErrorPage != null) {
			// An error page is added only when configured, so a null error page adds no pattern.
			collection.addURLPattern(formLoginConfig.getFormErrorPage());
		}

		// Only GET and HEAD are listed, covering page fetches and not form submission.
		collection.addHttpMethod("GET");
		collection.addHttpMethod("HEAD");

		// Add SecurityConstraint with the WebResourceCollection
		SecurityConstraint securityConstraint = new SecurityConstraint();
		securityConstraint.addWebResourceCollection(collection);

		// Add SecurityConfig with the SecurityConstraint
		SecurityConfig securityConfig = new SecurityConfig();
		// Fixed id "form-login" identifies this built-in entry among the parsed ones.
		securityConfig.setId("form-login");
		securityConfig.setSecurityConstraint(securityConstraint);

		// Add the ResourceProperties with a resource-type=frontend
		ResourceProperties resourceProperties = new ResourceProperties();
		resourceProperties.addResourceType(ResourceType.FRONTEND);
		// The login pages are marked not to attempt authentication, so they can be served to users
		// who are not signed in.
		resourceProperties.setAttemptAuthentication(false);
		securityConfig.setResourceProperties(resourceProperties);

		securityFilterConfig.addSecurityConfig(securityConfig);
	}

	/**
	 * If using the online help has been disabled, we add a security-config entry which permits
	 * unauthenticated access to the admin help files.
	 * 
	 * @param securityFilterConfig the security filter config SecurityConfig will be added to
	 * @param configProps the configuration properties provider
	 */
	private static void addOnlineHelpSecurityConfig(SecurityFilterConfig securityFilterConfig, ConfigurationProperties configProps) {
		// Defaults to true when the property is absent, so the help entry is added only when the
		// property is explicitly false.
		boolean useOnlineHelp = configProps.getBoolean("general.applications.admin.use-online-help", Boolean.valueOf(true));
		if (useOnlineHelp) {
			s_log.debug("Using online help, no admin help security config will be added");
		} else {
			// Create a web-resource-collection for the admin help files
			WebResourceCollection collection = new WebResourceCollection();
			collection.setWebResourceName("admin help");
			// Wildcard pattern covers every path under /resources/help/, for GET and HEAD only.
			collection.addURLPattern("/resources/help/*");
			collection.addHttpMethod("GET");
			collection.addHttpMethod("HEAD");

			// Add SecurityConstraint with the WebResourceCollection
			SecurityConstraint securityConstraint = new SecurityConstraint();
			securityConstraint.addWebResourceCollection(collection);

			// Add SecurityConfig with the SecurityConstraint
			SecurityConfig securityConfig = new SecurityConfig();
			securityConfig.setId("help");
			securityConfig.setSecurityConstraint(securityConstraint);

			// Add the ResourceProperties with a resource-type=frontend
			ResourceProperties resourceProperties = new ResourceProperties();
			resourceProperties.addResourceType(ResourceType.FRONTEND);
			resourceProperties.setAttemptAuthentication(false);
			securityConfig.setResourceProperties(resourceProperties);

			securityFilterConfig.addSecurityConfig(securityConfig);
		}
	}
}
