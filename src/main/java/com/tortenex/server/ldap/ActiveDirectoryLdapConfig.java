package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Active Directory specific LDAP configuration.
 */
@XmlRootElement(name = "ldap-config")
public class ActiveDirectoryLdapConfig extends LdapConfig
	{
	/*
	 * Name of the user account control attribute.
	 */
	public static final String USER_ACCOUNT_CONTROL_ATTRIBUTE = "userAccountControl";

	// attribute name
	private static final String DEFAULT_USER_NAME_ATTRIBUTE = "sAMAccountName";

	// the search filter
	private static final String DEFAULT_USER_SEARCH_FILTER = "(&(objectClass=user)(!(objectClass=computer)))";

	// attribute name
	private static final String DEFAULT_GROUP_NAME_ATTRIBUTE = "sAMAccountName";

	// the search filter
	private static final String DEFAULT_GROUP_SEARCH_FILTER = "objectClass=group";

	// the member attribute of AD
	private static final String DEFAULT_MEMBER_ATTRIBUTE = "memberOf";

	// does the AD support the member of attribute?
	private static final boolean SUPPORTS_MEMBER_OF = true;

	// never ignore the group of groups of AD
	private static final boolean IGNORE_MEMBER_GROUPS = false;

	// display name attributes
	private static final String DEFAULT_USER_DISPLAY_NAME_ATTRIBUTE = "displayName";

	private static final String DEFAULT_GROUP_DISPLAY_NAME_ATTRIBUTE = "cn";

	private static final String DEFAULT_EMAIL_ATTRIBUTE = "mail";

	public ActiveDirectoryLdapConfig()
		{
		// The server type is fixed first. Each default below can still be overridden through the
		// setters.
		super(LdapServerType.ACTIVE_DIRECTORY);
		// sAMAccountName is the default name attribute for both users and groups.
		setUserNameAttribute(DEFAULT_USER_NAME_ATTRIBUTE);
		// Computer accounts in Active Directory also carry objectClass=user, so they are excluded
		// explicitly.
		setUserSearchFilter(DEFAULT_USER_SEARCH_FILTER);
		setGroupNameAttribute(DEFAULT_GROUP_NAME_ATTRIBUTE);
		setGroupSearchFilter(DEFAULT_GROUP_SEARCH_FILTER);
		setMemberAttribute(DEFAULT_MEMBER_ATTRIBUTE);
		// Nested group membership is always resolved for Active Directory.
		setIgnoreMemberGroups(IGNORE_MEMBER_GROUPS);
		setSupportsMemberOf(SUPPORTS_MEMBER_OF);
		setUserDisplayNameAttribute(DEFAULT_USER_DISPLAY_NAME_ATTRIBUTE);
		setGroupDisplayNameAttribute(DEFAULT_GROUP_DISPLAY_NAME_ATTRIBUTE);
		setEmailAttribute(DEFAULT_EMAIL_ATTRIBUTE);
		}
	}
