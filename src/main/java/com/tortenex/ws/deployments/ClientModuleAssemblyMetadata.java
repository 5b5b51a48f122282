/*
 * Binds one assembly entry of a module's XML (full name, code base, compatibility range) to
 * fields, and keeps any unknown elements and attributes in otherElements and otherAttributes.
 * isCompatibleWith first parses the full name into an AssemblyName. It then turns the min and max
 * version strings into Versions, using that name's own version to resolve '#', and caches all
 * three in transient fields. Finally it matches name, culture and public key token, and tests the
 * given version against the inclusive range.
 */
package com.tortenex.ws.deployments;

import com.tortenex.server.util.Version;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientModuleAssemblyMetadata")
public class ClientModuleAssemblyMetadata {

	@XmlElement(name = "fullname", required = true)
	private String m_fullName;

	@XmlElement(name = "codebase", required = true)
	private String m_codeBase;

	@XmlElement(name = "compatibility", required = true)
	private ClientModuleCompatibility m_compatibility;

	@XmlTransient
	private Version m_compatibilityMinVersion;

	@XmlTransient
	private Version m_compatibilityMaxVersion;

	@XmlTransient
	private AssemblyName m_assemblyName;

	@XmlAnyElement(lax = true)
	protected Object[] otherElements;

	@XmlAnyAttribute
	protected Map<QName, Object> otherAttributes;

	public String getFullName() {
		return m_fullName;
	}

	public String getCodeBase() {
		return m_codeBase;
	}

	public ClientModuleCompatibility getCompatibility() {
		return m_compatibility;
	}

	/**
	 * '#' yields defaultValue, the assembly's own component, and '*' yields Integer.MAX_VALUE / 2
	 * (1073741823); anything else goes to Integer.parseInt, which throws NumberFormatException on
	 * non-numeric text.
	 */
	private int parseMaxCompatibilityVersionComponent(String component, int defaultValue) {
		if (component.equals("#")) {
			return defaultValue;
		}
		if (component.equals("*")) {
			return Integer.MAX_VALUE / 2;
		}
		return Integer.parseInt(component);
	}

	/**
	 * Maps one min-version component to an int. "*" yields 0; anything else is handled as for
	 * max-version components.
	 */
	private int parseMinCompatibilityVersionComponent(String component, int defaultValue) {
		if (component.equals("*")) {
			return 0;
		}
		return parseMaxCompatibilityVersionComponent(component, defaultValue);
	}

	/**
	 * Checks if the given assembly is compatible with this assembly.
	 */
	public boolean isCompatibleWith(AssemblyName assemblyName) {
		// Parsed once on first call and reused; later calls skip all parsing.
		if (m_assemblyName == null) {
			m_assemblyName = new AssemblyName(m_fullName);
		}

		if (m_compatibilityMinVersion == null) {
			String[] tokens = m_compatibility.getMinVersion().split("\\.");

			Version version = m_assemblyName.getVersion();

			int majorVersion = parseMinCompatibilityVersionComponent(tokens[0], version.getMajor());
			int minorVersion = parseMinCompatibilityVersionComponent(tokens[1], version.getMinor());
			int revision = parseMinCompatibilityVersionComponent(tokens[2], version.getRevision());
			int build = parseMinCompatibilityVersionComponent(tokens[3], version.getBuild());

			m_compatibilityMinVersion = new Version(majorVersion, minorVersion, revision, build);
		}

		if (m_compatibilityMaxVersion == null) {
			String[] tokens = m_compatibility.getMaxVersion().split("\\.");

			Version version = m_assemblyName.getVersion();

			int majorVersion = parseMaxCompatibilityVersionComponent(tokens[0], version.getMajor());
			int minorVersion = parseMaxCompatibilityVersionComponent(tokens[1], version.getMinor());
			int revision = parseMaxCompatibilityVersionComponent(tokens[2], version.getRevision());
			int build = parseMaxCompatibilityVersionComponent(tokens[3], version.getBuild());

			m_compatibilityMaxVersion = new Version(majorVersion, minorVersion, revision, build);
		}

		// Name and culture must match ignoring case. Two null tokens match; a null own token
		// against a non-null one fails; a non-null own token must equal the other ignoring case,
		// so a null other token fails.
		if (!m_assemblyName.getName().equalsIgnoreCase(assemblyName.getName())||
			!m_assemblyName.getCulture().equalsIgnoreCase(assemblyName.getCulture())||
			(
				!(m_assemblyName.getPublicKeyToken() == null&&assemblyName.getPublicKeyToken() == null)&&
				(m_assemblyName.getPublicKeyToken() == null ||
				!m_assemblyName.getPublicKeyToken().equalsIgnoreCase(assemblyName.getPublicKeyToken()))
			)) {
			return false;
		}

		// Both bounds are inclusive: the version must lie between min and max, ends included.
		return m_compatibilityMinVersion.compareTo(assemblyName.getVersion()) <= 0 &&
			m_compatibilityMaxVersion.compareTo(assemblyName.getVersion()) >= 0;
	}
}
