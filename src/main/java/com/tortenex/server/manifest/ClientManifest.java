/*
 * Maps the client-manifest XML element onto two required children, the client login settings and
 * the server information, which JAXB writes straight into the fields and the two getters return
 * unchanged.
 */
package com.tortenex.server.manifest;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB mapping for the {@code yui.dxp/client-manifest} element.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/dxp.xsd")
@XmlRootElement(name = "client-manifest")
public final class ClientManifest {
	@XmlElement(name = "client-login", required = true)
	private ClientLoginBehavior m_clientLogin;

	@XmlElement(name = "server-info", required = true)
	private ServerInformation m_serverInfo;

	public ClientLoginBehavior getClientLoginBehavior() {
		return m_clientLogin;
	}

	public ServerInformation getServerInformation() {
		return m_serverInfo;
	}
}
