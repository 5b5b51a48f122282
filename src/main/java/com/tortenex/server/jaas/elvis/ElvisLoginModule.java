package com.tortenex.server.jaas.elvis;

import com.tortenex.server.jaas.NamePasswordLoginModule;
import com.tortenex.server.jaas.PasswordCredential;
import com.tortenex.server.jaas.UsernameCredential;
import com.tortenex.server.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;

import javax.security.auth.login.FailedLoginException;

/**
 * The "Elvis" login module: "any password works for me".
 * Refuses empty passwords and empty usernames.
 */
public class ElvisLoginModule extends NamePasswordLoginModule {
	/**
	 * Initialize the dummy login module.
	 */
	public void init() {
	}

	/**
	 * Authenticate, checking that neither the username nor the password is empty.
	 * 
	 * @param username the username
	 * @param password the password
	 * @return true if authentication succeeded.
	 * @throws javax.security.auth.login.FailedLoginException if authentication failed
	 */
	public boolean authenticate(UsernameCredential username, PasswordCredential password)
		throws FailedLoginException {

		if (StringUtil.isEmpty(username.getName()) || isEmpty(password.getPassword()))
			throw new FailedLoginException();

		return true;
	}

	/**
	 * Check if the contents of a character buffer are empty.
	 */
	protected boolean isEmpty(char[] ca) {
		return ca == null || ca.length == 0;
	}

	/**
	 * Get the principals that this login produced.
	 * @return a collection of ElvisUserPrincipal objects.
	 */
	public Collection getPrincipals() {
		ArrayList<ElvisUserPrincipal> list = new ArrayList<>();
		UsernameCredential uc = getUsernameCredential();
		if (uc != null)
			list.add(new ElvisUserPrincipal(uc.getName()));
		return list;
	}

	/**
	 * Get the private credentials that this login produced: the password.
	 * @return a collection containing a single PasswordCredential.
	 */
	public Collection getPrivateCredentials() {
		ArrayList<PasswordCredential> list = new ArrayList<>();
		PasswordCredential pc = getPasswordCredential();
		if (pc != null)
			list.add(pc);
		return list;
	}
}
