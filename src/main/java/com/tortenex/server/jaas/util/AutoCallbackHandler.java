/*
 * Answers a login module's callbacks from the username and password given at construction, so a
 * login can run without anyone being asked.
 */
package com.tortenex.server.jaas.util;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * A callback handler that answers the name and password callbacks of a login module with
 * given credentials, without asking anyone.
 */
public class AutoCallbackHandler implements CallbackHandler {
	private final String m_username;
	private final String m_password;

	public AutoCallbackHandler(String username, String password) {
		m_username = username;
		m_password = password;
	}

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Callbacks are handled in array order; an unsupported one ends the loop with the earlier
		// callbacks already filled.
		for (Callback callback : callbacks) {
			// Text output callbacks are skipped because there is nobody to show them to, and a
			// null password is passed on as null instead of being converted.
			if (callback instanceof NameCallback) {
				((NameCallback) callback).setName(m_username);
			} else if (callback instanceof PasswordCallback) {
				((PasswordCallback) callback).setPassword(m_password != null ? m_password.toCharArray() : null);
			} else if (!(callback instanceof TextOutputCallback)) {
				// Any other callback type aborts the login, and the exception carries the callback
				// that was not understood.
				throw new UnsupportedCallbackException(callback);
			}
		}
	}
}
