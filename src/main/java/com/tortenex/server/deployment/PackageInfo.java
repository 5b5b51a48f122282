package com.tortenex.server.deployment;

import java.util.Date;

/**
 * Information about a package.
 */
public class PackageInfo {

	/**
	 * equals and hashCode are not overridden, so two instances are equal only when they are the
	 * same object.
	 */
	private String m_packageID;
	private String m_serieID;
	private String m_name;
	private Date m_modifiedDate;
	private String m_version;
	/**
	 * Starts as false and no constructor sets it; only setUploaded changes it.
	 */
	private boolean m_isUploaded = false;
	private String m_description; 
	
	/**
	 * Is the package uploaded.
	 */
	public boolean isUploaded() {
		return m_isUploaded;
	}

	/**
	 * Mark as uploaded
	 */
	public void setUploaded(boolean isUploaded) {
		m_isUploaded = isUploaded;
	}

    /**
     * The last date and time the package was modified.
     */
	public Date getModifiedDate() {
		// Returns a copy because Date is mutable; the stored value is unchanged by the caller.
		return  (m_modifiedDate == null ? null : new Date(m_modifiedDate.getTime()));
	}

    /**
     * Set the last modified date for the package.
     */
	public void setModifiedDate(Date modifiedDate) {
		// Stores a copy so later changes to the caller's Date do not affect this package.
		m_modifiedDate = (modifiedDate == null ? null : new Date(modifiedDate.getTime()));
	}

    /**
     * Get the Name of the package.
     */
	public String getName() {
		return m_name;
	}

    /**
     * Set the name of the package.
     */
	public void setName(String name) {
		m_name = name;
	}

    /**
     * Get the package ID.
     */
	public String getPackageID() {
		return m_packageID;
	}

    /**
     * Set the package ID.
     */
	public void setPackageID(String packageID) {
		m_packageID = packageID;
	}

    /**
     * Get the ID for the serie this package belongs to
     */
	public String getSerieID() {
		return m_serieID;
	}

    /**
     * Set the serie ID this package belongs to
     */
	public void setSerieID(String serieID) {
		m_serieID = serieID;
	}

    /**
     * Get package version.
     */
    public String getVersion() {
        return m_version;
    }
    
    /**
     * Set package version.
     */
    public void setVersion(String version) {
        m_version = version;
    }

    public PackageInfo() {
    }
    
    @Override
    public String toString() {
        // Includes all seven fields, including the uploaded flag.
        return "packageID = " + m_packageID + ", serieID = " + m_serieID
                + ", name = " + m_name + ", modifiedDate = " + m_modifiedDate
                + ", version = " + m_version + ", description= "+m_description + ", isUploaded = "+m_isUploaded;
    }

    /**
     * Constructs a package information object.
     */
    public PackageInfo(String packageID, String serieID,
            String name, Date modifiedDate, String version, String description) {
        m_packageID = packageID;
        m_serieID = serieID;
        m_name = name;
        // Copied for the same reason as in setModifiedDate.
        m_modifiedDate = (modifiedDate == null ? null : new Date(modifiedDate
                .getTime()));
        m_version = version;
        m_description = description;
    }

	public String getDescription() {
		return m_description;
	}

	public void setDescription(String description) {
		this.m_description = description;
	}

}
