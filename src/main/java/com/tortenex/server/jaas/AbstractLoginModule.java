package com.tortenex.server.jaas;

import com.tortenex.logging.LogManager;

import java.io.IOException;
import java.io.Serializable;
import java.security.Principal;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.logging.log4j.Logger;

/**
 * A base class to help build {@link LoginModule} (LM) implementations. All LMs share a common behavior for things like
 * initialization, logging out, and aborting. By subclassing this class, an implementation will automatically extend
 * this behavior saving the implementation from writing a lot of boilerplate code. In order to facilitate reuse, the
 * methods are also not final allowing subclasses to customize the behavior when needed.
 */
public abstract class AbstractLoginModule implements LoginModule {

	private static final String CLASS = AbstractLoginModule.class.getName();
	private static Logger s_log = LogManager.getLogger(CLASS);
	
	/** Assert that all principals and credentials added to the <code>Subject</code> are serializable:
	 *  <code>assertSerializablePrincipals</code>
	 */
	public static final String ASSERT_OPTION = "assertSerializablePrincipals";

	/** Enable state logging: <code>stateLog</code> */
	public static final String STATE_LOG_OPTION = "stateLog";
	
	/** Utility class used to log state logger output. */
	private final StateLogger m_stateLog = new StateLogger(s_log);

	/** The {@link Subject} the <code>LoginModule</code> updates. */
	private Subject m_subject;

	/** The {@link CallbackHandler} used to interact with the user. */
	private CallbackHandler m_callbackHandler;

	/** The map shared between <code>LoginModules</code>. */
	private Map m_sharedState;

	/** Options specified in the JAAS configuration for the <code>LoginModule</code>. */
	private Map m_options;

	/**
	 * The credentials (evidence) used by the <code>LoginModule</code> to authenticate a user. The credentials are
	 * cached so that they can be added to the <code>Subject</code> if the user is authenticated during commit.
	 */
	private Credential[] m_credentials;

	/** Set to <code>true</code> if the user was successfully authenticated; otherwise <code>false</code>. */
	private boolean m_authenticated;

	/** Set to <code>true</code> if commit completed successfully. */
	private boolean m_committed;
	
	/** The map containing the state of this <code>LoginModule</code> */
	private HashMap m_stateMap;
	
	/** Assert that all principals and credentials added to the <code>Subject</code> are serializable. */
	private boolean m_assert;
	
	/**
	 * Initialize the <code>LoginModule</code>.
	 * <p><i>Subclasses should not override this method. Instead they should override
	 * the {@link #init init} method to handle any specialized initialization.</i>
	 * 
	 * @param subject the <code>Subject</code> to be updated.
	 * @param callbackHandler the <code>CallbackHandler</code> used to interact with the user.
	 * @param sharedState the map shared between <code>LoginModules</code>
	 * @param options the options specified in the JAAS configuration for the <code>LoginModule</code>.
	 */
	@Override
	public void initialize(Subject subject, CallbackHandler callbackHandler, Map sharedState, Map options) {
		m_subject = subject;
		m_callbackHandler = callbackHandler;
		m_sharedState = sharedState;
		m_options = options;
		// Defaults to on, so every principal must be Serializable unless the option is set to
		// something other than true, on or yes.
		m_assert = getOption(AbstractLoginModule.ASSERT_OPTION, true);

		// State logging is off unless the option is given.
		boolean debug = getOption(AbstractLoginModule.STATE_LOG_OPTION, false);
		configureStateLogger(debug);
		
		// Clears any state from an earlier use, so a re-initialized module starts unauthenticated
		// and uncommitted.
		m_credentials = null;
		m_authenticated = false;
		m_committed = false;
		
		m_stateLog.entering(CLASS, "initialize", getState());
		// Runs after the subject, handler, options and flags are set, so a subclass's init can
		// read them through the getters.
		init();
		m_stateLog.exiting(CLASS, "initialize", getState());
	}
	
	/** 
	 * Configure the state logger. Enable/Disable state logging.
	 * @param enabled if <code>true</code> state logging is enabled for this login module.
	 */
	protected void configureStateLogger(boolean enabled) {
		m_stateLog.setEnabled(enabled);
		configureSubClassStateLogger(enabled);
	}
	
	/** 
	 * Configure the state logger. Let the subclasses configure their state loggers.
	 * @param enabled if <code>true</code> state loggin is enabled for the subclass.
	 */
	protected abstract void configureSubClassStateLogger(boolean enabled);
	
	/**
	 * Authenticates the user by prompting the {@link CallbackHandler} for evidence, subsequently calling
	 * {@link #authenticate authenticate}. 
	 * <p><i>Subclasses should not override this method. Instead they should override
	 * the {@link #authenticate} method to perform authentication.</i>
	 * 
	 * @return true if the authentication succeeded, or false if the authentication failed.
	 * @throws LoginException if the authentication fails.
	 */
	@Override
	public boolean login() throws LoginException {
		m_stateLog.entering(CLASS, "login", getState());

		// A missing handler fails login with an exception rather than a false return.
		if (m_callbackHandler == null) {
			LoginException le = new LoginException("CallbackHandler is null");
			m_stateLog.exiting(CLASS, "login", le, getState());
			throw le;
		}

		// Create the callbacks needed to extact credentials
		Callback[] callbacks = createCallbacks();

		// Every handler failure, including runtime exceptions, reaches the caller as a
		// LoginException carrying the original cause.
		try {
			// Prompt the user to enter the necessary information and put it into callbacks
			m_callbackHandler.handle(callbacks);
		} catch (IOException ioe) {
			m_stateLog.exiting(CLASS, "login", ioe, getState());
			throw (LoginException) new LoginException(ioe.getMessage()).initCause(ioe);
		} catch (UnsupportedCallbackException uce) {
			m_stateLog.exiting(CLASS, "login", uce, getState());
			throw (LoginException) new LoginException("Unsupported callback").initCause(uce);
		} catch (RuntimeException re) {
			m_stateLog.exiting(CLASS, "login", re, getState());
			throw (LoginException) new LoginException(re.getMessage()).initCause(re);
		}

		// Only runtime exceptions are wrapped here. A FailedLoginException from authenticate
		// propagates unchanged.
		try {
			// Extract the data from the callbacks (need to cast to appropriate type)
			Credential[] credentials = extractCredentials(callbacks);
	
			// Attempt to authenticate the user
			m_authenticated = authenticate(credentials);

			// Cache the credentials used in case the user is later committed
			if (m_authenticated) {
				// Credentials are cached only on success, for commit and getCredentials to use.
				m_credentials = credentials;
			}
		} catch (RuntimeException re) {
			m_stateLog.exiting(CLASS, "login", re, getState());
			throw (LoginException) new LoginException(re.getMessage()).initCause(re);
		}
		m_stateLog.exiting(CLASS, "login", m_authenticated, getState());
		return m_authenticated;
	}

	/**
	 * Removes the authenticated user (specified by a set of <code>Privcipals</code>,
	 * a set of public credentials, and a set of private credentials) from the <code>Subjct</code>.
	 * <p><i>Subclasses should not override this method. Instead they should override
	 * the {@link #getPrincipals getPrincipals}, {@link #getPublicCredentials getPublicCredentials}, and
	 * {@link #getPrivateCredentials getPrivateCredentials} methods to obtain the correct collections.</i>
	 * 
	 * @return true if the user is successfully logged out, or false if it fails.
	 * @throws LoginException if the logout fails and the appropriate exception cannot be instantiated.
	 */
	@Override
	public boolean logout() throws LoginException {
		m_stateLog.entering(CLASS, "logout", getState());

		try {
			// A read-only subject rejects removal, so its credentials can only be destroyed.
			// Principals are left in place. Any credential that is not Destroyable fails the
			// logout.
			if (m_subject.isReadOnly()) {
				// Remove all public and private credentials (there is no way to remove individual credentials from a
				// read-only subject)
				destroyObjects(getPublicCredentials(), true);
				destroyObjects(getPrivateCredentials(), true);
			} else {
				// Remove assigned public principals
				m_subject.getPrincipals().removeAll(getPrincipals());
				
				// Remove assigned public credentials
				m_subject.getPublicCredentials().removeAll(getPublicCredentials());
				// The getter is called twice. The subclass must return the same objects each time,
				// or the destroyed set differs from the removed set.
				destroyObjects(getPublicCredentials(), false);
				
				// remove assigned private credentials
				m_subject.getPrivateCredentials().removeAll(getPrivateCredentials());
				destroyObjects(getPrivateCredentials(), false);
			}
		} catch (Exception e) {
			m_stateLog.exiting(CLASS, "logout", e, getState());
			// LoginExceptions from destroyObjects are rethrown as-is. Anything else is wrapped.
			if (e instanceof LoginException) {
				throw (LoginException) e;
			}
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		}

		// Clear any existing state
		m_credentials = null;
		// Reached only when logout succeeds. A failed logout keeps the authenticated and committed
		// flags.
		m_authenticated = false;
		m_committed = false;

		m_stateLog.exiting(CLASS, "logout", true, getState());
		return true;
	}

	/**
	 * Commits the <code>LoginModule</code>'s authentication attempt. After successful authentication the authenticated
	 * user (specified by a set of <code>Privcipals</code>, a set of public credentials, and a set of private
	 * credentials) are added to the <code>Subject</code>.
	 * <p><i>Subclasses should not override this method. Instead they should override
	 * the {@link #getPrincipals getPrincipals}, {@link #getPublicCredentials getPublicCredentials}, and
	 * {@link #getPrivateCredentials getPrivateCredentials} methods to obtain the correct collections.</i>
	 * 
	 * @return true if the authentication attempt is successfully committed, or false if the user is not authenticated.
	 * @throws LoginException if the commit fails.
	 */
	@Override
	public boolean commit() throws LoginException {
		m_stateLog.entering(CLASS, "commit", getState());

		// If the user is not authenticated commit failes and we have nothing else to do
		if (!m_authenticated) {
			m_stateLog.exiting(CLASS, "commit", false, getState());
			return false;
		}
		
		// Add the necessary principals and credentials to the Subject
		Exception cause = null;
		try {
			// The Serializable check runs before anything is added, so a rejected principal leaves
			// the subject unchanged.
			Collection<? extends Principal> principals = assertImplementsSerializable(getPrincipals());
			Collection<?> publicCredentials = getPublicCredentials();
			Collection<?> privateCredentials = getPrivateCredentials();
			
			// The three sets are updated in order. If a later addAll fails, the principals or
			// public credentials already added stay in the subject.
			m_subject.getPrincipals().addAll(principals);
			m_subject.getPublicCredentials().addAll(publicCredentials);
			m_subject.getPrivateCredentials().addAll(privateCredentials);
		} catch (IllegalStateException e) {
			// The subject is read-only
			s_log.debug("Cannot add principals or credentials to read-only Subject", e);
			// Setting cause before throwing makes the finally block clear the cached credentials
			// only when commit fails.
			cause = e;
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		} catch (RuntimeException e) {
			// Unknown error.
			cause = e;
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		} finally {
			// Clear the cached credentials to reduce the chance of credential
			// exposure outside of the securiyt context
			if (cause != null) {
				s_log.debug("Removing credentials from state information");
				m_credentials = null;
				m_stateLog.exiting(CLASS, "commit", cause, getState());
			}
		}

		// After a successful commit, the cached credentials stay available through getCredentials
		// until logout or abort.
		m_committed = true;
		m_stateLog.dumpSubject(m_subject);
		m_stateLog.exiting(CLASS, "commit", m_committed, getState());
		return m_committed;
	}

	/**
	 * Aborts the <code>LoginModule</code>'s authentication attempt. The user is logged out and the user
	 * (specified by a set of <code>Privcipals</code>, a set of public credentials, and a set of private credentials)
	 * is removed from the <code>Subject</code>.
	 * <p><i>Subclasses should not override this method. Instead they should override
	 * the {@link #getPrincipals getPrincipals}, {@link #getPublicCredentials getPublicCredentials}, and
	 * {@link #getPrivateCredentials getPrivateCredentials} methods to obtain the correct collections.</i>
	 * 
	 * @return true if the authentication attempt is aborted, or false if the user was not authenticated.
	 * @throws LoginException if the abort fails.
	 */
	@Override
	public boolean abort() throws LoginException {
		m_stateLog.entering(CLASS, "abort", getState());

		// If the user was not authenticated nothing needs to be aborted
		if (!m_authenticated) {
			m_stateLog.exiting(CLASS, "abort", false, getState());
			return false;
		}

		// Abort removes but never destroys. The state is cleared in the finally block even if
		// removal throws, for example on a read-only subject.
		try {
			// Remove assigned public principals
			m_subject.getPrincipals().removeAll(getPrincipals());
			// Remove assigned public credentials
			m_subject.getPublicCredentials().removeAll(getPublicCredentials());
			// remove assigned private credentials
			m_subject.getPrivateCredentials().removeAll(getPrivateCredentials());
		} catch (Exception e) {
			m_stateLog.exiting(CLASS, "abort", e, getState());
			throw (LoginException) new LoginException(e.getMessage()).initCause(e);
		} finally {
			// Regardless of an exception, clear any existing state
			m_credentials = null;
			m_authenticated = false;
			m_committed = false;
		}

		m_stateLog.exiting(CLASS, "abort", true, getState());
		return true;
	}

	/**
	 * Only principals are checked, and only when the assert option is on. Credentials are not
	 * checked.
	 */
	private Collection<? extends Principal> assertImplementsSerializable(Collection<? extends Principal> principals) throws LoginException {
		if (m_assert) {
			for (Object o: principals) {
				if (!(o instanceof Serializable)) {
					throw new LoginException(o.getClass().getName() + " does not implement java.io.Serializable");
				}
			}
		}
		
		return principals;
	}
	
	/**
	 * Destoyes objects that implement {@link Destroyable}.
	 * 
	 * @param objects the objects to destroy.
	 * @param readOnlySubject if true the <code>Subject</code> being logged out is read-only; otherwise false.
	 * 
	 * @throws LoginException if encountering an object that is not destroyable or if it fails to destroy an object.
	 */
	private void destroyObjects(Collection objects, boolean readOnlySubject) throws LoginException {
		// On a read-only subject, logout stops at the first object that cannot be destroyed.
		// Objects earlier in the collection are already destroyed by then. Anything that is not a
		// Credential is labelled "Principal" in the message.
		for (Iterator iterator = objects.iterator(); iterator.hasNext();) {
			Object o = iterator.next();
			
			if (readOnlySubject) {
				if (o instanceof Destroyable) {
					try {
						((Destroyable)o).destroy();
					} catch (DestroyFailedException e) {
						String type = (o instanceof Credential) ? "Credential" : "Principal";
						String msg = new StringBuilder()
							.append("Failed to destroy ").append(type).append(" ").append(o)
							.append(" in read-only").append(" Subject")
							.toString();
						LoginException le = (LoginException) new LoginException(msg).initCause(e);
						m_stateLog.exiting(CLASS, "logout", le, getState());
						throw le;
					}
				} else {
					String type = (o instanceof Credential) ? "Credential" : "Principal";
					String msg = new StringBuilder()
						.append(type).append(" ").append(o).append(" in ")
						.append(" Subject is not destroyable").toString();
					LoginException le = new LoginException(msg);
					m_stateLog.exiting(CLASS, "logout", le, getState());
					throw le;
				}
			} else {
				// A writable subject has already had these removed, so failing or non-destroyable
				// objects are ignored.
				if (o instanceof Destroyable) {
					try {
						((Destroyable)o).destroy();
					} catch (DestroyFailedException e) {
						// Non-read only subjects allow removal of objects, non destroyable objects are ok too
					}
				}
			}
		}
	}
	
	/**
	 * Returns the <code>Subject</code> being updated by the <code>LoginModule</code>.
	 * 
	 * @return the <code>Subject</code> being updated by the <code>LoginModule</code>.
	 */
	protected Subject getSubject() {
		return m_subject;
	}
	
	/**
	 * Set the <code>Subject</code> for this <code>LoginModule</code>.
	 * Note: Not all login modules support having the subject change they will throw an exception
	 * if the incoming subject is different than the subject that was used to initialize the login module.
	 * @param subject the <code>Subject</code> to set.
	 */
	protected void setSubject(Subject subject) {
		m_subject = subject;
	}
	
	/**
	 * Returns everything shared between the <code>LoginModule</code>s.
	 * 
	 * @return a map that contains everything shared between the <code>LoginModule</code>s.
	 */
	protected Map getSharedState() {
		return m_sharedState;
	}
	
	/**
	 * Returns all of the option configured for this <code>LoginModule</code>.
	 * 
	 * @return a map that contains all of the options configured for this <code>LoginModule</code>.
	 */
	protected Map getOptions() {
		return m_options;
	}
	
	/**
	 * Returns an flag indicating if the user has been authenticated. This flag is reset in {@link #logout} and
	 * {@link #abort}.
	 * 
	 * @return true if the user has been authenticated; otherwise false.
	 */
	protected  boolean isAuthenticated() {
		return m_authenticated;
	}

	/**
	 * Returns an flag indicating if the user has been committed. This flag is reset in {@link #logout} and
	 * {@link #abort}.
	 * 
	 * @return true if the user has been committed; otherwise false.
	 */
	protected boolean isCommitted() {
		return m_committed;
	}

	/** 
	 * Returns the credentials used by the <code>LoginModule</code> to authenticate a user.
	 */
	protected Credential[] getCredentials() {
		return m_credentials;
	}
	
	/**
	 * Initializes the <code>LoginModule</code>. Subclasses should override this method to perform any required
	 * initialization.
	 */
	protected abstract void init();
	
	/** 
	 * Creates the {@link Callback} instances needed to interact with the user to collect information
	 * to authenticate them. If the <code>LoginModule</code> needs to supply some state information to
	 * the callback then the <code>login</code> method may need to be overriden, and this method invoked
	 * with the appropriate state information.
	 * 
	 * @return a <code>Callback</code> array containing any classes need to authenticate the user.
	 */
	protected abstract Callback[] createCallbacks();
	
	/**
	 * Authenticates the user from the provided evidence. If more state information is needed, the
	 * the <code>login</code> method may need to be overriden, and this method invoked 
	 * with the appropriate state information.
	 * 
	 * @param credentials an array of credentials that can be used to determine if the user should be allowed to log in.
	 * @return true if the authentication succeeded, or false if the authentication failed.
	 * @throws FailedLoginException if the authentication fails.
	 */
	protected abstract boolean authenticate(Credential[] credentials) throws FailedLoginException;

	/**
	 * Extracts evidence from the callbacks to use for authentication.
	 * 
	 * @param callbacks an array of callbacks to extract data from.
	 * 
	 * @return an array of credentials extracted from the callbacks.
	 */
	protected abstract Credential[] extractCredentials(Callback[] callbacks);

	/** Returns the principals associated with the current user. */
	protected abstract java.util.Collection getPrincipals();
	
	/** Returns the public credentails associated with the current user. */
	protected abstract java.util.Collection getPublicCredentials();

	/** Returns the private credentails associated with the current user. */
	protected abstract java.util.Collection getPrivateCredentials();
	
	/**
	 * Gets an option from the properties.
	 * 
	 * @param name the name of the option. 
	 * @return a String containing the value associated with the option, or null if it is not configured.
	 */
	protected  String getOption(String name) {
	    // Option values must be Strings; any other type throws ClassCastException. The value is
	    // trimmed, so " x " reads as "x".
	    String value = (String) m_options.get(name);
	    return value != null ? value.trim(): null;
	}
	
	/**
	 * Gets an option from the properties.
	 * 
	 * @param name the name of the option
	 * @param defaultValue the default value to use if the option is not configured.
	 * @return the value configured for the option, or the default value if the option is not configured.
	 */
	protected String getOption(String name, String defaultValue) {
		String value = getOption(name);
	    return (value != null ? value : defaultValue);
	}

	/**
	 * Gets an option from the properties as a boolean value.
	 * 
	 * @param name the name of the option 
	 * @param defaultValue the default value to use if the option is not configured.
	 * @return the boolean value configured for the option, or the default value if the option is not configured.
	 */
	protected boolean getOption(String name, boolean defaultValue) {
		String value = getOption(name);
		
		if (value == null) {
			return defaultValue;
		}
		
		// Any configured value other than true, on or yes (in any case) gives false, not the
		// default. For example, " Yes " gives true, while "1" or an empty value gives false.
		value = value.toLowerCase();
		
		return ("true".equals(value) || "on".equals(value) || "yes".equals(value));
	}
	
	/**
	 * Returns the state of the <code>LoginModule</code>
	 * @return a map with state information.
	 */
	protected Map getState() {
		// One map is reused and cleared on every call, so a map returned earlier changes on the
		// next call. Callers must not keep it.
		if (m_stateMap == null) {
			m_stateMap = new HashMap();
		}
		
		m_stateMap.clear();
		// Holds the credentials array itself, not a copy.
		m_stateMap.put("credentials", m_credentials);
		m_stateMap.put("authenticated", m_authenticated);
		m_stateMap.put("committed", m_committed);
		
		return m_stateMap;
	}
}
