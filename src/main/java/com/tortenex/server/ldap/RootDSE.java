package com.tortenex.server.ldap;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

import org.apache.logging.log4j.Logger;

/**
 * Wrapper class for operations related to RootDSE queries.
 */
class RootDSE {

	/**
	 * The name of the attributes returned from a RootDSE query that Tortenex is interested in, defined as specified in 
	 * RFC2252 and RFC3045. 
	 */
	static final String SUPPORTED_CONTROL_ATTRIBUTE = "supportedControl";
	static final String SUPPORTED_EXTENSION_ATTRIBUTE = "supportedExtension";
	static final String SUPPORTED_FEATURES_ATTRIBUTE = "supportedFeatures";
	static final String SUPPORTED_CAPABILITIES_ATTRIBUTE = "supportedCapabilities";
	static final String SUPPORTED_LDAP_VERSION = "supportedLDAPVersion";
	static final String SUPPORTED_SASL_MECHANISMS = "supportedSASLMechanisms";
	static final String VENDOR_NAME_ATTRIBUTE = "vendorName";
	static final String VENDOR_VERSION_ATTRIBUTE = "vendorVersion";
	static final String NAMING_CONTEXTS_ATTRIBUTE = "namingContexts";	
	static final String ACTIVE_DIRECTORY_ROOT_DOMAIN_NAMING_CONTEXT_ATTRIBUTE = "rootDomainNamingContext";
	static final String ACTIVE_DIRECTORY_CONFIGURATION_NAMING_CONTEXT_ATTRIBUTE = "configurationNamingContext";
	
	/**
	 * A marker attribute for Active Directory servers. 
	 */
	static final String ACTIVE_DIRECTORY_DOMAIN_CONTROLLER_FUNCTIONALITY_ATTRIBUTE = "domainControllerFunctionality";

	/**
	 * The attributes requested from a RootDSE query.
	 */
	static final String[] ROOT_DSE_ATTRIBUTES = new String[]{
		SUPPORTED_CONTROL_ATTRIBUTE, 
		SUPPORTED_EXTENSION_ATTRIBUTE,
		SUPPORTED_FEATURES_ATTRIBUTE,
		SUPPORTED_CAPABILITIES_ATTRIBUTE,
		SUPPORTED_LDAP_VERSION,
		SUPPORTED_SASL_MECHANISMS,
		VENDOR_NAME_ATTRIBUTE,
		VENDOR_VERSION_ATTRIBUTE,
		NAMING_CONTEXTS_ATTRIBUTE,
		ACTIVE_DIRECTORY_ROOT_DOMAIN_NAMING_CONTEXT_ATTRIBUTE,
		ACTIVE_DIRECTORY_CONFIGURATION_NAMING_CONTEXT_ATTRIBUTE,
		ACTIVE_DIRECTORY_DOMAIN_CONTROLLER_FUNCTIONALITY_ATTRIBUTE
	};

	private static final Logger s_log = LogManager.getLogger(RootDSE.class.getName());

	/**
	 * A map attribute names to attribute values.
	 */
	private final HashMap<String, List<String>> m_attributeMap = new HashMap<>();

	/**
	 * Constructor.
	 * @param attributes The attributes from a RootDSE query to construct this object.
	 */
	RootDSE(Attributes attributes) {
		// All attribute values are read once here. Afterwards the object only answers from that
		// snapshot.
		initAttributeMap(attributes);
	}

	/**
	 * Returns the available naming contexts from this LDAP server.
	 * 
	 * @return A list of available naming contexts from this LDAP server. 
	 */
	public List<String> getNamingContexts() {
		// Returns null when the server sent no such attribute. The list is the stored one, so
		// changes made by the caller affect this object.
		return m_attributeMap.get(NAMING_CONTEXTS_ATTRIBUTE);
	}

	/**
	 * Returns the configuration naming context.
	 * 
	 * @return the configuration naming context. 
	 */
	public String getConfigurationNamingContext() {
		return getAttributeValue(ACTIVE_DIRECTORY_CONFIGURATION_NAMING_CONTEXT_ATTRIBUTE);
	}

	/**
	 * Returns the vendor name property from the rootDSE response. 
	 * 
	 * @return <code>vendorName[0]</code> or <code>null</code> if the name is not defined. 
	 */
	public String getVendorName() {
		return getAttributeValue(VENDOR_NAME_ATTRIBUTE);
	}

	/**
	 * Returns the vendor version property from the rootDSE response. 
	 * 
	 * @return <code>vendorVersion[0]</code> or <code>null</code> if the version is not defined. 
	 */
	public String getVendorVersion() {
		return getAttributeValue(VENDOR_VERSION_ATTRIBUTE);
	}
	
	/**
	 * Returns <code>true</code> if this rootDSE is from an Active Directory rootDSE response, 
	 * <code>false</code> otherwise. 
	 * 
	 * @return <code>true</code> if this rootDSE is from an Active Directory rootDSE response, 
	 * <code>false</code> otherwise.
	 */
	public boolean isActiveDirectory() {
		// True only when the marker attribute has at least one readable value.
		return hasAttributeValue(ACTIVE_DIRECTORY_DOMAIN_CONTROLLER_FUNCTIONALITY_ATTRIBUTE);
	}

	/**
	 * Returns the supported controls.
	 * 
	 * @return The supported controls from the query. 
	 */
	public List<String> getSupportedControls() {
		return m_attributeMap.get(SUPPORTED_CONTROL_ATTRIBUTE);
	}

	/**
	 * Returns the supported extensions.
	 * 
	 * @return The supported extensions from the query. 
	 */
	public List<String> getSupportedExtensions() {
		return m_attributeMap.get(SUPPORTED_EXTENSION_ATTRIBUTE);
	}

	/**
	 * Returns the supported features.
	 * 
	 * @return The supported features from the query. 
	 */
	public List<String> getSupportedFeatures() {
		return m_attributeMap.get(SUPPORTED_FEATURES_ATTRIBUTE);
	}

	/**
	 * Returns the supported capabilities.
	 * 
	 * @return The supported capabilities from the query. 
	 */
	public List<String> getSupportedCapabilities() {
		return m_attributeMap.get(SUPPORTED_CAPABILITIES_ATTRIBUTE);
	}

	/**
	 * Returns the supported LDAP versions.
	 * 
	 * @return The supported LDAP versions from the query. 
	 */
	public List<String> getSupportedLdapVersions() {
		return m_attributeMap.get(SUPPORTED_LDAP_VERSION);
	}

	/**
	 * Returns the supported SASL mechanisms.
	 * 
	 * @return The supported SASL mechanisms from the query. 
	 */
	public List<String> getSupportedSaslMechanisms() {
		return m_attributeMap.get(SUPPORTED_SASL_MECHANISMS);
	}

	/**
	 * Returns <code>true</code> if the value of the attribute is not empty, <code>false</code> otherwise.
	 * 
	 * @param attributeName The name of the attribute to test.
	 * @return <code>true</code> if the value of the attribute is not empty, <code>false</code> otherwise.
	 */
	public boolean hasAttributeValue(String attributeName) {
		List<String> values = m_attributeMap.get(attributeName);
		// Gives false both for an absent attribute and for one whose values were all null or
		// unreadable.
		return !CollectionUtil.isEmpty(values);
	}
	
	/**
	 * Returns the value of an attribute. 
	 * 
	 * <p>The method returns one value, either the first value 
	 * in the list or <code>null</code> if the list is empty or if 
	 * the attribute does not exist.</p>
	 * 
	 * @param attributeName The name of the attribute to get the value of.
	 * @return The value of the attribute.
	 */
	public String getAttributeValue(String attributeName) {
		List<String> values = m_attributeMap.get(attributeName);
		if (CollectionUtil.isEmpty(values)) {
			return null;
		}
		// For multi-valued attributes only the first value, in server order, is returned.
		return values.get(0);
	}
	
	/**
	 * Returns the values of an attribute.
	 * 
	 * <p>The method returns the list of values for the given attribute
	 * name, <code>null</code> if the attribute does not exist.</p>
	 * 
	 * @param attributeName The name of the attribute to get the values for.
	 * @return The values of the attribute.
	 */
	public List<String> getAttributeValues(String attributeName) {
		return m_attributeMap.get(attributeName);
	}
	
	/**
	 * Initiates a mapping of rootDSE attribute names to attribute values.
	 * 
	 * @param attributes The result of a rootDSE query.
	 */
	private void initAttributeMap(Attributes attributes) {
		NamingEnumeration<? extends Attribute> enumeration = null;
		try {
			// The enumeration is closed in finally so it is released even when iteration throws.
			enumeration = attributes.getAll();
			while (enumeration.hasMoreElements()) {
				Attribute attribute = enumeration.nextElement();
				String attributeName = attribute.getID();
				List<String> attributeValues = getAttributeValues(attribute); 
				// The guard avoids building the value string when debug logging is off.
				if (s_log.isDebugEnabled()) {
					s_log.debug("Storing rootDSE attribute '" + attributeName + "' with values " + CollectionUtil.toString(attributeValues, true));
				}
				// Keys are the IDs exactly as returned, and a repeated ID replaces the earlier
				// entry. Lookups by the constants above depend on matching spelling.
				m_attributeMap.put(attributeName, attributeValues);
			}
		} finally {
			LdapContextFactory.close(enumeration);
		}
	}
	
	/**
	 * Iterates over all available values of the attribute to create 
	 * a list of values. 
	 * 
	 * @param attribute The attribute to get all values from.
	 * @return A list of all values in the attribute.
	 */
	private List<String> getAttributeValues(Attribute attribute) {
		ArrayList<String> values = new ArrayList<>();
		// Indexed access lets one unreadable value be skipped without losing the rest. The list
		// may be shorter than size(), or empty.
		for (int i = 0; i < attribute.size(); i++) {
			try {
				Object value = attribute.get(i);
				if (value != null) {
					values.add(value.toString());
				}
			} catch (NamingException e) {
				// Skip this value
				s_log.debug("Error extracting a value for the rootDSE attribute " + attribute.getID(), e);
			}
		}
		return values;
	}
}
