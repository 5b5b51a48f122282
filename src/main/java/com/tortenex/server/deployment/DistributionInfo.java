package com.tortenex.server.deployment;

import java.util.Arrays;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Metadata about a distribution
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DistributionInfo", namespace = "http://tortenex.tibco.com/ws/2008/11/deployment.xsd")
public class DistributionInfo {

	/**
	 * Name of the distribution
	 */
	@XmlElement(name = "name")
	private String m_name; 
	
	/**
	 * Last time this distribution was updated.
	 */
	@XmlElement(name = "modifiedDate")
	private Date m_modifiedDate;

	/**
	 * Description of the distribution.
	 */
    @XmlElement(name = "description")
    private String m_description;
    
    /**
	 * Version
	 */
    @XmlElement(name = "version")
    private String m_version;
    
    /**
     * ID of the distribution.
     */
	@XmlElement(name = "distributionID")
    private String m_distributionID;
	
	/**
	 * XML of the distribution manifest
	 */
	@XmlElement(name = "manifestXML")
	private String m_manifestXML;

	/**
	 * Addins XML of the distribution.
	 */
	@XmlElement(name = "addinsXML")
	private String m_addinsXML;

	/**
	 * XML containing metadata about the distribution.
	 */
	@XmlElement(name = "metaDataXML")
	private String m_metaDataXML;

	/**
     * Areas this distribution is deployed to
     */
    @XmlElement(name = "area")
    @XmlElementWrapper(name = "deployedTo", nillable = true, required = true)
    private String[] m_deployedTo;

    /**
     * Returns a copy of the deployment areas this distribution is deployed to.
     * 
     * @return the deployedTo, or null if not set
     */
    public String[] getDeployedTo() {
        // Returns a clone so callers cannot change the stored array; a null array stays null
        // rather than becoming empty.
        return (m_deployedTo == null) ? null : m_deployedTo.clone();
    }

    /**
     * Returns metadata about the distribution in XML format.
     * 
     * @return the metadata XML
     */
    public String getMetaDataXML() {
		return m_metaDataXML;
	}

	/**
	 * Sets the metadata XML for the distribution. 
	 * 
	 * @param metaDataXML
	 */
	public void setMetaDataXML(String metaDataXML) {
		m_metaDataXML = metaDataXML;
	}

	/**
	 * Returns the addins XML of the distribution.
	 * 
	 * @return the addins XML
	 */
	public String getAddinsXML() {
		return m_addinsXML;
	}

	/**
	 * Sets the addins XML for the distribution.
	 * 
	 * @param addinsXML
	 */
	public void setAddinsXML(String addinsXML) {
		m_addinsXML = addinsXML;
	}
	
	/**
	 * Returns the manifest XML of the distribution.
	 * 
	 * @return the manifest XML
	 */
	
	public String getManifestXML() {
	    return m_manifestXML;
	}

	/**
	 * Sets the manifest XML of the distribution.
	 * 
	 * @param manifestXML to set
	 */
    public void setManifestXML(String manifestXML) {
        m_manifestXML = manifestXML;
    }


    /**
     * Returns the description of the distribution.
     * 
     * @return the description
     */
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the description of the distribution. 
     * 
     * @param description
     */
    public void setDescription(String description) {
        m_description = description;
    }

    /**
     * 
     * @return the distributionID
     */
    public String getDistributionID() {
        return m_distributionID;
    }

    /**
     * 
     * @param distributionID the distributionID to set
     */
    public void setDistributionID(String distributionID) {
        m_distributionID = distributionID;
    }

    /**
     * The last date and time the distribution was modified.
     * 
     * @return the last modified date of the distribution or null if not set.
     */
    public Date getModifiedDate() {
        // Date is mutable, so a fresh copy is returned each time; changing it does not affect this
        // object.
        return  (m_modifiedDate == null ? null : new Date(m_modifiedDate.getTime()));
    }

    /**
     * Sets the last modfied date and time for the distribution.  
     * 
     * @param modifiedDate
     */
    public void setModifiedDate(Date modifiedDate) {
        // Stores a copy so that later changes to the caller's Date do not change this object or
        // its hash code.
        m_modifiedDate = (modifiedDate == null ? null : new Date(modifiedDate.getTime()));
    }

    /**
     * Returns the name of the distribution
     * 
     * @return  the name of the distribution.
     */
    public String getName() {
        return m_name;
    }

    /**
     * Sets the name of the distribution.  
     * 
     * @param name name of the distribution
     */
    public void setName(String name) {
        m_name = name;
    }

    /**
     * Sets the areas this distribution was deployed to.
     * 
     * @param deployedTo
     *                areas the distribution is deployed to; a copy is stored.
     */
    public void setDeployedTo(String[] deployedTo) {
        // Stores a clone, so later writes into the caller's array do not reach this object; null
        // is kept as null.
        m_deployedTo = (deployedTo == null ? null : deployedTo.clone());
    }

    @Override
    public String toString() {
        // Prints only name, modifiedDate, description, deployedTo and distributionID. Two
        // instances that differ only in version or the XML fields print the same.
        return "name = "
                + m_name
                + ", modifiedDate = "
                + m_modifiedDate
                + ", description = "
                + m_description
                + ", deployedTo = "
                + Arrays.toString(m_deployedTo)
                + ", distributionID = "
                + m_distributionID;
    }

    /**
     * Constructs a DistributionInfo object using the default constructor.
     *
     */
    public DistributionInfo() {
    }

    /**
     * Constructor for DistributionInfo.
     * 
     * @param name See {@link #setName(String)} for more information.
     * @param modifiedDate See {@link #setModifiedDate(Date)} for more information.
     * @param description See {@link #setDescription(String)} for more information.
     * @param deployedTo See {@link #setDeployedTo(String[])} for more information.
     * @param version See {@link #setVersion(String)} for more information.
     * @param distributionID See {@link #setDistributionID(String)} for more information.
     */
    public DistributionInfo(String name, Date modifiedDate, String description,
            String[] deployedTo, String version, String distributionID) {
        m_name = name;
        // Copies the date and array the same way the setters do, so no mutable argument is shared
        // with the caller.
        m_modifiedDate = (modifiedDate == null ? null : new Date(modifiedDate.getTime()));
        m_description = description;
        m_deployedTo = deployedTo == null ? null : deployedTo.clone();
        m_version = version;
        m_distributionID = distributionID;
    }
    
    /**
     * Constructor for DistributionInfo.
     * 
     * @param name See {@link #setName(String)} for more information.
     * @param modifiedDate See {@link #setModifiedDate(Date)} for more information.
     * @param author See {@link #setDescription(String)} for more information.
     * @param deployedTo See {@link #setDeployedTo(String[])} for more information.
     * @param version See {@link #setVersion(String)} for more information.
     * @param distributionID See {@link #setDistributionID(String)} for more information.
     * @param manifestXML See {@link #setManifestXML(String)} for more information.
     * @param addinsXML See {@link #setAddinsXML(String)} for more information.
     * @param metaDataXML See {@link #setMetaDataXML(String)} for more information.
     */
    public DistributionInfo(String name, Date modifiedDate, String author,
            String[] deployedTo, String version, String distributionID, String manifestXML, String addinsXML, String metaDataXML) {
        m_name = name;
        m_modifiedDate = (modifiedDate == null ? null : new Date(modifiedDate.getTime()));
        // The author argument is stored in the description field; there is no separate author
        // field.
        m_description = author;
        m_deployedTo = deployedTo == null ? null : deployedTo.clone();
        m_version = version;
        m_distributionID = distributionID;
        m_manifestXML = manifestXML;
        m_addinsXML = addinsXML;
        m_metaDataXML = metaDataXML;
    }


	/**
     * Version
     */
    public String getVersion() {
        return m_version;
    }

    /**
     * Version
     */
    public void setVersion(String version) {
        m_version = version;
    }

    /**
     * Gives the same result as Arrays.hashCode. A null array gives 0, an empty array gives 1, and
     * null elements count as 0. For example, {"a"} gives 31 * 1 + 97 = 128.
     */
    private static int hashCode(Object[] array) {
        final int PRIME = 31;
        if (array == null) {
            return 0;
        }
        int result = 1;
        for (int index = 0; index < array.length; index++) {
            result = PRIME * result + (array[index] == null ? 0 : array[index].hashCode());
        }
        return result;
    }
    
    @Override
    public int hashCode() {
        // Covers the same nine fields that equals compares. If a field is added to or removed from
        // one method, change the other too, or hash-based collections lose track of equal objects.
        final int PRIME = 31;
        int result = 1;
        result = PRIME * result + (m_name == null ? 0 : m_name.hashCode());
        result = PRIME * result + (m_modifiedDate == null ? 0 : m_modifiedDate.hashCode());
        result = PRIME * result + (m_description == null ? 0 : m_description.hashCode());
        result = PRIME * result + hashCode(m_deployedTo);
        result = PRIME * result + (m_version == null ? 0 : m_version.hashCode());
        result = PRIME * result + (m_distributionID == null ? 0 : m_distributionID.hashCode());
        result = PRIME * result + (m_manifestXML == null ? 0 : m_manifestXML.hashCode());
        result = PRIME * result + (m_addinsXML == null ? 0 : m_addinsXML.hashCode());
        result = PRIME * result + (m_metaDataXML == null ? 0 : m_metaDataXML.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an instance of a subclass is never equal to a DistributionInfo;
        // this keeps equals symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DistributionInfo other = (DistributionInfo) obj;
        // Each field is equal when both sides are null or when both values are equal; null never
        // equals a non-null value.
        if (m_name == null) {
            if (other.m_name != null) {
                return false;
            }
        } else if (!m_name.equals(other.m_name)) {
            return false;
        }
        if (m_modifiedDate == null) {
            if (other.m_modifiedDate != null) {
                return false;
            }
        } else if (!m_modifiedDate.equals(other.m_modifiedDate)) {
            return false;
        }
        if (m_description == null) {
            if (other.m_description != null) {
                return false;
            }
        } else if (!m_description.equals(other.m_description)) {
            return false;
        }
        // Compares element by element. Two null arrays are equal, but a null array and an empty
        // array are not, which matches the hash codes 0 and 1.
        if (!Arrays.equals(m_deployedTo, other.m_deployedTo)) {
            return false;
        }
        if (m_version == null) {
            if (other.m_version != null) {
                return false;
            }
        } else if (!m_version.equals(other.m_version)) {
            return false;
        }
        if (m_distributionID == null) {
            if (other.m_distributionID != null) {
                return false;
            }
        } else if (!m_distributionID.equals(other.m_distributionID)) {
            return false;
        }
        if (m_manifestXML == null) {
            if (other.m_manifestXML != null) {
                return false;
            }
        } else if (!m_manifestXML.equals(other.m_manifestXML)) {
            return false;
        }
        if (m_addinsXML == null) {
            if (other.m_addinsXML != null) {
                return false;
            }
        } else if (!m_addinsXML.equals(other.m_addinsXML)) {
            return false;
        }
        if (m_metaDataXML == null) {
            if (other.m_metaDataXML != null) {
                return false;
            }
        } else if (!m_metaDataXML.equals(other.m_metaDataXML)) {
            return false;
        }
        return true;
    }
}
