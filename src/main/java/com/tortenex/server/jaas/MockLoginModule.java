/*
 * Stands in for a real login module in tests. It is built directly with callbacks, a
 * MockCallbackHandler, options and shared state, and mockInitialize hands those to initialize with
 * a fresh Subject. Setters switch on scripted outcomes: a FailedLoginException or RuntimeException
 * from authenticate, failures when principals or credentials are collected, an extra
 * non-serializable principal, or destroyable credential types. The username and password come from
 * the handler. Credentials and principals are created lazily once and then reused, so the flags
 * that choose their types must be set before the first such call.
 */
package com.tortenex.server.jaas;

import com.tortenex.server.util.StringUtil;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.FailedLoginException;

class MockLoginModule extends AbstractLoginModule {

	/**
	 * These are kept from the constructor until mockInitialize passes them on, and createCallbacks
	 * returns m_mockCallbacks as it is.
	 */
	private MockCallbackHandler m_mockHandler;
	private Map m_mockOptions;
	private Map m_sharedState;
	private Callback[] m_mockCallbacks;

	/**
	 * This is what authenticate returns once every failure check has passed; it is true by
	 * default, so a plain instance succeeds.
	 */
	private boolean	m_authenticateResult = true;
	private boolean m_failAuthentication = false;
	private boolean m_failAuthenticationRuntime = false;
	private boolean m_failSubjectCleaning = false;
	private boolean m_failGetPrincipals = false;
	private boolean m_nonSerializablePrincipals = false;
	private boolean m_destroyableCredentials = false;

	/**
	 * These are created on first use and then shared, so the credentials given to authenticate are
	 * the same objects later put into the public and private credential lists.
	 */
	private UsernameCredential m_usernameCredential;
	private PasswordCredential m_passwordCredential;

	private ArrayList<Principal> m_principals;
	private ArrayList<Credential> m_publicCredentials;
	private ArrayList<Credential> m_privateCredentials;

	/**
	 * This constructor leaves the handler null, so anything that reads the username or password
	 * needs one of the constructors that takes a handler.
	 */
	public MockLoginModule() {
		this(null, null, new HashMap(), new HashMap());
	}

	MockLoginModule(Map options) {
		this(null, null, options, new HashMap());
	}

	MockLoginModule(Callback[] callbacks, MockCallbackHandler handler) {
		this(callbacks, handler, new HashMap(), new HashMap());
	}

	MockLoginModule(Callback[] callbacks, MockCallbackHandler handler, Map options) {
		this(callbacks, handler, options, new HashMap());
	}

	MockLoginModule(Callback[] callbacks, MockCallbackHandler handler, Map options, Map sharedState) {
		m_mockHandler = handler;
		m_mockOptions = options;
		m_mockCallbacks = callbacks;
		m_sharedState = sharedState;
	}
	
	@Override
	protected void configureSubClassStateLogger(boolean enabled) {
		//Nothing to do//
	}

	protected void mockInitialize() {
		// Each call builds a new empty Subject rather than reusing an earlier one.
		initialize(new Subject(), m_mockHandler, m_sharedState, m_mockOptions);
	}

	public void setAuthenticateResult(boolean result) {
		m_authenticateResult = result;
	}

	public void setFailAuthentication(boolean fail) {
		m_failAuthentication = fail;
	}

	public void setFailAuthenticationRuntime(boolean fail) {
		m_failAuthenticationRuntime = fail;
	}

	public void setFailSubjectCleaning(boolean fail) {
		m_failSubjectCleaning = fail;
	}

	public void setFailGetPrincipals(boolean fail) {
		m_failGetPrincipals = fail;
	}

	public void setNonSerializablePrincipals(boolean nonSerializablePrincipals) {
		m_nonSerializablePrincipals = nonSerializablePrincipals;
	}

	public void setDestroyableCredentials(boolean destroyableCredentials) {
		m_destroyableCredentials = destroyableCredentials;
	}
	
	private String getUsername() {
		return m_mockHandler.getUsername();
	}

	private String getPassword() {
		return m_mockHandler.getPassword();
	}

	@Override
	protected void init() {
		//Nothing to do//
	}

	@Override
	protected Callback[] createCallbacks() {
		return m_mockCallbacks;
	}

	@Override
	protected boolean authenticate(Credential[] credentials) throws FailedLoginException {
		// The checks run in a fixed order: the checked failure wins over the runtime one, and both
		// fire before the credentials are inspected at all.
		if (m_failAuthentication) {
			throw new FailedLoginException("Invalid credentials");
		}
		if (m_failAuthenticationRuntime) {
			throw new RuntimeException("Faked RuntimeException");
		}
		// This relies on the order from extractCredentials, with index 0 the username and index 1
		// the password. A null or empty value of either fails, for example a password array of
		// length 0.
		if (StringUtil.isEmpty(((UsernameCredential)credentials[0]).getName()) || isEmpty(((PasswordCredential)credentials[1]).getPassword())) {
			throw new FailedLoginException("Empty credentials");
		}
		return m_authenticateResult;
	}

	private boolean isEmpty(char[] ca) {
		return ca == null || ca.length == 0;
	}

	@Override
	protected Credential[] extractCredentials(Callback[] callbacks) {
		return new Credential[] { getUsernameCredential(), getPasswordCredential() };
	}

	private UsernameCredential getUsernameCredential() {
		if (m_usernameCredential == null) {
			// The type is fixed at first creation, so changing the destroyable flag afterwards
			// does not affect this instance.
			if (m_destroyableCredentials) {
				m_usernameCredential = new DestroyableUsernameCredential(getUsername());
			} else {
				m_usernameCredential = new MockUsernameCredential(getUsername());
			}
		}
		return m_usernameCredential;
	}

	private PasswordCredential getPasswordCredential() {
		if (m_passwordCredential == null) {
			if (m_destroyableCredentials) {
				m_passwordCredential = new DestroyablePasswordCredential(getPassword());
			} else {
				m_passwordCredential = new MockPasswordCredential(getPassword());
			}
		}
		return m_passwordCredential;
	}

	@Override
	protected Collection getPrincipals() {
		if (m_failGetPrincipals) {
			throw new RuntimeException("Faked failure in getPrincipals()");
		}
		// The subject cleaning failure is simulated here as well as in both credential getters. It
		// reuses the same message as the principals failure.
		if (m_failSubjectCleaning) {
			throw new RuntimeException("Faked failure in getPrincipals()");
		}
		// The list is built only once. The non-serializable principal is added only if its flag
		// was already set, giving two or three entries.
		if (m_principals == null) {
			m_principals = new ArrayList<>();
			m_principals.add(new JAASUserPrincipal(getUsername()));
			m_principals.add(new JAASGroupPrincipal(getUsername()));
			if (m_nonSerializablePrincipals) {
				m_principals.add(new NonSerializablePrincipal(getUsername()));
			}
		}
		return m_principals;
	}

	@Override
	protected Collection getPublicCredentials() {
		if (m_failSubjectCleaning) {
			throw new RuntimeException("Faked failure in getPublicCredentials()");
		}
		if (m_publicCredentials == null) {
			m_publicCredentials = new ArrayList<>();
			m_publicCredentials.add(getUsernameCredential());
		}
		return m_publicCredentials;
	}

	@Override
	protected Collection getPrivateCredentials() {
		if (m_failSubjectCleaning) {
			throw new RuntimeException("Faked failure in getPrivateCredentials()");
		}
		if (m_privateCredentials == null) {
			m_privateCredentials = new ArrayList<>();
			PasswordCredential pc = getPasswordCredential();
			m_privateCredentials.add(pc);
		}
		return m_privateCredentials;
	}

	/**
	 * This implements Principal without Serializable. Its hashCode throws if the name is null.
	 */
	private static class NonSerializablePrincipal implements Principal {

		private final String m_name;

		private NonSerializablePrincipal(String name) {
			m_name = name;
		}

		@Override
		public String getName() {
			return m_name;
		}

		@Override
		public int hashCode() {
			return m_name.hashCode();
		}

	}

}
