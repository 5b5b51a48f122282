/*
 * Binds one module of the client manifest to six XML attributes. With field access, JAXB reads and
 * writes the fields directly. The no-argument constructor serves unmarshalling, and the
 * six-argument one builds modules in code. After construction only getters are exposed.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A "module" entry of the client manifest: one client package that the client installs, by its
 * id, name, version, cabinet path and intended client and platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Module", namespace = "")
public class Module {

	/**
	 * Every attribute is declared required, which marks it required in the JAXB mapping and
	 * generated schema.
	 */
	@XmlAttribute(name = "id", required = true)
	private String id;

	@XmlAttribute(name = "name", required = true)
	private String name;

	@XmlAttribute(name = "version", required = true)
	private String version;

	@XmlAttribute(name = "path", required = true)
	private String path;

	@XmlAttribute(name = "intendedClient", required = true)
	private String intendedClient;

	@XmlAttribute(name = "intendedPlatform", required = true)
	private String intendedPlatform;

	/**
	 * Needed for deserialization.
	 */
	public Module() {}

	/**
	 * Stores each argument as given. Nothing is checked, so nulls are kept.
	 */
	public Module(final String id, final String name, final String version, final String path,
			final String intendedClient, final String intendedPlatform) {
		this.id = id;
		this.name = name;
		this.version = version;
		this.path = path;
		this.intendedClient = intendedClient;
		this.intendedPlatform = intendedPlatform;
	}

	/**
	 * The getters are final, so a subclass cannot change what they return.
	 */
	public final String getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getVersion() {
		return version;
	}

	public final String getPath() {
		return path;
	}

	public final String getIntendedClient() {
		return intendedClient;
	}

	public final String getIntendedPlatform() {
		return intendedPlatform;
	}
}
