package com.tortenex.server.ldap;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents an individual context name.
 */
@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/ldap.xsd")
public final class ContextName
	{
	/**
	 * Used only to prefix the toString output.
	 */
	private static final String CLASS_NAME = ContextName.class.getSimpleName();

	/**
	 * The name of the context.
	 */
	@XmlElement(name = "name", nillable = true, required = true)
	private String m_name;

	/**
	 * Any child contexts of the context.
	 */
	@XmlElementWrapper(name = "contextNames", nillable = true, required = true)
	@XmlElement(name = "contextName")
	private List<ContextName> m_children;

	/**
	 * Any groups defined within the context.
	 */
	@XmlElementWrapper(name = "groupNames", nillable = true, required = true)
	@XmlElement(name = "groupName")
	private List<String> m_groupNames;

	/**
	 * The context depth is the ldap depth of the node. The node "CN=User 1,OU=Users,O=Org" would have a depth of 3, because there are three elements (cn, ou and o) in its distinguished name.
	 */
	@XmlTransient
	private int m_depth;

	/**
	 * Creates a ContextName.
	 *
	 * @param name the name of the context.
	 * @param children the child contexts.
	 * @param groupNames the group names.
	 * @param depth the ldap depth of the context.
	 */
	public ContextName(String name, List<ContextName> children, List<String> groupNames, int depth)
		{
		m_name = name;
		// An empty or null list is stored as null, so the getters return null, never an empty
		// list. Non-empty lists are kept by reference.
		if ((children != null) && (children.size() > 0)) m_children = children;
		if ((groupNames != null) && (groupNames.size() > 0)) m_groupNames = groupNames;
		// The depth is not validated and is excluded from the XML form.
		m_depth = depth;
		}

	/**
	 * Returns the name of the context.
	 *
	 * @return the name of the context.
	 */
	public String getName()
		{
		return m_name;
		}

	/**
	 * Returns the child contexts.
	 *
	 * @return the child contexts.
	 */
	public List<ContextName> getChildren()
		{
		return m_children;
		}

	/**
	 * Returns the group names.
	 *
	 * @return the group names.
	 */
	public List<String> getGroupNames()
		{
		return m_groupNames;
		}

	/**
	 * Returns the depth of the context.
	 *
	 * @return the depth of the context.
	 */
	public int getDepth()
		{
		return m_depth;
		}

	@Override
	public String toString()
		{
		// Children print their own toString, so the output covers the whole subtree.
		return CLASS_NAME + "[name=\"" + m_name + "\",depth=" + m_depth + ",children=" + m_children + ",groupNames=" + m_groupNames + "]";
		}
	}
