/*
 * Callback interface whose single method receives the event for a user's changed password.
 */
package com.tortenex.server.userdir;

public interface PasswordChangeListener {
	void passwordChanged(PasswordChangedEvent e);
}
