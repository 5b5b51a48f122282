package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * AddIn is the base class for all AddIn Registry entries.
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AddIn", namespace = "http://www.tortenex.com/schemas/AddInRegistry1.0.xsd")
@XmlSeeAlso(AddInMetadata.class)
public class AddIn
{

  /**
   * Set only by JAXB from the required FullTypeName attribute. Field access means JAXB writes the
   * field directly, and there is no setter.
   */
  @XmlAttribute(name = "FullTypeName", required = true)
  private String m_fullTypeName;

  /**
   * Returns the string representation of this AddIn's Type.
   * 
   * 
   * @return the string representation of this AddIn's Type
   */
  public String getFullTypeName()
  {
    return m_fullTypeName;
  }
}
