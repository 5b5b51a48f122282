package com.tortenex.server.userdir;

public class MissingMemberGroupsException extends ImportException {
	private final int m_rowNumber;
	
	/**
	 * The row number is the only detail this exception stores.
	 */
	public MissingMemberGroupsException(int rowNumber) {
		m_rowNumber = rowNumber;
	}
	
	/**
	 * @return The row number where the missing member group was encountered.
	 */
	public int getRowNumber() {
		return m_rowNumber;
	}
}
