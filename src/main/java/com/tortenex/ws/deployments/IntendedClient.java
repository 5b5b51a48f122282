package com.tortenex.ws.deployments;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The <code>IntendedClient</code> enumeration classifies packages and client <i>features</i>.
 * <p>
 * Each value maps to the set of clients it is intended for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntendedClient")
public enum IntendedClient {
	/**
	 * <i>Feature</i> identifier of the Core client libraries.
	 */
	@XmlEnumValue("Core")
	CORE("Core", Arrays.asList("Core")),

	/**
	 * <i>Feature</i> identifier of the Web client libraries.
	 */
	@XmlEnumValue("Web")
	WEB("Web", Arrays.asList("Core", "Web")),

	/**
	 * <i>Feature</i> identifier of the Forms client libraries.
	 */
	@XmlEnumValue("Forms")
	FORMS("Forms", Arrays.asList("Core", "Forms")),

	/**
	 * <i>Feature</i> identifier of the Tortenex server libraries.
	 */
	@XmlEnumValue("TortenexServer")
	TORTENEX_SERVER("TortenexServer", Arrays.asList("TortenexServer")),

	/**
	 * <i>Feature</i> identifier of the Tortenex worker libraries.
	 */
	@XmlEnumValue("Worker")
	WORKER("Worker", Arrays.asList("Core", "Web", "Worker")),

	/**
	 * <i>Feature</i> identifier of the Node manager libraries.
	 */
	@XmlEnumValue("NodeManager")
	NODEMANAGER("NodeManager", Arrays.asList("NodeManager")),
	
	/**
	 * <i>Feature</i> identifier of software for error reporting
	 */
	@XmlEnumValue("smarterr")
	SMARTERR("smarterr", Arrays.asList("smarterr"));

	private final String m_displayName;
	private final Set<String> m_intendedClients;

	/**
	 * The list is copied into a HashSet, so duplicates collapse and order is lost. WORKER yields
	 * {Core, Web, Worker}.
	 */
	private IntendedClient(final String displayName, final List<String> intendedClients) {
		m_displayName = displayName;
		final Set<String> intendedClientSet = new HashSet<>();
		intendedClientSet.addAll(intendedClients);
		m_intendedClients = intendedClientSet;
	}

	/**
	 * Gets a human-readable name string of the <i>feature</i>
	 */
	@Override
	public String toString() {
		// The display name equals the XmlEnumValue string. ManifestGenerator writes this text into
		// the manifest, so changing it changes generated manifests.
		return m_displayName;
	}

	/**
	 * Read-only view. The set is built once in the constructor and never changed, so the shared
	 * enum state cannot be altered through it.
	 */
	public Set<String> getIntendedClients() {
		return Collections.unmodifiableSet(m_intendedClients);
	}
}
