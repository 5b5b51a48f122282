package com.tortenex.server.library;

import com.tortenex.logging.LogManager;
import com.tortenex.server.config.ConfigurationException;
import com.tortenex.server.config.ConfigurationProperties;

import org.apache.logging.log4j.Logger;

/**
 * The factory class responsible for the library external data storage. The
 * actual worker used for storing the data is then dynamically instantiated
 * according to the currently used storage type (local disk, Amazon S3).
 *
 */
public final class ExternalLibraryWorkerFactory {

	/** The logger initialization */
	private static Logger s_log = LogManager.getLogger(ExternalLibraryWorkerFactory.class.getName());

	/**
	 * Only static factory methods; not meant to be instantiated.
	 */
	private ExternalLibraryWorkerFactory() {

	}

	/**
	 * Gets the requested worker if enabled in the configuration and initialized.
	 *
	 * @param configProps the <code>ConfigurationProperties</code> to use.
	 * @return the worker, or null if anything went wrong
	 */
	public static ExternalLibraryWorker getWorker(ConfigurationProperties configProps) {
		return getWorker(configProps, true);
	}

	/**
	 * Gets the requested worker. If enabled in the configuration and
	 * <code>initialize</code> is set to <code>true</code> return an initialized
	 * worker.
	 *
	 * @param configProps  the <code>ConfigurationProperties</code> to use.
	 * @param initialize set to true if the <code>ExternalLibraryWorker</code> should be initialized
	 * @return an <code>ExternalLibraryWorker</code>, or null if anything went wrong
	 */
	public static ExternalLibraryWorker getWorker(ConfigurationProperties configProps, boolean initialize) {

		// Stays null on every failure path: unreadable or missing config, storage disabled,
		// missing or unknown type, or the S3 class not loadable.
		ExternalLibraryWorker externalLibraryWorker = null;

		ExternalLibraryDataStorageConfiguration storageConfig = null;
		try {
			storageConfig = configProps.getValue("library.external-storage.storage-config", ExternalLibraryDataStorageConfiguration.class);
		} catch (ConfigurationException exc) {
			s_log.error("There was an error reading the configuration. ", exc);
		}

		if (storageConfig != null) {
			// A config without an enabled value is treated as disabled, so null is returned.
			if (Boolean.TRUE.equals(storageConfig.isEnabled())) {
				ExternalLibraryDataStorageType storageType = storageConfig.getStorageType();

				if (storageType != null) {
					switch (storageType) {
					case FILE_SYSTEM:
						externalLibraryWorker = new FileStorageWorker();
						break;
					case AMAZON_S3:
						try {
							// The S3 worker is loaded through reflection, as it may not be on the class path.
							Class<?> storageClass = Class.forName("com.tortenex.ws.library.external.s3.S3StorageWorker");
							// Needs an accessible no-argument constructor; the loaded class must
							// implement ExternalLibraryWorker for the cast to succeed.
							externalLibraryWorker = (ExternalLibraryWorker) storageClass.newInstance();
						} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | IllegalArgumentException | SecurityException e) {
							s_log.error("Could not instantiate the Amazon S3 external library storage, class not found on the class path");
						}

						break;
					default:
						s_log.error(
								"External storage has been enabled for the library, but no recognizable storage type has been configured.");
					}
				} else {
					s_log.error("External storage has been enabled for the library, but no storage type has been configured.");
				}

				// An init failure is logged and null is returned instead of an uninitialized worker.
				if (externalLibraryWorker != null && initialize) {
					try {
						externalLibraryWorker.init(configProps);
					} catch (ExternalStorageException exc) {
						s_log.error("There was an error initializing the external library worker.", exc);
						externalLibraryWorker = null;
					}
				}
			}
		}
		return externalLibraryWorker;
	}
}
