package com.tortenex.server.security.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** This class represents a welcome-file-list element in the web application deployment descriptor. */
public class WelcomeFileList {
	private final List<String> m_welcomeFileList = new ArrayList<String>();

	/** Return the welcome files. */
	public List<String> getWelcomeFiles() {
		// Read-only view, so callers cannot add files through it.
		return Collections.unmodifiableList(m_welcomeFileList);
	}

	/** Add a welcome file. */
	public void addWelcomeFile(String welcomeFile) {
		// Kept as given and in insertion order. Duplicates and null are not rejected.
		m_welcomeFileList.add(welcomeFile);
	}

	/** No validation needs to be done. */
	void validate() {
	}
}
