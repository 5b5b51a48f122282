package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an AddIn registry entry in the meta-data for the distribution and
 * any release package.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddInMetadata")
public class AddInMetadata extends AddIn
{

  /**
   * Set only by JAXB from the Enabled attribute. As a primitive, it stays false if the attribute
   * is absent and no schema validation rejects the document.
   */
  @XmlAttribute(name = "Enabled", required = true)
  private boolean m_enabled;

  /**
   * Returns true if this Add-In's is enabled; otherwise false
   * 
   * @return true if this Add-In's is enabled; otherwise false
   */
  public boolean isEnabled()
  {
    return m_enabled;
  }
}
