package com.tortenex.ws.deployments;

import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The "manifest" root element holding the deployment modules that make up the
 * deployment instructions for the client, together with an optional description and
 * the "forceUpdate" flag.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Manifest", namespace = "")
@XmlRootElement(name = "manifest")
public class Manifest {
	/**
	 * A new Guid is generated per constructed manifest, so each generated manifest has a distinct
	 * id. Unmarshalled manifests keep the id from the XML.
	 */
	@XmlAttribute(name = "manifestId", required = true)
	private Guid manifestId;

	@XmlElement(name = "description")
	private String description;

	/**
	 * Built through the two-argument constructor, the list is never null and an empty list gives
	 * an empty modules wrapper.
	 */
	@XmlElementWrapper(name = "modules", required = true)
	@XmlElement(name = "module")
	private List<Module> modules;

	// Force the update even if the local node already is updated.
	@XmlElement(name = "forceUpdate", required = false)
	private boolean forceUpdate;

	/**
	 * Needed for deserialization.
	 */
	public Manifest() {}

	/**
	 * forceUpdate is a primitive, so a manifest read without that element gets false.
	 */
	public Manifest(final String description, final boolean forceUpdate) {
		this.manifestId = new Guid();
		this.description = description;
		this.modules = new ArrayList<Module>();
		this.forceUpdate = forceUpdate;
	}

	/**
	 * Add a module to the list of modules.
	 *
	 */
	public void addModule(
			final String id,
			final String name,
			final String version,
			final String path,
			final String intendedClient,
			final String intendedPlatform) {
		// Requires a non-null module list. After the no-arg constructor that holds only once it
		// has been unmarshalled or setModules has been called.
		this.modules.add(new Module(id, name, version, path, intendedClient, intendedPlatform));
	}

	public final Guid getManifestId() {
		return manifestId;
	}

	public final void setManifestId(final Guid manifestId) {
		this.manifestId = manifestId;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The live list is returned, so changes through it are marshalled.
	 */
	public final List<Module> getModules() {
		return modules;
	}

	public final void setModules(final List<Module> modules) {
		this.modules = modules;
	}

	public final boolean isForceUpdate() {
		return forceUpdate;
	}

	public final void setForceUpdate(final boolean forceUpdate) {
		this.forceUpdate = forceUpdate;
	}
}
