package com.tortenex.server.security.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.PropertyConversionException;
import com.tortenex.server.config.XmlConverter;

import org.apache.logging.log4j.Logger;
import org.jdom.Element;

/**
 * An XML converter for the type ConfiguredAuthMethod.
 * 
 * @see ConfiguredAuthMethod
 */
public class ConfiguredAuthMethodXmlConverter implements XmlConverter<ConfiguredAuthMethod> {

	private static Logger s_log = LogManager.getLogger(ConfiguredAuthMethodXmlConverter.class.getName());
	
	/**
	 * Retrieves a ConfiguredAuthMethod from an XML element.
	 * 
	 * @param element the XML element
	 * @return the target property object
	 * @throws PropertyConversionException if the element is not an auth-method element or holds an invalid value
	 */
	@Override
    public ConfiguredAuthMethod parse(final Element element) throws PropertyConversionException {
		// The element name match is exact and case-sensitive. Only the text value is matched
		// ignoring case, after trimming.
		if (!"auth-method".equals(element.getName())) {
			final String msg = "Invalid auth-method element, found: '" + element.getName() + "'";
			s_log.debug(msg);
			throw new PropertyConversionException(msg);
		}

		try {
			return ConfiguredAuthMethod.parse(element.getTextTrim());
		} catch (IllegalArgumentException iae) {
			// The trimmed text is repeated in the message, so surrounding whitespace does not
			// appear in it.
			throw new PropertyConversionException("Invalid auth-method: '" + element.getTextTrim() + "'", iae);
		}
	}

	/**
	 * Formats a ConfiguredAuthMethod as an XML element.
	 * 
	 * @param authMethod the ConfiguredAuthMethod to format
	 * @return an XML element with a representation of <code>authMethod</code>
	 */
	@Override
    public Element format(final ConfiguredAuthMethod authMethod) {
		final Element element = new Element("auth-method");
		// Round-trips through parse, since parse accepts every toString value.
		element.setText(authMethod.toString());
		return element;
	}
}
