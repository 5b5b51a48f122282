/*
 * A CallbackHandler test double that either throws a chosen kind of exception before touching any
 * callback, or fills each NameCallback with the stored username and each PasswordCallback with the
 * stored password. The constructor used fixes the mode, and the exception-mode constructor leaves
 * both username and password null.
 */
package com.tortenex.server.jaas;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A mock {@link CallbackHandler}. An instance supplies <code>NameCallback</code>s and <code>PasswordCallback</code>s
 * with the supplied username and password, or throws the configured exception. Always returns the supplied username.
 * Returns the supplied password if there is one, otherwise null;
 */
class MockCallbackHandler implements CallbackHandler {
	private static final int NO_EXCEPTION = 0;
	protected static final int UNSUPPORTED_CALLBACK_EXCEPTION = 1;
	protected static final int IO_EXCEPTION = 2;
	protected static final int RUNTIME_EXCEPTION = 3;

	/**
	 * Selects the branch taken in handle; any value other than the three exception constants,
	 * including NO_EXCEPTION, falls to the default filling branch.
	 */
	private int m_exception = NO_EXCEPTION;
	private String m_username;
	private String m_password;

	/**
	 * type is not checked, so an unknown number acts like NO_EXCEPTION and supplies a null name
	 * and password.
	 */
	MockCallbackHandler(int type) {
		m_exception = type;
	}

	MockCallbackHandler(String username, String password) {
		m_exception = NO_EXCEPTION;
		m_username = username;
		m_password = password;
	}

	public String getUsername() {
		return m_username;
	}

	public String getPassword() {
		return m_password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException, IOException {
		switch (m_exception) {
		case UNSUPPORTED_CALLBACK_EXCEPTION:
			throw new UnsupportedCallbackException(null, "Faked UnsupportedCallbackException");
		case IO_EXCEPTION:
			throw new IOException("Faked IOException");
		case RUNTIME_EXCEPTION:
			throw new RuntimeException("Faked RuntimeException");
		default:
			for (int i = 0; i < callbacks.length; i++) {
				if (callbacks[i] instanceof NameCallback) {
					NameCallback nameCallback = (NameCallback) callbacks[i];
					nameCallback.setName(m_username);
				} else if (callbacks[i] instanceof PasswordCallback) {
					PasswordCallback passwordCallback = (PasswordCallback) callbacks[i];

					// A null password is passed through as is, since calling toCharArray on null
					// would throw.
					if (m_password == null) {
						passwordCallback.setPassword(null);
					} else {
						passwordCallback.setPassword(m_password.toCharArray());
					}
				} else {
					// Stops at the first unrecognised callback; callbacks earlier in the array
					// have already been filled.
					throw new UnsupportedCallbackException(callbacks[i]);
				}
			}
		}
	}

}
