package com.tortenex.server.config;

import java.util.List;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.jdom.Element;

/**
 * Handling Tortenex configurations.
 *
 */
public interface ConfigurationProperties {

  /**
   * Returns a subset of this configuration.
   *
   * @param name Name of the node to return a new configuration based on.
   * @return New configuration based on the node at the specified path.
   * @throws ConfigurationException If an error occurs.
   */
  ConfigurationProperties subset(String name) throws ConfigurationException;

  /**
   * Returns the root element of the underlying configuration.
   *
   * @return The root element of the underlying configuration.
   */
  Element getRootElement();

  /**
   * Returns the element at the specified path.
   *
   * @param name Name of the element to return.
   * @return The named element.
   */
  Element getElement(String name) throws ConfigurationException;

  /**
   * Returns a list of the elements matching the specified path.
   *
   * @param name Name of the elements to return.
   * @return The named elements.
   */
  List<Element> getElements(String name) throws ConfigurationException;

  /**
   * Returns the entry at the specified path as an instance of the specified type, or {@code null}.
   *
   * @param name Name of the element to return.
   * @param type Type of object to return.
   * @return The object identified by {@code name}.
   */
  <T> T getValue(String name, Class<T> type) throws ConfigurationException;

  /**
   * Returns the entry at the specified path as an instance of the specified type.
   *
   * @param name Name of the element to return.
   * @param type Type of object to return.
   * @param defaultValue Default object to return if {@code name} does not exist.
   * @return The object identified by {@code name} or {@code defaultValue} if it does not exist.
   */
  <T> T getValue(String name, Class<T> type, T defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values at the specified path as a list of instances of the specified type,
   * or {@code null}.
   *
   * @param name Name of the elements to return.
   * @param type Type of objects to return.
   * @return The objects identified by {@code name}.
   */
  <T> List<T> getValues(String name, Class<T> type) throws ConfigurationException;

  /**
   * Returns the entry at the specified path as an instance of the specified bean type, via the
   * specified adapter, or {@code null}.
   *
   * @param name Name of the element to return.
   * @param xmlType Type of XML element to read.
   * @param adapter Adapter to convert each {@code xmlType} into a {@code beanType}.
   * @return The object identified by {@code name}.
   */
  <V, B> B getValue(String name, Class<V> xmlType, XmlAdapter<V, B> adapter)
      throws ConfigurationException;

  /**
   * Returns the list of values at the specified path as a list of instances of the specified bean
   * type, via the specified adapter, or {@code null}.
   *
   * @param name Name of the elements to return.
   * @param xmlType Type of XML element to read.
   * @param adapter Adapter to convert each {@code xmlType} into a {@code beanType}.
   * @return The objects identified by {@code name}.
   */
  <V, B> List<B> getValues(String name, Class<V> xmlType, XmlAdapter<V, B> adapter)
      throws ConfigurationException;

  /**
   * Returns the entry at the specified path as an instance of the specified type, using the
   * specified converter, or {@code null}.
   *
   * @param name Name of the element to return.
   * @param converter Converter used to instantiate an object of the correct type.
   * @return The object identified by {@code name}.
   */
  <T> T getValue(String name, XmlConverter<T> converter) throws ConfigurationException;

  /**
   * Returns the list of values at the specified path as instances of the specified type, using the
   * specified converter, or {@code null}.
   *
   * @param name Name of the elements to return.
   * @param converter Converter used to instantiate an object of the correct type.
   * @return The objects identified by {@code name}.
   */
  <T> List<T> getValues(String name, XmlConverter<T> converter) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal string representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  String getString(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal string representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default object to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  String getString(String name, String defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal string representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<String> getStringValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal boolean representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Boolean getBoolean(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal boolean representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default object to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Boolean getBoolean(String name, Boolean defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal boolean representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Boolean> getBooleanValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal byte representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Byte getByte(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal byte representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default object to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Byte getByte(String name, Byte defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal byte representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Byte> getByteValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal short representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Short getShort(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal short representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default object to return if {@code name} does not exist.
   * @return The object identified by {@code name}.
   */
  Short getShort(String name, Short defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal short representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Short> getShortValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal integer representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Integer getInteger(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal integer representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default value to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Integer getInteger(String name, Integer defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal integer representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Integer> getIntegerValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal long representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Long getLong(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal long representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default value to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Long getLong(String name, Long defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal long representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Long> getLongValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal float representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Float getFloat(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal float representation. Handy for configuration properties
   * which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default value to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Float getFloat(String name, Float defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal float representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Float> getFloatValues(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal double representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @return The object identified by {@code name}.
   */
  Double getDouble(String name) throws ConfigurationException;

  /**
   * Returns the Tortenex server's internal double representation. Handy for configuration
   * properties which are simple key-value pairs.
   *
   * @param name Name of the element to return.
   * @param defaultValue Default value to return if {@code name} does not exist.
   * @return The object identified by {@code name}, or {@code defaultValue} if it does not exist.
   */
  Double getDouble(String name, Double defaultValue) throws ConfigurationException;

  /**
   * Returns the list of values as the Tortenex server's internal double representation. Handy for
   * configuration properties which are simple key-value pairs.
   *
   * @param name Name of the elements to return.
   * @return The objects identified by {@code name}.
   */
  List<Double> getDoubleValues(String name) throws ConfigurationException;
}
