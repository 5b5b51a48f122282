package com.tortenex.server.library;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class for delivering a default web client library external data storage configuration.
 */
@XmlRootElement(name = "external-library-data-storage-config")
public class DefaultExternalLibraryDataStorageConfiguration extends ExternalLibraryDataStorageConfiguration {

	public static final Boolean DEFAULT_ENABLED = Boolean.FALSE;

	/**
	 * Default constructor
	 */
	public DefaultExternalLibraryDataStorageConfiguration() {
		// Only the enabled flag is set; the storage type stays null until set separately.
		this.setEnabled(DEFAULT_ENABLED);
	}
}
