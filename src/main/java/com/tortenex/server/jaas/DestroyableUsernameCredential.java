package com.tortenex.server.jaas;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * A destroyable <code>UsernameCredential</code>.
 */

public class DestroyableUsernameCredential implements UsernameCredential, Destroyable {
	
	private String m_name;
	/**
	 * Once set to true, every getter, equals and hashCode throws IllegalStateException.
	 */
	private boolean m_destroyed = false;
	
	public DestroyableUsernameCredential(String name) {
		m_name = name;
	}
	
	/**
	 * Returns the username stored in this credential.
	 * @return the username.
	 * @throws IllegalStateException if the credential is destroyed.
	 */
	@Override
	public String getName() {
		if (m_destroyed) {
			throw new IllegalStateException("Object is destroyed");
		}
		return m_name;
	}
	
	/**
	 * Computes the hash code from the username (from {@code getName}).
	 * @return the object's hash code.
	 * @throws IllegalStateException if the credential is destroyed.
	 */
	@Override
	public int hashCode() {
		if (m_destroyed) {
			throw new IllegalStateException("Object is destroyed");
		}
		
		// Needs a non-null name; one built from null throws NullPointerException here.
		return getName().hashCode();
	}
	
	/**
	 * Returns true if two <code>DestroyableUsernameCredential</code> are equal. Two 
	 * <code>DestroyableUsernameCredential</code> are equal if they have the same name, 
	 * and have not been destroyed.
	 * @param obj the object to compare.
	 * @returns true if the objects are equal; otherwise false.
	 * @throws IllegalStateException if the credential is destroyed.
	 */
	@Override
	public boolean equals(Object obj) {
		if (m_destroyed) {
			throw new IllegalStateException("Object is destroyed");
		}
		
		if (this == obj) { // Same object
			return true;
		}
		
		if (!(obj instanceof DestroyableUsernameCredential)) { // different class
			return false;
		}
		
		// getName on the other object throws IllegalStateException if that one is destroyed.
		DestroyableUsernameCredential uc = (DestroyableUsernameCredential) obj;
		
		// All good if the username match
		return (getName().equals(uc.getName()));
	}

	@Override
	public void destroy() throws DestroyFailedException {
		// Only drops the reference; a String cannot be wiped. This never throws.
		m_destroyed = true;
		m_name = null;
	}

	@Override
	public boolean isDestroyed() {
		return m_destroyed;
	}

	@Override
	public String toString() {
		if (isDestroyed()) {
			return getClass().getName() + " [DESTROYED]";
		}
		
		// Unlike the password credential, the name is shown in the text.
		return getClass().getName() + " [name=" + getName() + "]";
	}
}
