package com.tortenex.server.security.config;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * A JAXB adapter for ConfiguredAuthMethod.
 */
public class ConfiguredAuthMethodXmlAdapter extends XmlAdapter<String,ConfiguredAuthMethod> {

	/**
	 * Unmarshalls an authentication method name.
	 * 
	 * @param authMethodName
	 *            the authentication method name
	 * @return the ConfiguredAuthMethod for <code>authMethodName</code>
	 */
	@Override
	public ConfiguredAuthMethod unmarshal(final String authMethodName) throws IllegalArgumentException {
		// Unknown names, including null, raise IllegalArgumentException from parse.
		return ConfiguredAuthMethod.parse(authMethodName);
	}

	/**
	 * Marshalls an authentication method.
	 * 
	 * @param authMethod
	 *            the authentication method
	 * @return the string representation of <code>authMethod</code>
	 */
	@Override
	public String marshal(final ConfiguredAuthMethod authMethod) throws Exception {
		// authMethod must be non-null.
		return authMethod.toString();
	}
}
