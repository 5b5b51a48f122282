package com.tortenex.server.dbverifier;

/**
 * Exception thrown by database consistency verifiers.
 */
@SuppressWarnings("serial")
public class DatabaseConsistencyVerifierException extends Exception {

	/**
	 * Set of possible fault codes.
	 */
	public enum FaultCode {
		INTERNAL_ERROR,
		INVALID_SCHEMA_VERSION,
		MISSING_CONSTRAINT,
		UNEXPECTED_CONSTRAINT,
		MISSING_INDEX,
		UNEXPECTED_INDEX,
		PROCEDURE_INCONSISTENCY,
		VIEW_INCONSISTENCY,
		INCONSISTENT_DB_CONTENT
	}

	/**
	 * Set once by a constructor and never changed. Neither constructor checks it, so it may be
	 * null.
	 */
	private final FaultCode m_faultCode;

	/**
	 * Constructs an exception.
	 *
	 * @param faultCode fault code
	 * @param message message
	 */
	public DatabaseConsistencyVerifierException(FaultCode faultCode, String message) {
		super(message);

		m_faultCode = faultCode;
	}

	/**
	 * Constructs an exception.
	 *
	 * @param faultCode fault code
	 * @param message message
	 * @param cause exception that caused the problem
	 */
	public DatabaseConsistencyVerifierException(FaultCode faultCode, String message, Throwable cause) {
		super(message, cause);

		m_faultCode = faultCode;
	}

	/**
	 * Lets callers branch on the kind of inconsistency without parsing the message text.
	 */
	public FaultCode getFaultCode() {
		return m_faultCode;
	}
}
