/*
 * Binds a module's XML descriptor to fields, with ConfigurationClientModuleMetadata registered as
 * a subtype that adds a package id. After unmarshalling, afterUnmarshal gives a missing intended
 * client the default FORMS. The assemblies, extensions and resources getters create an empty list
 * on first use, so callers get a list they can add to. The configuration-files list starts empty
 * but can be replaced by its setter. The intended platform is fixed at WINDOWS and has no setter.
 * Elements and attributes not declared here are kept in otherElements and otherAttributes.
 */
package com.tortenex.ws.deployments;

import com.tortenex.server.common.domain.Platform;
import com.tortenex.server.util.Guid;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * <code>
 * <module>
 *   <!-- optional; specifies the client capability required at the client side for the package to be installed or deployed -->
 *   <capability>client capability</capability>
 *   <!-- optional; one or more configuration files deployed in the package -->
 *   <configuration-files>
 *     <configuration-file><module-path>path/to/file/in/module</module-path></configuration-file>
 *     ...
 *   </configuration-files>
 *   <!-- required for configuration packages that are targeted to the configuration client; identifies the configuration package -->
 *   <package-id>package guid</package-id>
 * </module>
 * </code>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientModule")
@XmlRootElement(name = "module")
@XmlSeeAlso({
	// Puts the subclass into the same JAXB context, so the binding covers its package-id element
	// as well.
	ConfigurationClientModuleMetadata.class
})
public class ClientModuleMetadata {

	@XmlElement(name = "id", required = true)
	private Guid m_id;

	@XmlElement(name = "name", required = true)
	private String m_name;

	@XmlElement(name = "version", required = true)
	private String m_version;

	@XmlElement(name = "intendedClient", required = true)
	private IntendedClient m_intendedClient;

	// Initialised to WINDOWS and never reassigned here, so getIntendedPlatform returns WINDOWS.
	@XmlElement(name = "intendedPlatform", required = false, defaultValue = "WINDOWS")
	private final Platform m_intendedPlatform = Platform.WINDOWS;

	@XmlElement(name = "capability", required = false)
	private String capability;

	// Each configuration-file element sits inside a configuration-files wrapper; with no wrapper
	// present the list stays empty, not null.
	@XmlElementWrapper(name = "configuration-files", required = false)
	@XmlElement(name = "configuration-file")
	private List<ClientModuleConfigurationFile> m_configurationFiles = new ArrayList<ClientModuleConfigurationFile>();

	@XmlElement(name = "languagePackCulture", required = false)
	private String m_languagePackCulture;

	// A primitive, so an absent element leaves it false.
	@XmlElement(name = "obsolete", required = false, defaultValue = "false")
	private boolean m_obsolete;

	@XmlElement(name = "webPlayerContentFolder", required = false)
	protected String m_webPlayerContentFolder;

	// Stays null until unmarshalling finds the wrapper or getAssemblies creates the list.
	@XmlElementWrapper(name = "assemblies", required = false)
	@XmlElement(name = "assembly")
	private List<ClientModuleAssemblyMetadata> m_assemblies;

	@XmlElementWrapper(name = "extensions", required = false)
	@XmlElement(name = "addIn")
	private List<AddIn> m_extensions;

	@XmlElementWrapper(name = "resources", required = false)
	@XmlElement(name = "publicResource")
	private List<ClientModuleResource> m_resources;

	// Collects elements with no mapped field; with lax set, elements known to the context are
	// unmarshalled to objects and the rest are kept as DOM nodes.
	@XmlAnyElement(lax = true)
	protected Object[] otherElements;

	@XmlAnyAttribute
	protected Map<QName, Object> otherAttributes;

	public String getLanguagePackCulture() {
		return m_languagePackCulture;
	}

	// Returns the live field, so entries a caller adds are kept in this object.
	public List<ClientModuleResource> getResources() {
		if (m_resources == null) {
			m_resources = new ArrayList<ClientModuleResource>();
		}
		return m_resources;
	}

	public String getWebPlayerContentFolder() {
		return m_webPlayerContentFolder;
	}

	// JAXB calls this once the object is filled, so a descriptor without intendedClient ends up
	// with FORMS rather than null.
	public void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (m_intendedClient == null) {
			m_intendedClient = IntendedClient.FORMS;
		}
	}

	public List<ClientModuleAssemblyMetadata> getAssemblies() {
		if (m_assemblies == null) {
			m_assemblies = new ArrayList<ClientModuleAssemblyMetadata>();
		}

		return m_assemblies;
	}

	public List<AddIn> getExtensions() {
		if (m_extensions == null) {
			m_extensions = new ArrayList<AddIn>();
		}
		return m_extensions;
	}

	public Guid getId() {
		return m_id;
	}

	public IntendedClient getIntendedClient() {
		return m_intendedClient;
	}

	public final Platform getIntendedPlatform() {
		return m_intendedPlatform;
	}

	public String getCapability() {
		return capability;
	}

	public String getName() {
		return m_name;
	}

	public String getVersion() {
		return m_version;
	}

	public boolean isObsolete() {
		return m_obsolete;
	}

	// Unlike the other list getters, this one creates nothing and returns null if
	// setConfigurationFiles was given null.
	public List<ClientModuleConfigurationFile> getConfigurationFiles() {
		return m_configurationFiles;
	}

	public void setId(Guid id) {
		this.m_id = id;
	}

	public void setName(String name) {
		this.m_name = name;
	}

	public void setVersion(String version) {
		this.m_version = version;
	}

	public void setIntendedClient(IntendedClient intendedClient) {
		this.m_intendedClient = intendedClient;
	}

	public void setCapability(String capability) {
		this.capability = capability;
	}

	// Stores the given list reference itself; later changes to it show through the getter.
	public void setConfigurationFiles(List<ClientModuleConfigurationFile> configurationFiles) {
		this.m_configurationFiles = configurationFiles;
	}

	public void setLanguagePackCulture(String languagePackCulture) {
		this.m_languagePackCulture = languagePackCulture;
	}

	public void setObsolete(boolean obsolete) {
		this.m_obsolete = obsolete;
	}

	public void setWebPlayerContentFolder(String webPlayerContentFolder) {
		this.m_webPlayerContentFolder = webPlayerContentFolder;
	}

	public void setAssemblies(List<ClientModuleAssemblyMetadata> assemblies) {
		this.m_assemblies = assemblies;
	}

	public void setExtensions(List<AddIn> extensions) {
		this.m_extensions = extensions;
	}

	public void setResources(List<ClientModuleResource> resources) {
		this.m_resources = resources;
	}
}
