package com.tortenex.server.config.tool;

/**
 * Indicates that a command failed. It is unchecked because commands run through
 * {@link Runnable#run()}. The error code becomes the exit code of the configuration tool.
 */
public class CommandException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** The exit code of a failed command, the same as ConfigApp's command error code. */
	private static final int DEFAULT_ERROR_CODE = 3;

	private final int m_errorCode;

	public CommandException() {
		m_errorCode = DEFAULT_ERROR_CODE;
	}

	public CommandException(String message) {
		this(DEFAULT_ERROR_CODE, message);
	}

	public CommandException(String message, Throwable cause) {
		this(DEFAULT_ERROR_CODE, message, cause);
	}

	public CommandException(Throwable cause) {
		super(cause);
		m_errorCode = DEFAULT_ERROR_CODE;
	}

	public CommandException(int errorCode, String message) {
		super(message);
		m_errorCode = errorCode;
	}

	public CommandException(int errorCode, String message, Throwable cause) {
		super(message, cause);
		m_errorCode = errorCode;
	}

	public int getErrorCode() {
		return m_errorCode;
	}
}
