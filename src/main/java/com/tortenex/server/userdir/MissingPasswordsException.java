package com.tortenex.server.userdir;

public class MissingPasswordsException extends ImportException {
	private final int m_rowNumber;
	
	/**
	 * The row number is the only detail this exception stores.
	 */
	public MissingPasswordsException(int rowNumber) {
		m_rowNumber = rowNumber;
	}
	
	/**
	 * @return The row number where the missing password is encountered.
	 */
	public int getRowNumber() {
		return m_rowNumber;
	}
}
