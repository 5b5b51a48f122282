package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A public resource declared by a client module ("publicResource" element of module.xml). Two
 * resources with the same name are the same resource, so no resource may be declared by more than
 * one module.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClientModuleResource")
public class ClientModuleResource {

	@XmlAttribute(name = "name", required = true)
	private String m_name;

	public String getName() {
		return m_name;
	}

	@Override
	public int hashCode() {
		return m_name == null ? 0 : m_name.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ClientModuleResource)) {
			return false;
		}
		String otherName = ((ClientModuleResource) obj).m_name;
		return m_name == null ? otherName == null : m_name.equals(otherName);
	}
}
