/*
 * Sets up LDAP for the custom server type with default attributes only for display names and
 * email; user and group name attributes and search filters keep whatever LdapConfig gives.
 */
package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Custom configuration.
 */
@XmlRootElement(name = "ldap-config")
public class CustomLdapConfig extends LdapConfig
	{
	// display name attributes
	private static final String DEFAULT_DISPLAY_NAME_ATTRIBUTE = "cn";
	private static final String DEFAULT_EMAIL_ATTRIBUTE = "mail";

	public CustomLdapConfig()
		{
		super(LdapServerType.CUSTOM);

		// Users and groups both show their cn value as the display name.
		setUserDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
		setGroupDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
		setEmailAttribute(DEFAULT_EMAIL_ATTRIBUTE);
		}
	}
