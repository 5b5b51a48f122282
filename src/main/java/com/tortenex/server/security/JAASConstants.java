package com.tortenex.server.security;

/**
 * Centralized list of JAAS configurations used by the Tortenex server.
 */
public final class JAASConstants
{
	/**
	 * The JAAS configuration used to authenticate against the Tortenex
	 * repository database.
	 */
	public static final String JAAS_CONFIG_DATABASE = "TortenexDBLogin";
	
	/**
	 * The JAAS configuration used to authenticate a plain Windows user account.
	 */
	public static final String JAAS_CONFIG_WINDOWS = "TortenexWindows";
	
	/**
	 * The JAAS configuration used to authenticate against an LDAP/AD server
	 * using a user name and a password.
	 */
	public static final String JAAS_CONFIG_LDAP = "TortenexLDAP";

	/**
	 * The JAAS configuration used to authenticate against a Kerberos realm
	 * using a user name and a password.
	 */
	public static final String JAAS_CONFIG_KERBEROS = "TortenexKerberos";
	
	/**
	 * The JAAS configuration used for GSSAPI authentication.
	 */
	public static final String JAAS_CONFIG_GSSAPI = "TortenexGSSAPI";

	/**
	 * The JAAS configuration used by a custom authentication provider.
	 */
	public static final String JAAS_CONFIG_CUSTOM = "TortenexCustom";

	/**
	 * The class holds only constants. Each value names an entry in the JAAS login configuration,
	 * so renaming a value means renaming the matching entry.
	 */
	private JAASConstants()
	{
		/* Enforce noninstantiability. */
	}
}
