/*
 * Binds one LicensedFunction element's required Id attribute to a field that JAXB fills directly
 * and getId returns.
 */
package com.tortenex.ws.deployments;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicensedFunction")
public class LicensedFunction {
	@XmlAttribute(name = "Id", required = true)
	private String m_id;

	public String getId() {
		return m_id;
	}
}
