/*
 * Wraps a configuration XML tree held by ConfigurationPropertiesModel and gives typed read and
 * write access to it by key. Reads ask the model for one element or a list of elements, then
 * convert their text with the boxed-type valueOf parsers, JAXB deserialization through JAXBTool,
 * an XmlConverter, or JAXB followed by an XmlAdapter. Writes marshal or format the value and pass
 * the result to the model's addElement or setElement, which change the same tree that getDocument,
 * toString and persist expose. Conversion failures surface as PropertyConversionException, and
 * single-value getters return null when the key has no element.
 */
package com.tortenex.server.config;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.StringUtil;
import com.tortenex.server.util.XMLUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.logging.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * Implementation of ConfigurationProperties.
 */
public class ConfigurationPropertiesImpl
		implements ConfigurationProperties, WritableConfigurationProperties {

	/**
	 * Shared by all instances; in this class it only logs the start and end of the provider-based
	 * constructor.
	 */
	private static Logger s_log = LogManager
			.getLogger(ConfigurationPropertiesImpl.class.getName());

	/**
	 * Set once by every constructor; every read, write, subset lookup and persist call goes
	 * through this model.
	 */
	private final ConfigurationPropertiesModel m_model;

	/**
	 * Loads a ConfigurationProperties instance using a given ConfigurationProvider.
	 * 
	 * @param provider
	 * @throws ConfigurationException
	 */
	public ConfigurationPropertiesImpl(ConfigurationProvider provider) throws ConfigurationException {
		s_log.debug("Initializing " + ConfigurationPropertiesImpl.class.getSimpleName());
		// Any ConfigurationException from the provider propagates before the model is built, so a
		// failed load never yields an instance.
		Document configuration = provider.loadConfiguration();
		//Initialize the underlying configuration model from the loaded Document.
		m_model = new ConfigurationPropertiesModel(configuration);
		s_log.debug("...done initializing " + ConfigurationPropertiesImpl.class.getSimpleName());
	}


	/**
	 * Creates a ConfigurationProperties instance from a given Document.
	 * 
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public ConfigurationPropertiesImpl(Document configuration) throws ConfigurationException {
		//Initialize the underlying configuration model from the passed Document.
		m_model = new ConfigurationPropertiesModel(configuration);
	}

	/**
	 * Creates a ConfigurationProperties instance from a given root Element.
	 * 
	 * @param configuration
	 * @throws ConfigurationException
	 */
	public ConfigurationPropertiesImpl(Element configuration) throws ConfigurationException {
		//Initialize the underlying configuration model from the passed Element.
		m_model = new ConfigurationPropertiesModel(configuration);
	}

	/**
	 * Convenient accessor for the underlying configuration.
	 * 
	 * @return the underlying config Document
	 */
	public Document getDocument() {
		return m_model.getDocument();
	}

	/**
	 * Hands the alias straight to the model's setLocalServer; any ConfigurationException it raises
	 * reaches the caller unchanged.
	 */
	public void setLocalSever(String serverAlias) throws ConfigurationException {
		m_model.setLocalServer(serverAlias);
	}

	public void setSite(String siteName) throws ConfigurationException {
		m_model.setSite(siteName);
	}

	/**
	 * Returns null rather than an empty instance when the prefix matches no element, so callers
	 * must null-check; a match is wrapped through the Element constructor.
	 */
	public ConfigurationProperties subset(String prefix) throws ConfigurationException {
		Element subsetElement = m_model.getElement(prefix);
		return (subsetElement == null) ? null
				: new ConfigurationPropertiesImpl(subsetElement);
	}

	public Element getRootElement() {
		return m_model.getRootElement();
	}

	public Element getElement(String key) throws ConfigurationException {
		return m_model.getElement(key);
	}

	public List<Element> getElements(String key) throws ConfigurationException {
		return m_model.getElements(key);
	}

	/**
	 * A missing key gives null without calling JAXB; otherwise the element is deserialized to cls,
	 * and a JAXBException is rethrown as PropertyConversionException with the target class name.
	 */
	public <T> T getValue(String key, Class<T> cls) throws ConfigurationException {
		Element element = getElement(key);
		if (element == null) {
			return null;
		}
		try {
			return JAXBTool.deserialize(element, cls, false);
		} catch (JAXBException e) {
			throw new PropertyConversionException(
					"Error deserializing " + cls.getName() + " property value", e);
		}
	}

	/**
	 * The default replaces only a null result, so a malformed element still throws instead of
	 * falling back to the default.
	 */
	public <T> T getValue(String key, Class<T> cls, T defaultValue) throws ConfigurationException {
		T value = getValue(key, cls);
		return value != null ? value : defaultValue;
	}

	/**
	 * Yields one value per matching element, in the model's list order; the first element that
	 * fails to deserialize aborts the call and discards the values already built.
	 */
	public <T> List<T> getValues(String key, Class<T> cls) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<T> values = new ArrayList<T>(elements.size());
		Iterator<Element> iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = iter.next();
			try {
				values.add(JAXBTool.deserialize(element, cls, false));
			} catch (JAXBException e) {
				throw new PropertyConversionException(
						"Error deserializing " + cls.getName() + " property value", e);
			}
		}
		return values;
	}

	/**
	 * Parse errors are not wrapped here; whatever the converter throws reaches the caller as is.
	 */
	public <T> T getValue(String key, XmlConverter<T> xmlConverter)
			throws ConfigurationException {
		Element element = getElement(key);
		if (element == null) {
			return null;
		}
		return xmlConverter.parse(element);
	}

	public <T> List<T> getValues(String key, XmlConverter<T> xmlConverter)
			throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<T> values = new ArrayList<T>(elements.size());
		Iterator<Element> iter = elements.iterator();
		while (iter.hasNext()) {
			Element element = iter.next();
			values.add(xmlConverter.parse(element));
		}
		return values;
	}

	/**
	 * A missing key passes null to adapter.unmarshal, so the result for that case depends on the
	 * adapter. Errors from the inner getValue are thrown before the try block and are not wrapped
	 * a second time.
	 */
	public <V, B> B getValue(String key, Class<V> cls, XmlAdapter<V, B> adapter)
			throws ConfigurationException {
		V value = getValue(key, cls);
		try {
			return adapter.unmarshal(value);
		} catch (Exception e) {
			throw new PropertyConversionException(
					"Error deserializing " + cls.getName() + " property value", e);
		}
	}

	/**
	 * All elements are first deserialized to V, then adapted one by one; an exception from any
	 * adapter call discards the whole list.
	 */
	public <V, B> List<B> getValues(String key, Class<V> cls, XmlAdapter<V, B> adapter)
			throws ConfigurationException {
		List<V> values = getValues(key, cls);
		if (values.isEmpty()) {
			return Collections.emptyList();
		}
		List<B> returnValues = new ArrayList<B>();
		try {
			for (V value : values) {
				returnValues.add(adapter.unmarshal(value));
			}
		} catch (Exception e) {
			throw new PropertyConversionException(
					"Error deserializing " + cls.getName() + " property value", e);
		}
		return returnValues;
	}

	/**
	 * Text is trimmed, and an element with blank text but child elements counts as absent.
	 * Example: <a><b>1</b></a> gives null, while a leaf <a>  </a> gives "" because it has no
	 * children.
	 */
	public String getString(String key) throws ConfigurationException {
		Element element = getElement(key);
		if (element != null) {
			String text = element.getTextTrim();
			if ("".equals(text) && element.getChildren().size() > 0) {
				return null;
			}
			return text;
		}
		return null;
	}

	/**
	 * The default applies to a missing key or a container element, but not to an empty leaf, which
	 * returns "".
	 */
	public String getString(String key, String defaultValue) throws ConfigurationException {
		String value = getString(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Uses getText rather than getTextTrim, so surrounding whitespace is kept and a container
	 * element gives its own blank text rather than null, unlike getString.
	 */
	public List<String> getStringValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<String> values = new ArrayList<String>(elements.size());
		for (Element element : elements) {
			values.add(element.getText());
		}
		return values;
	}

	/**
	 * Blank or missing text gives null; matching ignores case, so "TRUE" maps to Boolean.TRUE,
	 * while "yes" or "1" throws PropertyConversionException.
	 */
	public Boolean getBoolean(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		} else if ("true".equalsIgnoreCase(value.trim())) {
			return Boolean.TRUE;
		} else if ("false".equalsIgnoreCase(value.trim())) {
			return Boolean.FALSE;
		} else {
			throw new PropertyConversionException(
					"Error parsing boolean property value for key " + key);
		}
	}

	public Boolean getBoolean(String key, Boolean defaultValue) throws ConfigurationException {
		Boolean value = getBoolean(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Each element's trimmed text must be "true" or "false" in any case; an empty element throws
	 * here, whereas getBoolean would return null.
	 */
	public List<Boolean> getBooleanValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Boolean> values = new ArrayList<Boolean>(elements.size());
		for (Element element : elements) {
			String value = element.getTextTrim();
			if ("true".equalsIgnoreCase(value)) {
				values.add(Boolean.TRUE);
			} else if ("false".equalsIgnoreCase(value)) {
				values.add(Boolean.FALSE);
			} else {
				throw new PropertyConversionException(
						"Error parsing boolean property value for key " + key);
			}
		}
		return values;
	}

	/**
	 * Blank text gives null; Byte.valueOf accepts only decimal values from -128 to 127, so "200"
	 * or "0x1" throws PropertyConversionException.
	 */
	public Byte getByte(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Byte.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing byte property value for key " + key, e);
		}
	}

	public Byte getByte(String key, Byte defaultValue) throws ConfigurationException {
		Byte value = getByte(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * The text is parsed without trimming, so an element with surrounding whitespace or empty text
	 * raises PropertyConversionException, whereas getByte reads trimmed text and returns null for
	 * blank.
	 */
	public List<Byte> getByteValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Byte> values = new ArrayList<Byte>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Byte.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing byte property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * Blank text gives null; only decimal values from -32768 to 32767 parse, so "40000" throws
	 * PropertyConversionException.
	 */
	public Short getShort(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Short.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing short property value for key " + key, e);
		}
	}

	public Short getShort(String key, Short defaultValue) throws ConfigurationException {
		Short value = getShort(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Untrimmed text as in getByteValues: " 12" fails to parse and aborts the whole list.
	 */
	public List<Short> getShortValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Short> values = new ArrayList<Short>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Short.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing short property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * Short.valueOf-style decimal parsing: "+5" gives 5, while "0x10" or "1.0" throws
	 * PropertyConversionException.
	 */
	public Integer getInteger(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Integer.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing integer property value for key " + key, e);
		}
	}

	public Integer getInteger(String key, Integer defaultValue) throws ConfigurationException {
		Integer value = getInteger(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Untrimmed text as in getByteValues; one bad element aborts the list, with its
	 * NumberFormatException as the cause.
	 */
	public List<Integer> getIntegerValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Integer> values = new ArrayList<Integer>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Integer.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing integer property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * Decimal only, with a sign allowed; a suffix as in "10L" throws PropertyConversionException.
	 */
	public Long getLong(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Long.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing long property value for key " + key, e);
		}
	}

	public Long getLong(String key, Long defaultValue) throws ConfigurationException {
		Long value = getLong(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Untrimmed text as in getByteValues: an element holding " 7" makes Long.valueOf throw.
	 */
	public List<Long> getLongValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Long> values = new ArrayList<Long>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Long.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing long property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * Float.valueOf also accepts forms such as "1e3", "NaN", "Infinity" and a trailing "f" or "d";
	 * values beyond float range become infinity instead of failing.
	 */
	public Float getFloat(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Float.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing float property value for key " + key, e);
		}
	}

	public Float getFloat(String key, Float defaultValue) throws ConfigurationException {
		Float value = getFloat(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Unlike the integral list variants, Float.valueOf ignores surrounding whitespace itself, but
	 * an empty element still throws.
	 */
	public List<Float> getFloatValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Float> values = new ArrayList<Float>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Float.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing float property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * Same accepted forms as getFloat, at double precision; "1.5d" parses to 1.5.
	 */
	public Double getDouble(String key) throws ConfigurationException {
		String value = getString(key);
		if (StringUtil.isEmpty(value)) {
			return null;
		}
		try {
			return Double.valueOf(value);
		} catch (NumberFormatException e) {
			throw new PropertyConversionException(
					"Error parsing double property value for key " + key, e);
		}
	}

	public Double getDouble(String key, Double defaultValue) throws ConfigurationException {
		Double value = getDouble(key);
		return value != null ? value : defaultValue;
	}

	/**
	 * Double.valueOf ignores surrounding whitespace, so only empty or non-numeric text aborts the
	 * list.
	 */
	public List<Double> getDoubleValues(String key) throws ConfigurationException {
		List<Element> elements = m_model.getElements(key);
		if (elements.isEmpty()) {
			return Collections.emptyList();
		}
		ArrayList<Double> values = new ArrayList<Double>(elements.size());
		for (Element element : elements) {
			try {
				values.add(Double.valueOf(element.getText()));
			} catch (NumberFormatException e) {
				throw new PropertyConversionException(
						"Error parsing double property value for key " + key, e);
			}
		}
		return values;
	}

	/**
	 * The model converts the value to XML itself; its JAXBException is wrapped with the value's
	 * class name, and the new element is returned to the caller.
	 */
	public Element addProperty(String key, Object value) throws ConfigurationException {
		try {
			return m_model.addElement(key, value);
		} catch (JAXBException e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value", e);
		}
	}

	/**
	 * Marshals with the adapter before touching the model, so an adapter failure leaves the tree
	 * unchanged. ConfigurationException from the model is rethrown as is rather than wrapped as a
	 * conversion error.
	 */
	public <V, B> Element addProperty(String key, B value, XmlAdapter<V, B> adapter)
			throws ConfigurationException {
		try {
			V marshalledValue = adapter.marshal(value);
			return m_model.addElement(key, marshalledValue);
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value"
							+ " using an XmlAdapter of class " + adapter.getClass().getName(),
					e);
		}
	}

	/**
	 * The converter builds the element, which the model then adds under the key; a JAXBException
	 * from either step is wrapped with the converter's class name.
	 */
	public <T, V extends T> Element addProperty(String key, V value,
			XmlConverter<T> converter) throws ConfigurationException {
		try {
			Element e = converter.format(value);
			return m_model.addElement(key, e);
		} catch (JAXBException e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value"
							+ " using an XmlConverter of class " + converter.getClass().getName(),
					e);
		}
	}

	/**
	 * Same conversion path as addProperty(key, value), but goes to the model's setElement; the
	 * model decides how an existing element for the key is treated.
	 */
	public Element setProperty(String key, Object value) throws ConfigurationException {
		try {
			return m_model.setElement(key, value);
		} catch (JAXBException e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value", e);
		}
	}

	/**
	 * Mirrors the adapter form of addProperty: the value is marshalled first,
	 * ConfigurationException passes through unchanged, and any other failure is wrapped.
	 */
	public <V, B> Element setProperty(String key, B value, XmlAdapter<V, B> adapter)
			throws ConfigurationException {
		try {
			V marshalledValue = adapter.marshal(value);
			return m_model.setElement(key, marshalledValue);
		} catch (ConfigurationException e) {
			throw e;
		} catch (Exception e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value"
							+ " using an XmlAdapter of class " + adapter.getClass().getName(),
					e);
		}
	}

	/**
	 * The formatted element goes to setElement instead of addElement; only JAXBException is
	 * wrapped here.
	 */
	public <T, V extends T> Element setProperty(String key, V value,
			XmlConverter<T> converter) throws ConfigurationException {
		try {
			Element e = converter.format(value);
			return m_model.setElement(key, e);
		} catch (JAXBException e) {
			throw new PropertyConversionException(
					"Error serializing " + value.getClass().getName() + " property value"
							+ " using an XmlConverter of class " + converter.getClass().getName(),
					e);
		}
	}

	/**
	 * Returns whatever element the model reports as removed for the key.
	 */
	public Element removeProperty(String key) throws ConfigurationException {
		return m_model.removeElement(key);
	}

	/**
	 * Serializes only the root element, so the string carries no XML declaration; the outputter's
	 * formatting comes from XMLUtil.
	 */
	public String toString() {
		XMLOutputter outputter = XMLUtil.createXMLOutputter();
		return outputter.outputString(m_model.getRootElement());
	}

	/**
	 * A null provider is rejected before anything is written; otherwise the whole model document,
	 * including edits made through the setters, is saved with the given comment.
	 */
	public void persist(WritableConfigurationProvider provider, String comment)
			throws ConfigurationException {
		if (provider == null) {
			throw new ConfigurationException(
					"Unable to persist configuration, no ConfigurationProvider has been specified");
		}
		provider.saveConfiguration(m_model.getDocument(), comment);
	}
}
