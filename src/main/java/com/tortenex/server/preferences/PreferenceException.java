package com.tortenex.server.preferences;

import com.tortenex.server.userdir.TortenexPrincipal;

/**
 * Exception class for specifying errors in the server side preference framework.
 * 
 */
public class PreferenceException extends Exception {

    /**
     * Error in the preference storage.
     */
    public static final int PREFERENCE_STORAGE_ERROR = 0;

    /**
     * The principal (user) attempted to access a Preference object for which it does not have access.
     */
    public static final int PREFERENCE_OBJECT_ILLEGAL_ACCESS = 1;

    /**
     * Defaults to PREFERENCE_STORAGE_ERROR (0), so an exception never given another code reports a
     * storage error.
     */
    private int m_errorCode = PREFERENCE_STORAGE_ERROR;
    /**
     * Key and principal stay null unless set. PreferenceManager sets both, together with
     * PREFERENCE_OBJECT_ILLEGAL_ACCESS, when an ownership check fails.
     */
    private PreferenceObjectKey m_preferenceObjectKey;
    private TortenexPrincipal m_principal;

    /**
     * Constructor.
     */
    public PreferenceException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message String describing the exception
     */
    public PreferenceException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param message String describing the exception
     * @param cause The inner cause of the exception, e.g. SQLException
     */
    public PreferenceException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructor.
     *
     * @param cause The inner cause of the exception, e.g. SQLException
     */
    public PreferenceException(Throwable cause) {
        super(cause);
    }

    /**
     * Gets the error code for this exception.
     * @return Possible values are PREFERENCE_STORAGE_ERROR and PREFERENCE_OBJECT_ILLEGAL_ACCESS
     */
    public int getErrorCode() {
        return m_errorCode;
    }

    /**
     * Sets the error code for this exception.
     * @param errorCode Possible values are PREFERENCE_STORAGE_ERROR and PREFERENCE_OBJECT_ILLEGAL_ACCESS
     */
    public void setErrorCode(int errorCode) {
        // Any int is accepted; only the two constants above have a defined meaning.
        m_errorCode = errorCode;
    }

    /**
     * Gets the preference object key for which this exception was generated.
     *
     * @return Preference object key
     */
    public PreferenceObjectKey getPreferenceObjectKey() {
        return m_preferenceObjectKey;
    }

    /**
     * Sets the preference object key for which this exception was generated.
     * @param key Preference object key
     */
    public void setPreferenceObjectKey(PreferenceObjectKey key) {
        m_preferenceObjectKey = key;
    }

    /**
     * Gets the principal to which this exception relates (example, if illegal access is attempted to a preference object, this method returns the principal which attempted the illegal access).
     *
     * @return Principal to which this exception relates
     */
    public TortenexPrincipal getPrincipal() {
        return m_principal;
    }

    /**
     * Sets the principal to which this exception relates (example, if illegal access is attempted to a preference object, this is the principal which attempted the illegal access).
     * @param principal Principal to which this exception relates
     */
    public void setPrincipal(TortenexPrincipal principal) {
        m_principal = principal;
    }
}
