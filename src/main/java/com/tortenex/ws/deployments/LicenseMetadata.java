/*
 * Maps an XML element with required Id and AssemblyQualifiedName attributes and repeated
 * LicensedFunction children onto fields that JAXB fills directly.
 */
package com.tortenex.ws.deployments;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicenseMetadata")
public class LicenseMetadata {
	@XmlElement(name = "LicensedFunction")
	private List<LicensedFunction> m_licensedFunctions;

	@XmlAttribute(name = "Id", required = true)
	private String m_id;

	@XmlAttribute(name = "AssemblyQualifiedName", required = true)
	private String m_assemblyQualifiedName;

	public List<LicensedFunction> getLicensedFunctions() {
		// Creates an empty list when no LicensedFunction elements were read, so callers never get
		// null; the field itself is returned, so changes to it alter this object.
		if (m_licensedFunctions == null) {
			m_licensedFunctions = new ArrayList<>();
		}
		return m_licensedFunctions;
	}

	public String getId() {
		return m_id;
	}

	public String getAssemblyQualifiedName() {
		return m_assemblyQualifiedName;
	}
}
