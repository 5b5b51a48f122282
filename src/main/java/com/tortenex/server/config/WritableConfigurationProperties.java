package com.tortenex.server.config;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jdom.Element;

/**
 * Mutable view of configuration properties. Each add, set or remove returns the affected XML
 * element. persist writes the properties through a WritableConfigurationProvider under a key whose
 * meaning that provider defines.
 */
public interface WritableConfigurationProperties
	extends ConfigurationProperties {
	/** Write the properties stored in this
	 * object to the configuration provider.
	 */
	public void persist(WritableConfigurationProvider provider, String key)
		throws ConfigurationException;

	/** Add the named property to this object and associate the specified
	 * value with the property. The value must be of a String or a primitive
	 * type corresponding to one of the java primitive wrapper types (e.g.
	 * {@link Integer}).
	 */
	public Element addProperty(String name, Object value)
		throws ConfigurationException;

	/** Add the named property to this object and associate the specified
	 * value with the property. The construction of the XML element
	 * representing the property is delegated to the specified
	 * XmlAdapter.
	 */
	public <V, B> Element addProperty(String name, B value, XmlAdapter<V, B> adapter)
		throws ConfigurationException;

	/** Add the named property to this object and associate the specified
	 * value with the property. The construction of the XML element
	 * representing the property is delegated to the specified
	 * XmlConverter.
	 */
	public <T, V extends T> Element addProperty(String name, V value, XmlConverter<T> converter)
		throws ConfigurationException;

	/** Set the named property to the specified value. The value must
	 * be of a String or a primitive type corresponding to one of the java
	 * primitive wrapper types (e.g. Integer).
	 */
	public Element setProperty(String name, Object value)
		throws ConfigurationException;

	/** Set the named property to the specified value. The construction of
	 * the XML element representing the property is delegated to the
	 * specified XmlAdapter.
	 */
	public <V, B> Element setProperty(String name, B value, XmlAdapter<V, B> adapter)
		throws ConfigurationException;

	/** Set the named property to the specified value. The construction of
	 * the XML element representing the property is delegated to the
	 * specified XmlConverter.
	 */
	public <T, V extends T> Element setProperty(String name, V value, XmlConverter<T> converter)
			throws ConfigurationException;

	/** Remove the named property and its subelements
	 */
	public Element removeProperty(String name)
		throws ConfigurationException;

	/** Set the local server alias context for the properties in this
	 * object.
	 */
	public void setLocalSever(String serverAlias)
		throws ConfigurationException;

	/** Set the site context for the properties in this object.
	 */
	public void setSite(String siteName)
		throws ConfigurationException;
}
