package com.tortenex.server.manifest;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Java model of the {@code yui.dxp}/{@code login-dialog}/{@code show-login-dialog} element.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/dxp.xsd")
public enum ShowLoginDialog {
	@XmlEnumValue("always") ALWAYS,
	@XmlEnumValue("never") NEVER,
	@XmlEnumValue("standard") STANDARD;

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// The lowercase names equal the XmlEnumValue strings, so the output matches the XML form,
		// e.g. ALWAYS becomes "always".
		return name().toLowerCase(Locale.ENGLISH);
	}

	/**
	 * Returns the enumeration value representing the string provided by {@code name}.
	 * 
	 * @throws IllegalArgumentException
	 *             if the name does not map to one of the enumeration values.
	 */
	public static ShowLoginDialog parse(String name) {
		// Matching ignores case, e.g. "Never" gives NEVER. A null name fails in toUpperCase before
		// valueOf is reached.
		return ShowLoginDialog.valueOf(name.toUpperCase(Locale.ENGLISH));
	}
}
