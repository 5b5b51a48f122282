/*
 * Three directory modes bound to lower-case XML values. toString lower-cases the name and parse
 * upper-cases its input, so parse("Ldap") yields LDAP, and parse(mode.toString()) returns the same
 * mode. An unknown name makes valueOf throw IllegalArgumentException.
 */
package com.tortenex.server.userdir;

import java.util.Locale;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user directory mode.
 */
@XmlRootElement(name = "user-directory-mode")
public enum UserDirectoryMode {

	/**
	 * Database mode.
	 */
	@XmlEnumValue("database") DATABASE,
	/**
	 * LDAP mode.
	 */
	@XmlEnumValue("ldap") LDAP,
	/**
	 * Windows mode.
	 */
	@XmlEnumValue("windows") WINDOWS;

	@Override
	public String toString() {
		return name().toLowerCase(Locale.ENGLISH);
	}

	public static UserDirectoryMode parse(String name) {
		return valueOf(name.toUpperCase(Locale.ENGLISH));
	}
}
