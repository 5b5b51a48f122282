/*
 * Holds the default attributes and filters for a Sun Java System Directory Server setup and
 * applies them through the base class setters when an instance is created. Users match
 * objectClass=person and are named by uid. Groups match groupOfUniqueNames and are named by cn.
 * The member attribute is isMemberOf, with member-of support switched on and member groups kept.
 */
package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * LDAP configuration settings specific to Oracle/Sun Java System Directory Server.
 */
@XmlRootElement(name = "ldap-config")
public class SunJavaSystemDirectoryServerLdapConfig extends LdapConfig {
	private static final String DEFAULT_USER_NAME_ATTRIBUTE = "uid";
	private static final String DEFAULT_USER_SEARCH_FILTER = "objectClass=person";
	/** Default group name attribute. */
	public static final String DEFAULT_GROUP_NAME_ATTRIBUTE = "cn";
	/** Default groupSearchFilter. */
	public static final String DEFAULT_GROUP_SEARCH_FILTER = "objectclass=groupOfUniqueNames";
	private static final String DEFAULT_MEMBER_ATTRIBUTE = "isMemberOf";
	private static final boolean SUPPORTS_MEMBER_OF = true;
	private static final boolean IGNORE_MEMBER_GROUPS = false;
	private static final String DEFAULT_DISPLAY_NAME_ATTRIBUTE = "cn";
	private static final String DEFAULT_EMAIL_ATTRIBUTE = "mail";

	public SunJavaSystemDirectoryServerLdapConfig() {
		// The defaults below are set after the superclass constructor runs with the server type,
		// so they are the starting values of every new instance.
		super(LdapServerType.SUN_JAVA_SYSTEM);

        setUserNameAttribute(DEFAULT_USER_NAME_ATTRIBUTE);
        setUserSearchFilter(DEFAULT_USER_SEARCH_FILTER);
        setGroupNameAttribute(DEFAULT_GROUP_NAME_ATTRIBUTE);
        setGroupSearchFilter(DEFAULT_GROUP_SEARCH_FILTER);
        setMemberAttribute(DEFAULT_MEMBER_ATTRIBUTE);
        setIgnoreMemberGroups(IGNORE_MEMBER_GROUPS);
        setSupportsMemberOf(SUPPORTS_MEMBER_OF);
        // cn is used as the display name for both users and groups, the same attribute as the
        // group name.
        setUserDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
        setGroupDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
        setEmailAttribute(DEFAULT_EMAIL_ATTRIBUTE);
	}
}
