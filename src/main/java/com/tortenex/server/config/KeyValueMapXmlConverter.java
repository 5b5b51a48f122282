/*
 * Converts between a string-to-string map and a JDOM element with one child per entry, each child
 * holding a key element and a value element. format builds that shape and parse reads it back.
 */
package com.tortenex.server.config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class KeyValueMapXmlConverter implements XmlConverter<Map<String, String>> {

    /**
     * These names are used only by format and in parse's error messages. parse accepts children of
     * any name under a root of any name.
     */
    private final String m_kvpElementName;
    private final String m_rootElementName;

    public KeyValueMapXmlConverter() {
        this("option", "options");
    }

    public KeyValueMapXmlConverter(String kvpElementName, String rootElementName) {
        m_kvpElementName = kvpElementName;
        m_rootElementName = rootElementName;
    }

    @Override
    public Map<String, String> parse(Element element) throws PropertyConversionException {
        HashMap<String, String> map = new HashMap<>();

        List<Element> children = element.getChildren();
        for (Element child : children) {
            Element keyElement = child.getChild("key");
            if (keyElement == null) {
                throw new PropertyConversionException("Each '" + m_kvpElementName + "' must have a 'key' child element");
            }

            Element valueElement = child.getChild("value");
            if (valueElement == null) {
                throw new PropertyConversionException("Each '" + m_kvpElementName
                        + "' must have a 'value' child element");
            }

            // Both texts are trimmed, and a repeated key keeps the last value. For example,
            // children with keys ' a ' and 'a' and values 1 and 2 give {a=2}.
            map.put(keyElement.getTextTrim(), valueElement.getTextTrim());
        }

        return map;
    }

    @Override
    public Element format(Map<String, String> value) throws PropertyConversionException {
        Element options = new Element(m_rootElementName);
        // Children follow the given map's iteration order. With the default names, {a=1} becomes
        // an options element holding one option element whose key child has the text a and whose
        // value child has the text 1.
        for (Map.Entry<String, String> entry : value.entrySet()) {
            Element option = new Element(m_kvpElementName);
            option.addContent(new Element("key").setText(entry.getKey()));
            option.addContent(new Element("value").setText(entry.getValue()));

            options.addContent(option);
        }

        return options;
    }
}
