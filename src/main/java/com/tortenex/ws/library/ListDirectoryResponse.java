package com.tortenex.ws.library;

import com.tortenex.util.KeyValueCollection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class with information returned from listing the files in a directory.
 */
@XmlType(name = "ListDirectoryResponse", namespace = "http://tortenex.tibco.com/ws/2008/12/library.xsd")
public final class ListDirectoryResponse {

  /**
   * Marked required in the generated schema.
   */
  @XmlElement(name = "status", required = true)
  private String m_status;

  /**
   * Pairs each file name with whether it is a directory. Initialised here so addLine works on a
   * new instance; after setContent(null), addLine throws NullPointerException.
   */
  @XmlElement(name = "files", required = true)
  private KeyValueCollection<StringBooleanKeyValuePair,String, Boolean> m_content = new KeyValueCollection<>(StringBooleanKeyValuePair.class);

  /**
   * Gets the status.
   * 
   * @return the status
   */
  public String getStatus() {
    return m_status;
  }

  /**
   * Sets the status.
   * 
   * @param status the new status
   */
  public void setStatus(String status) {
    m_status = status;
  }

  /**
   * Gets the content.
   * 
   * @return the content
   */
  public KeyValueCollection<StringBooleanKeyValuePair,String, Boolean> getContent() {
    return m_content;
  }

  /**
   * Sets the content.
   * 
   * @param content the new content
   */
  public void setContent(KeyValueCollection<StringBooleanKeyValuePair,String, Boolean> content) {
    m_content = content;
  }

  /**
   * Adds a directory entry.
   * 
   * @param name the entry name
   * @param isDirectory whether the entry is a directory
   */
  public void addLine(String name, Boolean isDirectory) {
    // Appends to whichever collection setContent installed last.
    m_content.add(new StringBooleanKeyValuePair(name, isDirectory));
  }
}
