package com.tortenex.server.config;

import org.jdom.Element;

/** Converts between a property value and corresponding XML element.
 *
 * @param <T> the type of property values to convert.
 */
public interface XmlConverter<T> {
    /** Parses the supplied XML element and extracts the property value.
     *
     * @param element the XML element to parse.
     * @return the extracted property value.
     * @throws PropertyConversionException in case the conversion fails.
     */
    public T parse(Element element) throws PropertyConversionException;

    /** Formats the supplied property value and put it in an XML element.
     *
     * @param value the property value to format.
     * @return the XML element containing the property value.
     * @throws PropertyConversionException in case the conversion fails.
     */
    public Element format(T value) throws PropertyConversionException;
}
