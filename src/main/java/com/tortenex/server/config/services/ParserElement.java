/*
 * Reads typed attribute values from a JDOM element and treats absent or blank attributes as null,
 * so callers can fall back to defaults. Every typed getter goes through getString, which trims the
 * value. Text that is present but malformed raises PropertyConversionException instead of being
 * replaced by the default.
 */
package com.tortenex.server.config.services;

import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.PropertyConversionException;
import com.tortenex.server.util.StringUtil;

import org.jdom.Element;

/**
 * A wrapper around a JDOM element that reads trimmed attribute values and
 * tolerates a missing element by returning null values.
 */

public class ParserElement {

    private final Element m_root;

    public ParserElement(Element element) {
        m_root = element;
    }

    public ParserElement getChild(String key) {
        // A missing child still yields a wrapper, whose getters all return null. Only a wrapper
        // that already has no element returns null here, so a chain of calls that goes past two
        // missing levels gets null.
        return (m_root != null) ? new ParserElement(m_root.getChild(key)) : null;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) throws ConfigurationException {
        // The default applies only to an absent or blank attribute; a malformed value still
        // throws.
        Boolean value = getBoolean(key);
        return (value != null) ? value : defaultValue;
    }

    public Boolean getBoolean(String key) throws ConfigurationException {
        String value = getString(key);
        // getString never returns an empty string, so the value is null here exactly when the
        // attribute is missing or blank. For example, "TRUE" gives true, while "yes" throws.
        if (StringUtil.isEmpty(value))
            return null;
        else if ("true".equalsIgnoreCase(value.trim()))
            return true;
        else if ("false".equalsIgnoreCase(value.trim()))
            return false;
        else
            throw new PropertyConversionException("Error parsing boolean attribute value for key " + key);
    }

    public String getString(String key) throws ConfigurationException {
        if (m_root == null) {
            return null;
        } else {
            String value = m_root.getAttributeValue(key);
            if (value != null) {
                String text = value.trim();
                // An attribute made only of whitespace is reported as absent.
                if ("".equals(text))
                    return null;
                return text;
            } else {
                return null;
            }
        }
    }

    public String getString(String key, String defaultValue) throws ConfigurationException {
        String value = getString(key);
        return (value != null) ? value : defaultValue;
    }

    public Short getShort(String key) throws ConfigurationException {
        String value = getString(key);
        if (StringUtil.isEmpty(value))
            return null;
        else {
            try {
                // Values outside the short range, such as "70000", raise NumberFormatException and
                // are wrapped below.
                return Short.valueOf(value);
            } catch (NumberFormatException e) {
                throw new PropertyConversionException("Error parsing short attribute value for key " + key, e);
            }
        }
    }

    public Short getShort(String key, Short defaultValue) throws ConfigurationException {
        Short value = getShort(key);
        return (value != null) ? value : defaultValue;
    }

    public Integer getInteger(String key) throws ConfigurationException {
        String value = getString(key);
        if (StringUtil.isEmpty(value))
            return null;
        else {
            try {
                // The value is already trimmed, so " 42 " parses as 42, while "4.2" throws.
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new PropertyConversionException("Error parsing integer attribute value for key " + key, e);
            }
        }
    }

    public Integer getInteger(String key, Integer defaultValue) throws ConfigurationException {
        Integer value = getInteger(key);
        return (value != null) ? value : defaultValue;
    }

}
