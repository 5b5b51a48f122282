/*
 * XML-bound tree node that pairs one group reference with the hierarchies of its member groups.
 * The constructor and getMembers each copy the array, so the caller and the node never share one.
 */
package com.tortenex.ws.userdir;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/10/userdir.xsd", name = "GroupHierarchy")
public class GroupHierarchy {
	@XmlElement(name = "group", required = true)
	private GroupPrincipalRef m_group;

	@XmlElementWrapper(name = "members", required = true, nillable = true)
	@XmlElement(name = "member")
	private GroupHierarchy[] m_members;

	public GroupHierarchy() {
	}

	public GroupHierarchy(GroupPrincipalRef group, GroupHierarchy[] members) {
		m_group = group;
		// A null members array throws NullPointerException, and the copy is shallow, so the child
		// nodes themselves are shared.
		m_members = Arrays.copyOf(members, members.length);
	}

	public GroupHierarchy[] getMembers() {
		return Arrays.copyOf(m_members, m_members.length);
	}

	public GroupPrincipalRef getGroup() {
		return m_group;
	}
}
