/*
 * Directory exception carrying the parent group and the member group involved in a circular
 * membership. Both are set once by the constructor and returned unchanged by the getters.
 */
package com.tortenex.server.userdir;

public class CircularMembershipDirectoryException extends DirectoryException {
	private static final long serialVersionUID = -496521849703682698L;
	private final GroupPrincipalImpl m_parent;
	private final GroupPrincipalImpl m_member;

	public CircularMembershipDirectoryException(String message, GroupPrincipalImpl parent, GroupPrincipalImpl member) {
		super(message);
		m_parent = parent;
		m_member = member;
	}
	
	public GroupPrincipalImpl getParentGroup() {
		return m_parent;
	}

	public GroupPrincipalImpl getMemberGroup() {
		return m_member;
	}
}
