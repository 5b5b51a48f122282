package com.tortenex.ws.deployments;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Specifies the path to a configuration file that is deployed in a module.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientModuleConfigurationFile")
public class ClientModuleConfigurationFile {
	@XmlElement(name = "module-path", required = true)
	private String m_modulePath;
	/**
	 * Unknown child elements and attributes are kept instead of failing unmarshalling. With lax,
	 * elements with a known root binding become objects.
	 */
	@XmlAnyElement(lax = true)
	private Object[] m_otherElements;
	@XmlAnyAttribute
	private Map<QName, Object> m_otherAttributes;

	/**
	 * Gets the path of the config file within the module
	 */
	public String getModulePath() {
		return m_modulePath;
	}

	@Override
	public String toString() {
		// Only the module path is shown.
		return "ClientModuleConfigurationFile [m_modulePath=" + m_modulePath + "]";
	}
}
