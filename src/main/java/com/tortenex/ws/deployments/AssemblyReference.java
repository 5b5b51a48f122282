package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a reference from an assembly to another assembly or non-assembly
 * file
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssemblyReference")
public class AssemblyReference
{
  /**
   * Holds either an assembly full name or a plain file name. The methods below tell the two apart
   * by the presence of a comma.
   */
  @XmlAttribute(name = "AssemblyFullName", required = true)
  private String m_assemblyFullName;
  @XmlAttribute(name = "IsReferencedAssemblyInGAC", required = true)
  private boolean m_isReferencedAssemblyInGAC;

  /**
   * Returns the full name of the assembly being referenced.
   * 
   * @return the full name of the assembly being referenced
   */
  public String getAssemblyFullName()
  {
    return m_assemblyFullName;
  }

  /**
   * Returns true if the referenced assembly is in the Global Assembly Cache;
   * otherwise false
   * 
   * @return true if the referenced assembly is in the Global Assembly Cache;
   *         otherwise false
   */
  public boolean isReferencedAssemblyInGAC()
  {
    return m_isReferencedAssemblyInGAC;
  }

  /**
   * Returns true, if this is not a reference to an assembly DLL.
   * 
   * @return true, if this is not a reference to an assembly DLL
   */
  public boolean isNonAssemblyReference()
  {
    // A name without a comma counts as a non-assembly file. This throws NullPointerException if
    // the attribute was never set.
    return m_assemblyFullName.indexOf(',') == -1;
  }

  /**
   * Returns the name of this assembly without version number, culture, or
   * public key token.
   * 
   * @return the name of this assembly without version number, culture, or
   *         public key token
   */
  public String getAssemblyName()
  {
    int i = m_assemblyFullName.indexOf(',');
    if (i > 0)
    {
      return m_assemblyFullName.substring(0, i);
    }
    return m_assemblyFullName;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Only the full name takes part in hashing, matching equals. The GAC flag is ignored, so
    // references that differ only in that flag are equal.
    result = prime * result + ((m_assemblyFullName == null) ? 0 : m_assemblyFullName.hashCode());
    return result;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Exact class comparison, so a subclass instance never equals an AssemblyReference.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    AssemblyReference other = (AssemblyReference) obj;
    if (m_assemblyFullName == null)
    {
      if (other.m_assemblyFullName != null)
      {
        return false;
      }
    }
    else if (!m_assemblyFullName.equals(other.m_assemblyFullName))
    {
      return false;
    }
    return true;
  }
}
