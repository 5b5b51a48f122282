/*
 * Authenticates a request from its first X.509 client certificate, taking the username from a
 * named certificate attribute or from a subject alternative name entry. The constructor reads
 * configuration once and throws ServerInitializationException on a bad name attribute, so such
 * errors surface at startup. For each request, authenticate takes the certificate array from the
 * servlet request attribute and extracts the username. It then builds a
 * CertificateSecurityContext.AuthContext whose domain comes from the username itself, a configured
 * DN mapping, a name derived from the DN, or the user directory default.
 */
package com.tortenex.server.security;

import com.tortenex.logging.LogManager;
import com.tortenex.server.ApplicationContext;
import com.tortenex.server.ServerInitializationException;
import com.tortenex.server.config.ConfigurationProperties;
import com.tortenex.server.config.Option;
import com.tortenex.server.ldap.CompositeName;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.ldap.LdapDomainUtil;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.util.CollectionUtil;
import com.tortenex.server.util.StringUtil;

import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;

public class ClientCertificateAuthenticator {

	private static final String PROP_PREFIX = "security.client-cert.";

	/**
	 * {@code String}. The X.509 certificate attribute that contains the username. Valid values are: a name of an
	 * X.509 attribute, or {@code subjectAltName:} followed by a general name type, optionally with a {@code #index}.<br>
	 * Default value: CN<br>
	 * Example: {@code security.client-cert.name-attribute=EMAILADDRESS} or
	 * {@code security.client-cert.name-attribute=subjectAltName:URI}
	 */
	public static final String NAME_ATTRIBUTE_PROP = PROP_PREFIX + "name-attribute";

	/**
	 * {@code Boolean}. Indicates if the X.509 certificate attribute always contains a domain name.<br>
	 * Default value: {@code false}<br>
	 * Example: {@code security.client-cert.name-attribute-contains-domain=true}
	 */
	public static final String CERT_NAME_ATTRIBUTE_CONTAINS_DOMAIN_PROP = PROP_PREFIX + "name-attribute-contains-domain";

	/**
	 * A value with this prefix turns NAME_ATTRIBUTE_PROP into a subject alternative name selector,
	 * for example "subjectAltName:URI#1".
	 */
	public static final String SUBJECT_ALTERNATIVE_NAME = "subjectAltName:";

	private static final Logger s_log = LogManager.getLogger(ClientCertificateAuthenticator.class.getName());

	/**
	 * The certificate attribute containing the username. A value of null means that the username is taken from the
	 * subject alternative name.
	 */
	private final String m_certificateNameAttribute;

	/**
	 * Indicates if the certificate's name attribute always contains a domain name.
	 */
	private final boolean m_certificateNameAttributeContainsDomain;

	/**
	 * Maps certificate DN strings to the domain names. Used only if 'm_certificateNameAttributeContainsDomain' is false.
	 */
	private final Map<String, LdapDomainName> m_certificateDomainNameMap;

	/**
	 * Set only for the subjectAltName: form of the name attribute; null in attribute mode.
	 */
	private final X509CertUtil.GeneralName m_certificateGeneralName;
	
	/**
	 * Index passed with m_certificateGeneralName to X509CertUtil.getSubjectAlternativeName, parsed
	 * from the text after '#'; it is 0 when absent or in attribute mode.
	 */
	private final int m_certificateGeneralNameIndex;

	ClientCertificateAuthenticator(ConfigurationProperties config) throws ServerInitializationException {
		// "CN" applies when the property is unset; any value without the subjectAltName: prefix is
		// used as an attribute name as it stands.
		String clientCertNameAttribute = config.getString(NAME_ATTRIBUTE_PROP, "CN");
		if (clientCertNameAttribute.startsWith(SUBJECT_ALTERNATIVE_NAME)) {
			try {
				String subjectAlternativeName = clientCertNameAttribute.substring(SUBJECT_ALTERNATIVE_NAME.length());
				int generalNameIndex = 0;
				// For "subjectAltName:URI#2" the remainder "URI#2" has '#' at position 3, so index
				// 2 is parsed and the type text becomes "URI". A '#' at position 0 is not taken as
				// an index marker. "URI#" keeps index 0 but still drops the '#'.
				int indexOperatorPosition = subjectAlternativeName.indexOf("#");
				if (indexOperatorPosition > 0) {
					String indexText = subjectAlternativeName.substring(indexOperatorPosition + 1);
					if (indexText.length() > 0) {
						try {
							// Non-numeric index text such as "URI#x" fails startup, and the whole
							// property value appears in the message.
							generalNameIndex = Integer.parseInt(indexText);
						} catch (NumberFormatException e) {
							throw new ServerInitializationException(
									"Invalid index operator value in configuration property " + NAME_ATTRIBUTE_PROP + ": "
											+ clientCertNameAttribute,
									e);
						}
					}
					subjectAlternativeName = subjectAlternativeName.substring(0, indexOperatorPosition);
				}
				
				// Parsing must succeed at startup time
				X509CertUtil.GeneralName generalName = X509CertUtil.GeneralName.parse(subjectAlternativeName);

				m_certificateGeneralName = generalName;
				m_certificateGeneralNameIndex = generalNameIndex;
				m_certificateNameAttribute = null;
			} catch (IllegalArgumentException | IndexOutOfBoundsException e) {
				throw new ServerInitializationException("Invalid value for configuration property " + NAME_ATTRIBUTE_PROP + ": "
						+ clientCertNameAttribute, e);
			}
		} else {
			m_certificateGeneralName = null;
			m_certificateGeneralNameIndex = 0;
			m_certificateNameAttribute = clientCertNameAttribute;
		}

		// When names carry their own domain, the DN-to-domain map is not built and stays null;
		// createCertificateSecurityContext reads it only in the other branch.
		m_certificateNameAttributeContainsDomain = config.getBoolean(CERT_NAME_ATTRIBUTE_CONTAINS_DOMAIN_PROP, false);
		if (!m_certificateNameAttributeContainsDomain) {
			m_certificateDomainNameMap = configClientCertDomainNameMap(config);
		} else {
			m_certificateDomainNameMap = null;
			s_log.debug("Ignoring X.509 certificate domain name mappings since the " + CERT_NAME_ATTRIBUTE_CONTAINS_DOMAIN_PROP
					+ " configuration property is true");
		}
	}

	InternalAuthContext authenticate(HttpServletRequest request) throws HttpException {
		X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
		if ((certs == null) || (certs.length == 0)) {
			// Both branches give the same 403; the secure-channel test only changes the debug
			// message.
			if (request.isSecure() && "https".equalsIgnoreCase(request.getScheme())) {
				s_log.debug("The request was sent using a secure channel but contains no X.509 certificate");
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "No X.509 certificate in request");
			} else {
				s_log.debug("The request was sent using a non-secure channel and contains no X.509 certificate");
				throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "No X.509 certificate in request");
			}
		}

		s_log.debug("Number of certificates in request: " + certs.length);

		// Under the servlet convention the first element is the client's own certificate, so any
		// further chain certificates are not looked at here.
		X509Certificate certificate = certs[0];
		if (s_log.isTraceEnabled()) {
			s_log.trace("Selected certificate: " + certificate);
		}
		return authenticate(certificate);
	}

	public InternalAuthContext authenticate(X509Certificate certificate) throws HttpException {
		String distinguishedName = X509CertUtil.getDN(certificate);
		// The logging below allows for a null username, so the attempt is logged before the
		// isEmpty check ends authentication with 403.
		String username = extractUsername(certificate);

		if (s_log.isDebugEnabled()) {
			s_log.debug("Username: " + username);
			s_log.debug("DN: " + distinguishedName);
		}
		if (s_log.isTraceEnabled()) {
			StringBuilder sb = new StringBuilder();
			if (username == null) {
				sb.append("Trying to authenticate a nameless user with X.509 certificate: ");
			} else {
				sb.append("Trying to authenticate user '");
				sb.append(username);
				sb.append("' with X.509 certificate: ");
			}
			sb.append(System.lineSeparator());
			sb.append(certificate.toString());
			s_log.trace(sb.toString());
		} else if (s_log.isDebugEnabled()) {
			if (username == null) {
				s_log.debug("Trying to authenticate a nameless user with X.509 certificate for DN " + distinguishedName);
			} else {
				s_log.debug("Trying to authenticate user '" + username + "' with X.509 certificate for DN " + distinguishedName);
			}
		}

		// An unusable username is answered exactly like a missing certificate, with the same 403
		// status and message.
		if (StringUtil.isEmpty(username)) {
			s_log.debug("Couldn't extract any username from the certificate");
			throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "No X.509 certificate in request");
		}

		return createCertificateSecurityContext(username, distinguishedName, certificate);
	}

	private String extractUsername(X509Certificate certificate) {
		// Attribute mode applies whenever m_certificateNameAttribute is non-empty. The constructor
		// sets it to null for the subjectAltName: form, and the general-name fields are then used.
		if (!StringUtil.isEmpty(m_certificateNameAttribute)) {
			return X509CertUtil.getAttributeValue(certificate, m_certificateNameAttribute);
		} else {
			return X509CertUtil.getSubjectAlternativeName(certificate, m_certificateGeneralName, m_certificateGeneralNameIndex);
		}
	}

	private CertificateSecurityContext.AuthContext createCertificateSecurityContext(String username, String distinguishedName, X509Certificate certificate) {
		if (m_certificateNameAttributeContainsDomain) {
			// A username that parses into a name and a domain uses both parts; otherwise the whole
			// username is placed in the user directory's default domain.
			CompositeName userAndDomainName = LdapDomainName.parseUserAndDomainName(username);
			if (userAndDomainName != null) {
				s_log.debug("Successfully authenticated user '" + userAndDomainName + "'");
				return new CertificateSecurityContext.AuthContext(userAndDomainName.getName(), userAndDomainName.getDomainName(), certificate);
			} else {
				// The user directory is fetched from the current application context each time
				// this fallback runs.
				UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
				String defaultDomain = userDirectory.getDefaultDomainName();
				s_log.debug("Successfully authenticated user '" + username + "' in the default domain '" + defaultDomain + "'");
				return new CertificateSecurityContext.AuthContext(username, defaultDomain, certificate);
			}
		} else {
			LdapDomainName domainName;

			// Get the domain name from the certificate domain name config property.
			domainName = LdapDomainUtil.getDomainName(m_certificateDomainNameMap, distinguishedName);
			if (domainName != null) {
				String mappedDomain = domainName.getPreferredName();
				s_log.debug("Successfully authenticated user '" + LdapDomainName.format(username, mappedDomain) + "' with X.509 certificate DN '"
						+ distinguishedName + "'");
				return new CertificateSecurityContext.AuthContext(username, mappedDomain, certificate);
			}

			// Derive the domain name from the certificate DN.
			String dnDomainName = LdapDomainUtil.getDnsDomainName(distinguishedName);
			// An empty derived name counts as a miss and falls through to the default domain.
			if (!StringUtil.isEmpty(dnDomainName)) {
				s_log.debug("Successfully authenticated user '" + LdapDomainName.format(username, dnDomainName) + "' with X.509 certificate DN '"
						+ distinguishedName + "'");
				return new CertificateSecurityContext.AuthContext(username, dnDomainName, certificate);
			}

			// Give up and use the default domain name.
			UserDirectoryImpl userDirectory = (UserDirectoryImpl) ApplicationContext.getCurrent().getSpringBean("userDirectory");
			String defaultDomain = userDirectory.getDefaultDomainName();
			s_log.debug("Successfully authenticated user '" + username + "' in the default domain '" + defaultDomain
					+ "' with X.509 certificate DN '" + distinguishedName + "'");
			return new CertificateSecurityContext.AuthContext(username, defaultDomain, certificate);
		}
	}

	/**
	 * Builds the DN-to-domain map from the "security.client-cert.domain-names" option list. Any
	 * entry whose DN key or DNS value is empty is skipped with a warning. A repeated DN replaces
	 * the earlier entry because put overwrites. An absent or empty list gives an empty map, never
	 * null.
	 */
	private static Map<String, LdapDomainName> configClientCertDomainNameMap(ConfigurationProperties config) {
		Map<String, LdapDomainName> certificateDomainNameMap = new HashMap<>();
		List<Option> domainNameMappings = config.getValues("security.client-cert.domain-names", Option.class);
		if (!CollectionUtil.isEmpty(domainNameMappings)) {
			for (Option domainNameMapping : domainNameMappings) {
				String dnDomainName = domainNameMapping.getKey();
				if (StringUtil.isEmpty(dnDomainName)) {
					s_log.warn("Invalid domain name mapping for client certificates: the DN is an empty string (ignored)");
					continue;
				}
				String dnsDomainName = domainNameMapping.getValue();
				if (StringUtil.isEmpty(dnsDomainName)) {
					s_log.warn("Invalid domain name mapping for client certificates: the DNS name is an empty string (ignored)");
					continue;
				}

				// No NetBIOS domain name is set for these mappings.
				String netBiosDomainName = null;

				// Each mapping stores the DN and DNS name with no NetBIOS name.
				LdapDomainName ldapDomainName = new LdapDomainName(dnDomainName, dnsDomainName, netBiosDomainName);

				s_log.debug("Mapping certificate domain DN '" + dnDomainName + "' to " + ldapDomainName);

				certificateDomainNameMap.put(dnDomainName, ldapDomainName);
			}
		}
		return certificateDomainNameMap;
	}
}
