package com.tortenex.server.library;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class for storing and handling the library external data storage configuration.
 *
 */
@XmlRootElement(name = "external-library-data-storage-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ExternalLibraryDataStorageConfiguration {

	/** Enabled or disabled flag. */
	@XmlElement(name = "enabled")
	private Boolean m_enabled;

	/** <code>ExternalLibraryDataStorageType</code> type enum value */
	@XmlElement(name = "storage-type")
	private ExternalLibraryDataStorageType m_storageType;

	/**
	 * Default constructor
	 */
	public ExternalLibraryDataStorageConfiguration() {

	}

	/**
	 * Gets the enabled or disabled flag.
	 *
	 * @return enabled or disabled flag
	 */
	public Boolean isEnabled() {
		// Null unless set or read from an enabled element; unboxing it in a condition then throws
		// NullPointerException.
		return m_enabled;
	}

	/**
	 * Sets the enabled or disabled flag.
	 *
	 * @param enabled
	 *            enabled or disabled flag
	 */
	public void setEnabled(Boolean enabled) {
		m_enabled = enabled;
	}

	/**
	 * Gets the storage type.
	 *
	 * @return the storage type
	 */
	public ExternalLibraryDataStorageType getStorageType() {
		// Null when no storage-type element was read; the worker factory then logs an error and
		// returns no worker.
		return m_storageType;
	}

	/**
	 * Sets the current storage type.
	 *
	 * @param storageType
	 *            the <code>ExternalLibraryDataStorageType</code> to be set
	 */
	public void setStorageType(ExternalLibraryDataStorageType storageType) {
		m_storageType = storageType;
	}

	@Override
	public String toString() {
		return "ExternalLibraryDataStorageConfig [enabled=" + m_enabled + ", storageType=" + m_storageType + "]";
	}

}
