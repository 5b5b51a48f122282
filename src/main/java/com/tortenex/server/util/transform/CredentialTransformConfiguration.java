/*
 * Holds the JAXB-mapped credential transform settings: a class name that defaults to
 * DefaultCredentialTransform, and a list of key/value property elements. getProperties and
 * setProperties convert between that list and java.util.Properties, which is the form a transform
 * receives in initialize.
 */
package com.tortenex.server.util.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class representing configuration information for the server's CredentialTransform.
 * <p>
 * This class is mapped to the configuration file using the server's configuration mechanism.
 * </p>
 */
@XmlRootElement(name = "credential-transform")
@XmlAccessorType(XmlAccessType.FIELD)
public class CredentialTransformConfiguration {

  /**
   * Fully qualified class name of the implementation.
   */
  @XmlElement(name = "class-name")
  private String m_className = DefaultCredentialTransform.class.getName();

  @XmlElementWrapper(name = "properties", required = false)
  @XmlElement(name = "property")
  private List<Property> m_properties = new ArrayList<>();

  // Public getters and setters

  public String getClassName() {
    return m_className;
  }

  public void setClassName(final String className) {
    m_className = className;
  }

  public Properties getProperties() {
    Properties properties = new Properties();
    // A later entry with a duplicate key overwrites an earlier one. A null key or value makes
    // setProperty throw NullPointerException.
    for (Property property : m_properties) {
      properties.setProperty(property.getKey(), property.getValue());
    }
    return properties;
  }

  public void setProperties(final Properties properties) {
    // The list is replaced rather than merged, so a null argument leaves no properties. The casts
    // assume every key and value is a String.
    m_properties = new ArrayList<>();
    if (properties != null) {
      for (Map.Entry<Object, Object> property : properties.entrySet()) {
        m_properties.add(new Property((String)property.getKey(), (String)property.getValue()));
      }
    }
  }

  @XmlRootElement(name = "property")
  @XmlAccessorType(XmlAccessType.FIELD)
  private static class Property {
    /**
     * Property key.
     */
    @XmlElement(name = "key")
    private String m_key;

    /**
     * Property value.
     */
    @XmlElement(name = "value")
    private String m_value;

    /**
     * No-argument constructor that JAXB uses to instantiate the element when unmarshalling.
     */
    Property() {
    }

    Property(String key, String value) {
      m_key = key;
      m_value = value;
    }

    public String getKey() {
      return m_key;
    }

    public String getValue() {
      return m_value;
    }
  }
}
