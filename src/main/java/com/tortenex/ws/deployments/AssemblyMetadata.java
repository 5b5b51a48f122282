package com.tortenex.ws.deployments;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a assembly metadata in the deployment meta-data for the
 * distribution and any release package.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AssemblyMetadata")
public class AssemblyMetadata extends FileMetadata
{
  /**
   * Reference elements sit directly inside the assembly element, with no wrapper element, unlike
   * Licenses and AddIns below.
   */
  @XmlElement(name = "Reference")
  private List<AssemblyReference> m_references;
  /**
   * Wrapped list inside a Licenses element, which may be nil. An empty or nil wrapper leaves the
   * field null until getLicenses creates it.
   */
  @XmlElementWrapper(name = "Licenses", required = true, nillable = true)
  @XmlElement(name = "License")
  private List<LicenseMetadata> m_licenses;
  @XmlElementWrapper(name = "AddIns", required = true, nillable = true)
  @XmlElement(name = "AddIn")
  private List<AddInMetadata> m_addIns;
  /**
   * Required attribute. The version attributes below are optional and are null when missing from
   * the XML.
   */
  @XmlAttribute(name = "AssemblyFullName", required = true)
  private String m_assemblyFullName;
  @XmlAttribute(name = "AssemblyFileVersion")
  private String m_assemblyFileVersion;
  @XmlAttribute(name = "AssemblyInformationalVersion")
  private String m_assemblyInformationalVersion;
  @XmlAttribute(name = "AssemblyCompatibilityMinVersion")
  private String m_assemblyCompatibilityMinVersion;
  @XmlAttribute(name = "AssemblyCompatibilityMaxVersion")
  private String m_assemblyCompatibilityMaxVersion;

  /**
   * Returns an the AddIns that has been contributed by this assembly. Add-Ins
   * are used to create tools and/or integrate analyses.
   * 
   * @return the AddIns that has been contributed by this assembly
   */
  public List<AddInMetadata> getAddIns()
  {
    // Created lazily so callers never get null, even when the XML had no AddIns. The returned list
    // is the live field, so changes made by callers change this object.
    if (m_addIns == null)
    {
      m_addIns = new ArrayList<AddInMetadata>();
    }
    return m_addIns;
  }

  /**
   * Return the largest compatibility version number that this assembly has been
   * tested against.
   * 
   * @return the largest compatibility version number that this assembly has
   *         been tested against
   */
  public String getAssemblyCompatibilityMaxVersion()
  {
    return m_assemblyCompatibilityMaxVersion;
  }

  /**
   * Return the smallest compatibility version number that this assembly has
   * been tested against
   * 
   * @return the smallest compatibility version number that this assembly has
   *         been tested against
   */
  public String getAssemblyCompatibilityMinVersion()
  {
    return m_assemblyCompatibilityMinVersion;
  }

  /**
   * Returns the file version for this assembly.
   * 
   * @return the file version for this assembly
   */
  public String getAssemblyFileVersion()
  {
    return m_assemblyFileVersion;
  }

  /**
   * Returns the full name, including version number, culture, and public key
   * token, if any, for this assembly.
   * 
   * @return the full name, including version number, culture, and public key
   *         token, if any, for this assembly
   */
  public String getAssemblyFullName()
  {
    return m_assemblyFullName;
  }

  /**
   * Returns the informational version for this assembly.
   * 
   * @return the informational version for this assembly
   */
  public String getAssemblyInformationalVersion()
  {
    return m_assemblyInformationalVersion;
  }

  /**
   * Returns a list of references for this assembly
   * 
   * @return a list of references for this assembly
   */
  public List<AssemblyReference> getAssemblyReferences()
  {
    // Same lazy creation as getAddIns. An assembly with no Reference elements yields an empty,
    // modifiable list.
    if (m_references == null)
    {
      m_references = new ArrayList<AssemblyReference>();
    }
    return m_references;
  }

  /**
   * Returns the licenses registered for this assembly.
   * 
   * @return the licenses registered for this assembly
   */
  public List<LicenseMetadata> getLicenses()
  {
    // Same lazy creation. This covers both a missing and a nil Licenses wrapper.
    if (m_licenses == null)
    {
      m_licenses = new ArrayList<LicenseMetadata>();
    }
    return m_licenses;
  }

}
