/*
 * JAXB-bound description of a deployment package, holding its files, assemblies, optional client
 * module and identifying series and instance GUIDs. Instances come either from XML unmarshalling
 * through the no-arg constructor, with full metadata, or from a PackageInfo, which fills only
 * summary fields and clears the all-metadata flag. Equality and hashing use only the series and
 * instance IDs. Package-private setters record a deployment state and, for modified packages, link
 * the counterpart package on the opposite side of the change.
 */
package com.tortenex.ws.deployments;

import com.tortenex.server.deployment.PackageInfo;
import com.tortenex.server.util.Guid;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.DatatypeConfigurationException;

/**
 * Field access means the XML names come from the annotations on the fields, and the getters play
 * no part in binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Package")
@XmlRootElement(name = "Package")
public class Package extends Metadata
{
    /**
     * Stays null when the wrapper is absent or nil; getFiles replaces null with an empty list, so
     * callers never see null.
     */
    @XmlElementWrapper(name = "Files", required = true, nillable = true)
    @XmlElement(name = "File")
    private List<FileMetadata> m_files;
    @XmlElementWrapper(name = "Assemblies", required = true, nillable = true)
    @XmlElement(name = "Assembly")
    private List<AssemblyMetadata> m_assemblies;
    @XmlElement(name = "ArchiveFormat", required = false, nillable = true)
    private String m_archiveFormat;
    @XmlElement(name = "ClientModule")
    private ClientModuleMetadata m_module;
    @XmlAttribute(name = "Type", required = true)
    private String m_type;
    @XmlAttribute(name = "Manufacturer", required = true)
    private String m_manufacturer;
    @XmlAttribute(name = "SeriesId", required = true)
    private Guid m_seriesId;
    @XmlAttribute(name = "InstanceId", required = true)
    private Guid m_instanceId;
    @XmlAttribute(name = "CabinetName")
    private String m_cabinetName;
    /**
     * Not serialized; both constructors start it at UNCHANGED.
     */
    @XmlTransient
    private DeploymentState m_deploymentState;
    /**
     * Counterpart package of a modification; only the MODIFIED_NEW and MODIFIED_OLD setters set
     * it, and setDeploymentState clears it.
     */
    @XmlTransient
    private Package m_otherVersion;
    /**
     * Stays true for instances built by unmarshalling; the PackageInfo constructor sets it false
     * because files, assemblies, type and manufacturer are left unset there.
     */
    private boolean m_allmetadata = true;

    /**
     * JAXB instantiates through this constructor, then fills the fields from the XML.
     */
    public Package()
    {
        m_deploymentState = DeploymentState.UNCHANGED;
    }

    /**
     * Copies only summary data and the two GUIDs, and fixes the schema version at "2.0"; the
     * lists, type, manufacturer, archive format and module stay unset.
     */
    public Package(PackageInfo packageInfo) throws ParseException, DatatypeConfigurationException
    {
        setDescription(packageInfo.getDescription());
        setName(packageInfo.getName());
        setSchemaVersion("2.0");
        setLastModified(packageInfo.getModifiedDate());
        setVersion(packageInfo.getVersion());

        m_seriesId = new Guid(packageInfo.getSerieID());
        m_instanceId = new Guid(packageInfo.getPackageID());

        m_deploymentState = DeploymentState.UNCHANGED;
        m_allmetadata = false;
    }

    /**
     * Case-insensitive match over files first, then assemblies; for example "Bin/App.dll" matches
     * an entry "bin/app.dll". Using the getters means unset lists act as empty lists.
     */
    public boolean contains(String targetRelativePath)
    {
        for (FileMetadata file : getFiles())
        {
            if (file.getTargetRelativePath().equalsIgnoreCase(targetRelativePath))
            {
                return true;
            }
        }
        for (AssemblyMetadata assembly : getAssemblies())
        {
            if (assembly.getTargetRelativePath().equalsIgnoreCase(targetRelativePath))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null)
        {
            return false;
        }
        // instanceof is already false for null, so the earlier check only returns early.
        if (!(obj instanceof Package))
        {
            return false;
        }
        return equals((Package)obj);
    }

    /**
     * Identity is the pair of series and instance GUIDs; name, version and content are ignored.
     */
    public boolean equals(Package other)
    {
        return m_seriesId.equals(other.getSeriesId()) && m_instanceId.equals(other.getInstanceId());
    }

    public List<AssemblyMetadata> getAssemblies()
    {
        if (m_assemblies == null)
        {
            m_assemblies = new ArrayList<AssemblyMetadata>();
        }
        return m_assemblies;
    }

    public String getArchiveFormat()
    {
        return m_archiveFormat;
    }

    public String getCabinetName()
    {
        return m_cabinetName;
    }

    public ClientModuleMetadata getClientModuleMetadata()
    {
        return m_module;
    }

    public DeploymentState getDeploymentState()
    {
        return m_deploymentState;
    }

    public List<FileMetadata> getFiles()
    {
        if (m_files == null)
        {
            m_files = new ArrayList<FileMetadata>();
        }
        return m_files;
    }

    public Guid getInstanceId()
    {
        return m_instanceId;
    }

    public String getManufacturer()
    {
        return m_manufacturer;
    }

    public Guid getSeriesId()
    {
        return m_seriesId;
    }

    /**
     * A null type yields false, because the call is made on the literal.
     */
    public boolean hasClientModule()
    {
        return "Module".equalsIgnoreCase(m_type);
    }

    /**
     * Hashes the same two IDs that equals compares, null-safely, so equal packages share a hash.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_instanceId == null) ? 0 : m_instanceId.hashCode());
        result = prime * result + ((m_seriesId == null) ? 0 : m_seriesId.hashCode());
        return result;
    }

    public void setClientModuleMetadata(ClientModuleMetadata module)
    {
        m_module = module;
    }

    @Override
    public String toString()
    {
        // For example "Reports[<instance GUID>]".
        return getName() + "[" + m_instanceId + "]";
    }

    /**
     * The workspace decides how a package is added; this only passes itself and the content along.
     */
    @Override
    void addToWorkspace(ClientDeploymentWorkspace workspace, DeploymentContent content)
    {
        workspace.addPackage(this, content);
    }

    Package getOtherVersion()
    {
        return m_otherVersion;
    }

    /**
     * Any plain state change drops the counterpart link, so getOtherVersion returns null
     * afterwards.
     */
    void setDeploymentState(DeploymentState deploymentState)
    {
        m_deploymentState = deploymentState;
        m_otherVersion = null;
    }

    /**
     * Marks this package as the new side and links the old one; setDeploymentStateOld is the
     * mirror call for the other side.
     */
    void setDeploymentStateNew(Package otherVersion)
    {
        m_deploymentState = DeploymentState.MODIFIED_NEW;
        m_otherVersion = otherVersion;
    }

    void setDeploymentStateOld(Package otherVersion)
    {
        m_deploymentState = DeploymentState.MODIFIED_OLD;
        m_otherVersion = otherVersion;
    }

	public boolean hasAllmetadata() {
		return m_allmetadata;
	}

	public void setAllmetadata(boolean m_allmetadata) {
		this.m_allmetadata = m_allmetadata;
	}
}
