package com.tortenex.server.userdir;

import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * An operation defined by the UserDirectory.
 */
@XmlType(name = "UserDirectoryOperation", namespace = "http://tortenex.tibco.com/ws/2008/10/userdir.xsd")
public enum UserDirectoryOperation {

	/**
	 * Operation to read users.
	 */
	@XmlEnumValue(value = "ReadUsers") READ_USERS(0),
	/**
	 * Operation to write users.
	 */
	@XmlEnumValue(value = "WriteUsers") WRITE_USERS(1),
	/**
	 * Operation to read gorups.
	 */
	@XmlEnumValue(value = "ReadGroups") READ_GROUPS(2),
	/**
	 * Operation to write groups.
	 */
	@XmlEnumValue(value = "WriteGroups") WRITE_GROUPS(3);

	/**
	 * The codes 0 to 3 must stay distinct, because fromInt returns the first match.
	 */
	private int m_intValue;

	UserDirectoryOperation(int intValue) {
		m_intValue = intValue;
	}

	int getIntValue() {
		return m_intValue;
	}

	/**
	 * Linear scan over the four values. For example, 2 gives READ_GROUPS, while 4 or -1 throws
	 * IllegalArgumentException.
	 */
	public static UserDirectoryOperation fromInt(int operation) {
		for (UserDirectoryOperation op : UserDirectoryOperation.values()) {
			if (op.m_intValue == operation) {
				return op;
			}
		}
		throw new IllegalArgumentException(operation + " is an invalid enum value");
	}
}
