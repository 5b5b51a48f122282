package com.tortenex.server.security;

/**
 * This class defines constant values of built-in roles defined in the server.
 */
public final class SecurityRole {

	/**
	 * Not instantiable; the class only holds role name constants.
	 */
	private SecurityRole() {}

	/**
	 * The Administrator role.
	 */
	public static final String ADMINISTRATOR = "Administrator";

	/** 
	 * The Anonymous User role.
	 */
	public static final String ANONYMOUS_USER = "Anonymous User";
	
	/** 
	 * The API User role.
	 */
	public static final String API_USER = "API User";
	
	/**
	 * The Custom Query Author role
	 */
	public static final String CUSTOM_QUERY_AUTHOR = "Custom Query Author";
	
	/** 
	 * The Deployment Administrator role.
	 */
	public static final String DEPLOYMENT_ADMINISTRATOR = "Deployment Administrator";

	
	/** 
	 * The Diagnostics Administrator role.
	 */
	public static final String DIAGNOSTICS_ADMINISTRATOR = "Diagnostics Administrator";

	/** 
	 * The Everyone role.
	 */
	public static final String EVERYONE = "Everyone";

	/** 
	 * The Impersonator role.
	 */
	public static final String IMPERSONATOR = "Impersonator";
	
	/**
	 * The Library Administrator role.
	 */
	public static final String LIBRARY_ADMINISTRATOR = "Library Administrator";
	
	/**
	 * The Scheduled Updates Users role.
	 */
	public static final String SCHEDULED_UPDATES_USERS = "Scheduled Updates Users";
	
	/**
	 * The Script Author role
	 */
	public static final String SCRIPT_AUTHOR = "Script Author";
	
	/**
	 * The Web Player Administrator role.
	 */
	public static final String WEB_PLAYER_ADMINISTRATOR = "Web Player Administrator";
	
	/**
	 * The Scheduling and Routing Administrator role.
	 */
	public static final String SCHEDULING_ROUTING_ADMINISTRATOR = "Scheduling and Routing Administrator";
	
	/**
	 * The System Account.
	 */
	public static final String SYSTEM_ACCOUNT = "System Account";
	
	/**
	 * The Automation Services Users.
	 */
	public static final String AUTOMATION_SERVICES_USERS = "Automation Services Users";

	
	/**
	 * The Authenticated User Role (i.e. Authenticated)
	 */
	public static final String AUTHENTICATED_USER = "Authenticated";
	
	/**
	 * Tests if the specified values is a predefined role/group.
	 * @param roleName The name of the role to test.
	 * @return True if the specified values is a predefined role/group. False if the
	 * role is not a predefined role.
	 */
	public static boolean isPredefinedRole(String roleName) {
		// Comparison is exact and case-sensitive. A null roleName returns false, because equals is
		// called on the constants. AUTHENTICATED_USER, SYSTEM_ACCOUNT and
		// AUTOMATION_SERVICES_USERS count as predefined too. A role constant added to this class
		// is recognised here only once it is added to this chain.
		return ADMINISTRATOR.equals(roleName) ||
		       ANONYMOUS_USER.equals(roleName) ||
		       API_USER.equals(roleName) ||
		       CUSTOM_QUERY_AUTHOR.equals(roleName) ||
		       DEPLOYMENT_ADMINISTRATOR.equals(roleName) ||
		       DIAGNOSTICS_ADMINISTRATOR.equals(roleName) ||
		       EVERYONE.equals(roleName) ||
		       IMPERSONATOR.equals(roleName) ||
		       LIBRARY_ADMINISTRATOR.equals(roleName) ||
		       SCHEDULED_UPDATES_USERS.equals(roleName) ||
		       SCRIPT_AUTHOR.equals(roleName) ||
		       WEB_PLAYER_ADMINISTRATOR.equals(roleName) ||
		       SCHEDULING_ROUTING_ADMINISTRATOR.equals(roleName)||
		       AUTHENTICATED_USER.equals(roleName)||
		       SYSTEM_ACCOUNT.equals(roleName)||
		       AUTOMATION_SERVICES_USERS.equals(roleName);
	}
}
