package com.tortenex.ws.library;

import com.tortenex.util.KeyValuePair;
import com.tortenex.util.Robustness;

import javax.xml.bind.annotation.XmlType;

/**
 * A pair containing the key (String) and the value (Boolean)
 */
@XmlType(name = "StringBooleanKeyValuePair", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public class StringBooleanKeyValuePair implements KeyValuePair<String, Boolean> {

  private String m_key;

  /**
   * Boolean rather than boolean, so the value can be null as well as true or false.
   */
  private Boolean m_value;

  /**
   * Empty constructor used in JaxB
   *
   */
  public StringBooleanKeyValuePair() {
  };

  /**
   * Constructor.
   *
   * @param key
   * @param value
   */
  public StringBooleanKeyValuePair(String key, Boolean value) {
    // The key is checked before any field is assigned; the value is not checked.
    Robustness.validateArgumentNotNull("key", key);
    m_key = key;
    m_value = value;
  }

  /**
   * Gets the key
   *
   * @return the key
   */
  @Override
  public String getKey() {
    return m_key;
  }

  /**
   * Gets the value
   *
   * @return the value
   */
  @Override
  public Boolean getValue() {
    return m_value;
  }

  /**
   * Sets the key
   *
   * @param key
   */
  @Override
  public void setKey(String key) {
    m_key = key;
  }

  /**
   * Sets the value
   *
   * @param value
   */
  @Override
  public void setValue(Boolean value) {
    m_value = value;

  }
}
