package com.tortenex.server.jaas;

import java.util.Arrays;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * A destroyable <code>PasswordCredential</code>.
 */
public class DestroyablePasswordCredential implements PasswordCredential,
        Destroyable {
    private char[] m_password;
    private boolean m_destroyed;

    public DestroyablePasswordCredential(char[] password) {
        // The array is copied, so later changes to the caller's array don't reach this credential,
        // and destroy never wipes the caller's array.
        m_password = (password == null) ? null : (char[]) password.clone();
        m_destroyed = false;
    }

    public DestroyablePasswordCredential(String password) {
        // The source String stays in memory; only this char array can be wiped.
        m_password = (password != null) ? password.toCharArray() : null;
        m_destroyed = false;
    }

    /**
     * Get the password. Returns a copy of the password so that the original is
     * protected.
     * 
     * @return the password as a char[].
     * 
     * @throws IllegalStateException
     *             if the credential is destroyed.
     */
    @Override
    public char[] getPassword() {
        if (m_destroyed) {
            throw new IllegalStateException("Object is destroyed");
        }
        // A fresh copy on every call, so callers cannot alter or wipe the stored password.
        return (m_password == null) ? null : (char[]) m_password.clone();
    }

    /**
     * Get the password as a String (for comparision purnoses)
     */
    protected String getPasswordString() {
        if (m_destroyed) {
            throw new IllegalStateException("Object is destroyed");
        }
        return (m_password != null) ? new String(m_password) : null;
    }

    /**
     * Computes the hash code from <code> getPasswordString</code>.
     * 
     * @return the object's hash code.
     * 
     * @throws IllegalStateException
     *             if the credential is destroyed.
     */
    @Override
    public int hashCode() {
        if (m_destroyed) {
            throw new IllegalStateException("Object is destroyed");
        }

        // A credential built from a null password hashes to zero.
        String password = getPasswordString();
        return (password != null) ? password.hashCode() : 0;
    }

    /**
     * Returns true if two <code>DestroyablePasswordCredentials</code> are
     * equal. Two <code>DestroyablePasswordCredentials</code> are equal if they
     * have the same password, and have not been destroyed.
     * 
     * @param obj
     *            the object to compare.
     * @returns true if the objects are equal; otherwise false.
     * @throws IllegalStateException
     *             if the credential is destroyed.
     */
    @Override
    public boolean equals(Object obj) {
        if (m_destroyed) {
            throw new IllegalStateException("Object is destroyed");
        }

        if (this == obj) { // Same object
            return true;
        }

        if (!(obj instanceof DestroyablePasswordCredential)) { // different class
            return false;
        }

        // getPassword on the other object throws IllegalStateException if that one is destroyed.
        DestroyablePasswordCredential pc = (DestroyablePasswordCredential) obj;

        // All good if the passwords match
        return Arrays.equals(getPassword(), pc.getPassword());
    }

    /**
     * Zeroes the characters before dropping the reference, so the password does not linger in the
     * array. This never throws, and repeated calls are harmless.
     */
    @Override
    public void destroy() throws DestroyFailedException {
        // Clear the array
        if (m_password != null) {
            for (int i = 0; i < m_password.length; i++) {
                m_password[i] = 0;
            }
        }
        m_password = null;
        m_destroyed = true;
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

        // The password never appears in the text.
        return getClass().getName() + " [password={SECRET}]";
    }
}
