package com.tortenex.server.security;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="delegation-policy")
public enum KerberosDelegationPolicy {

	@XmlEnumValue("require")
	REQUIRE("Require Kerberos delegation"),

	@XmlEnumValue("try")
	TRY("Try Kerberos delegation, fall back to impersonation"),

	@XmlEnumValue("never")
	NEVER("Always log in with impersonation");

	private final String m_displayName;

	KerberosDelegationPolicy(String displayName) {
		m_displayName = displayName;
	}

	public String getDisplayName() {
		return m_displayName;
	}

	/**
	 * Parse a KerberosDelegationPolicy from a string. The string must be one of "require", "try" or "never". The comparison is case insensitive.
	 * @param str the string to parse.
	 * @return a KerberosDelegationPolicy.
	 * @throws IllegalArgumentException if the string is not one of the allowed delegation policies.
	 */
	public static KerberosDelegationPolicy parse(String str) throws IllegalArgumentException {
		for (KerberosDelegationPolicy policy : values()) {
			if (policy.name().equalsIgnoreCase(str)) {
				return policy;
			}
		}
		throw new IllegalArgumentException("Invalid KerberosDelegationPolicy value: " + str);
	}

}
