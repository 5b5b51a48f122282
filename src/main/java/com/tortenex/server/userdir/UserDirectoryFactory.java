package com.tortenex.server.userdir;

/**
 * Get the UserDirectory.
 */
public final class UserDirectoryFactory {

	/**
	 * Eagerly created singleton. The directory stays unset until setUserDirectory is called.
	 */
	private static final UserDirectoryFactory INSTANCE = new UserDirectoryFactory();

	private UserDirectory m_userDirectory;

	private UserDirectoryFactory() {
	}

	/**
	 * Get the current UserDirectory.
	 * 
	 * @return the current UserDirectory.
	 */
	public static UserDirectory getUserDirectory() {
		return getUserDirectoryFactory().getCurrentUserDirectory();
	}

	/**
	 * Synchronized together with setUserDirectory so readers see the latest value. It throws until
	 * a directory is set, and again if null is set.
	 */
	private synchronized UserDirectory getCurrentUserDirectory() {
		if (m_userDirectory == null) {
			throw new IllegalStateException("UserDirectoryFactory not initialized");
		}
		return m_userDirectory;
	}

	/**
	 * Get the singleton user directory factory.
	 * 
	 * @return the user directory factory.
	 */
	public static UserDirectoryFactory getUserDirectoryFactory() {
		return INSTANCE;
	}

	/**
	 * Set the current user directory.
	 * 
	 * @param userDirectory
	 *            the current user directory.
	 */
	public synchronized void setUserDirectory(UserDirectory userDirectory) {
		m_userDirectory = userDirectory;
	}

}
