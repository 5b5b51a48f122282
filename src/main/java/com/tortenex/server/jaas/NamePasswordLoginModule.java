/*
 * Serves as a base for login modules that check a username and password. createCallbacks asks for
 * a name and then a password. extractCredentials reads the answers from the same positions into
 * destroyable credentials, and authenticate unpacks that pair and passes it to the subclass's
 * two-argument authenticate. Subclasses supply init, that method and getPrincipals, while both
 * credential collections come back empty. Each step is traced through a StateLogger that writes
 * only after configureSubClassStateLogger enables it and debug output is on.
 */
package com.tortenex.server.jaas;

import com.tortenex.logging.LogManager;

import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;

import org.apache.logging.log4j.Logger;

/**
 * An abstract class intended to facilitate creation of common types of LoginModule, i.e. those made to authenticate with a username/password combination
 */
public abstract class NamePasswordLoginModule extends AbstractLoginModule {

	private static final String CLASS = NamePasswordLoginModule.class.getName();

	private static Logger s_log = LogManager.getLogger(CLASS);
	
	private final StateLogger m_stateLog;

	public NamePasswordLoginModule() {
		m_stateLog = new StateLogger(s_log);
	}

	@Override
	protected void configureSubClassStateLogger(boolean enabled) {
		m_stateLog.setEnabled(enabled);
	}

	@Override
	public abstract void init();
	
	@Override
	protected Callback[] createCallbacks() {
		m_stateLog.entering(CLASS, "createCallbacks", getState());
		// The positions matter: index 0 must stay the name callback and index 1 the password
		// callback, because extractCredentials and authenticate cast by index.
		Callback[] callbacks = new Callback[2];

		callbacks[0] = new NameCallback("Username: ");
		// Passing false stops the password from being echoed while it is typed.
		callbacks[1] = new PasswordCallback("Password: ", false);
		m_stateLog.exiting(CLASS, "createCallbacks", callbacks, getState());
		return callbacks;
	}
	
	@Override
	protected Credential[] extractCredentials(Callback[] callbacks) {
		m_stateLog.entering(CLASS, "extractCredentials", getState());
		Credential[] credentials = new Credential[2];

		String username = ((NameCallback)callbacks[0]).getName();
		credentials[0] = new DestroyableUsernameCredential(username);

		char[] password = ((PasswordCallback)callbacks[1]).getPassword();
		credentials[1] = new DestroyablePasswordCredential(password);
		
		m_stateLog.exiting(CLASS, "extractCredentials", credentials, getState());
		return credentials;
	}
	
	public UsernameCredential getUsernameCredential() {
		Credential[] credentials = getCredentials();
		// This returns null until a full pair exists, for example when the array is null or holds
		// only one entry.
		boolean emptyCredentials = credentials == null || credentials.length < 2;
		return emptyCredentials ? null : (UsernameCredential)credentials[0];
	}
	
	public PasswordCredential getPasswordCredential() {
		Credential[] credentials = getCredentials();
		boolean emptyCredentials = credentials == null || credentials.length < 2;
		return emptyCredentials ? null : (PasswordCredential)credentials[1];
	}

	@Override
	protected boolean authenticate(Credential[] credentials) throws FailedLoginException {
		m_stateLog.entering(CLASS, "authenticate(Credential[] c)", getState());
		boolean retVal = false;

		// The subclass method declares only FailedLoginException, so any other exception reaching
		// the catch is unchecked. It is logged and then rethrown as a RuntimeException.
		try {
			retVal = authenticate((UsernameCredential)credentials[0], (PasswordCredential)credentials[1]);
		} catch (Exception e) {
			m_stateLog.exiting(CLASS, "authenticate(Credential[] c)", e, getState());
			if (e instanceof FailedLoginException) {
				throw (FailedLoginException)e;
			} else {
				throw (RuntimeException)e;
			}
		}

		m_stateLog.exiting(CLASS, "authenticate(Credential[] c)", retVal, getState());
		return retVal;
	}
	
	/**
	 * Do not override
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection getPublicCredentials() {
		// A new empty list is created on every call, so this module never supplies public
		// credentials itself.
		Collection publicCredentials = new ArrayList();
		return publicCredentials;
	}
	
	/**
	 * Do not override
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection getPrivateCredentials() {
		// Like the public list, this is a fresh empty list on each call, so no password is
		// supplied as a private credential.
		Collection privateCredentials = new ArrayList();
		return privateCredentials;
	}

	public abstract boolean authenticate(UsernameCredential uc, PasswordCredential pc) throws FailedLoginException;

	@Override
	@SuppressWarnings("unchecked")
	public abstract Collection getPrincipals();

	@Override
	public String getOption(String name) {
		return super.getOption(name);
	}
	
	@Override
	public String getOption(String name, String defaultValue) {
		return super.getOption(name, defaultValue);
	}
	
}
