package com.tortenex.server.jaas;

/**
 * The principal class for group principals.
 */
public class JAASGroupPrincipal extends AbstractPrincipal {

	/**
	 * Creates a new group principal with the specified name.
	 * 
	 * @param groupname
	 *            the name of the group.
	 */
	public JAASGroupPrincipal(String groupname) {

		// Only the name is passed on; this class holds no state of its own.
		super(groupname);
	}
}
