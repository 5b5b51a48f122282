package com.tortenex.ws.deployments;

import com.tortenex.server.util.Guid;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Defines configuration client specific parts of <code>ClientModuleMetadata</code>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfigurationClientModule")
@XmlRootElement(name = "module")
public class ConfigurationClientModuleMetadata extends ClientModuleMetadata {
	/**
	 * Required for packages targeting the configuration client. This class declares the same root
	 * element name, "module", as its base class.
	 */
	@XmlElement(name = "package-id", required = true)
	private Guid m_packageId;

	/**
	 * Gets the package ID, as defined on package level.
	 */
	public Guid getPackageId() {
		return m_packageId;
	}

	public void setPackageId(Guid packageId) {
		m_packageId = packageId;
	}

}
