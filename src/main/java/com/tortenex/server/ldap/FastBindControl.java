package com.tortenex.server.ldap;

import javax.naming.ldap.Control;

/**
 * The control to put as extension to ask for a lightweight bind.
 */
public class FastBindControl  implements Control {

	public final static String OID = "1.2.840.113556.1.4.1781";
	
	private final boolean m_critical;
	
	public FastBindControl() {
		// Critical by default, so an LDAP server that does not support the control must reject the
		// request.
		this(true);
	}
	
	public FastBindControl(boolean critical) {
		m_critical = critical;
	}
	
	@Override
	public String getID() {
		return OID;
	}

	@Override
	public boolean isCritical() {
		return m_critical;
	}

	@Override
	public byte[] getEncodedValue() {
		// This control carries no value.
		return null;
	}
}
