/*
 * Supplies a preset LdapConfig for Sun One Directory Server: the constructor tags the config with
 * the SUN_ONE server type and fills in the user, group, membership, display-name and email
 * attribute defaults through the inherited setters.
 */
package com.tortenex.server.ldap;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * LDAP configuration for Sun One Directory Server.
 */
@XmlRootElement(name = "ldap-config")
public class SunOneDirectoryServerLdapConfig extends LdapConfig {

    private static final String DEFAULT_USER_NAME_ATTRIBUTE = "uid";
    private static final String DEFAULT_USER_SEARCH_FILTER = "objectClass=person";
    private static final String DEFAULT_GROUP_NAME_ATTRIBUTE = "cn";
    /**
     * Matches entries carrying both the nsRoleDefinition and ldapSubEntry object classes; unlike
     * the other defaults it is public, so code outside this class can refer to it.
     */
    public static final String DEFAULT_GROUP_SEARCH_FILTER = "&(objectclass=nsRoleDefinition)(objectclass=ldapSubEntry)";
    private static final String DEFAULT_MEMBER_ATTRIBUTE = "nsRole";
    private static final boolean IGNORE_MEMBER_GROUPS = true;
    private static final boolean SUPPORTS_MEMBER_OF = true;
    private static final String DEFAULT_DISPLAY_NAME_ATTRIBUTE = "cn";
    private static final String DEFAULT_EMAIL_ATTRIBUTE = "mail";

    /**
     * JAXB needs this no-argument constructor to create the object when it reads an ldap-config
     * element.
     */
    public SunOneDirectoryServerLdapConfig() {
        super(LdapServerType.SUN_ONE);
        setUserNameAttribute(DEFAULT_USER_NAME_ATTRIBUTE);
        setUserSearchFilter(DEFAULT_USER_SEARCH_FILTER);
        setGroupNameAttribute(DEFAULT_GROUP_NAME_ATTRIBUTE);
        setGroupSearchFilter(DEFAULT_GROUP_SEARCH_FILTER);
        setMemberAttribute(DEFAULT_MEMBER_ATTRIBUTE);
        setIgnoreMemberGroups(IGNORE_MEMBER_GROUPS);
        setSupportsMemberOf(SUPPORTS_MEMBER_OF);
        setUserDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
        setGroupDisplayNameAttribute(DEFAULT_DISPLAY_NAME_ATTRIBUTE);
        setEmailAttribute(DEFAULT_EMAIL_ATTRIBUTE);
    }
}
