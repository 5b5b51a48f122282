package com.tortenex.server.library;

/**
 * Enum defining the available external storage types.
 *
 *
 */
public enum ExternalLibraryDataStorageType {
	/** Local file system storage and Amazon S3 storage */
	FILE_SYSTEM, AMAZON_S3;

	/**
	 * Gets the display name for this storage type.
	 *
	 * @return the display name
	 */
	public String getDisplayName() {
		switch (this) {
		case FILE_SYSTEM:
			return "Library data file system storage";
		case AMAZON_S3:
			return "Library data Amazon S3 storage";
		// Reached only if a constant is added without its own case here; the same holds for
		// toString.
		default:
			throw new RuntimeException("Internal error: unexpected enum value: " + this);
		}
	}

	@Override
	public String toString() {

		// These strings are what parse compares against, ignoring case, so changing them changes
		// the input parse accepts.
		switch (this) {
		case FILE_SYSTEM:
			return "FILE_SYSTEM";
		case AMAZON_S3:
			return "AMAZON_S3";
		default:
			throw new RuntimeException("Internal error: unexpected enum value: " + this);
		}
	}

	/**
	 * Parses a string into a
	 * <code>ExternalLibraryDataStorageType</code> enum value.
	 *
	 * @param storageType
	 *            the string
	 * @return the <code>ExternalLibraryDataStorageType</code>
	 * @throws IllegalArgumentException thrown if the string is not recognized as a valid <code>ExternalLibraryDataStorageType</code>
	 */
	public static ExternalLibraryDataStorageType parse(String storageType) throws IllegalArgumentException {
		// A null or unknown string falls through to the IllegalArgumentException; "amazon_s3"
		// matches AMAZON_S3.
		if (ExternalLibraryDataStorageType.FILE_SYSTEM.toString().equalsIgnoreCase(storageType))
			return ExternalLibraryDataStorageType.FILE_SYSTEM;
		else if (ExternalLibraryDataStorageType.AMAZON_S3.toString().equalsIgnoreCase(storageType))
			return ExternalLibraryDataStorageType.AMAZON_S3;

		throw new IllegalArgumentException("Invalid external library data storage value: " + storageType);
	}
}
