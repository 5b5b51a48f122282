/*
 * Exposes preference and preference-object operations as a SOAP web service. Each web method
 * checks its arguments, works out which principal is affected, checks the caller's rights where
 * needed, and then hands the work to the PreferenceManager. Operations without a principal
 * argument act on the principal authenticated for the current request, read from RequestContext.
 * Operations that take a principal reference resolve it through PrincipalHelper and require the
 * caller to be that principal or an administrator. Every method catches PreferenceException,
 * InterruptedException, RuntimeException and, where a principal is looked up,
 * UserDirectoryWebServiceException. Each one is logged here and rethrown as a
 * PreferenceWebServiceException with a fault key, so clients never see the underlying exception
 * types.
 */
package com.tortenex.ws.preferences;

import com.tortenex.logging.LogManager;
import com.tortenex.server.preferences.Preference;
import com.tortenex.server.preferences.PreferenceDiff;
import com.tortenex.server.preferences.PreferenceException;
import com.tortenex.server.preferences.PreferenceKey;
import com.tortenex.server.preferences.PreferenceManager;
import com.tortenex.server.preferences.PreferenceObjectDiff;
import com.tortenex.server.preferences.PreferenceObjectEntry;
import com.tortenex.server.preferences.PreferenceObjectKey;
import com.tortenex.server.security.RequestContext;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.TortenexPrincipalImpl;
import com.tortenex.server.userdir.UserDirectoryImpl;
import com.tortenex.server.userdir.UserPrincipalImpl;
import com.tortenex.ws.userdir.PrincipalHelper;
import com.tortenex.ws.userdir.TortenexPrincipalRef;
import com.tortenex.ws.userdir.UserDirectoryWebServiceException;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import org.apache.logging.log4j.Logger;

/**
 * The implementation of the preferences web service. This class merely serves
 * as a set of wrappers around the logic of the PreferenceManager.
 * 
 */

@WebService(targetNamespace = "http://tortenex.tibco.com/ws/2008/10/preferences.xsd") 

@SOAPBinding(style=SOAPBinding.Style.DOCUMENT,
             use=SOAPBinding.Use.LITERAL,
             parameterStyle=SOAPBinding.ParameterStyle.WRAPPED) 
public class PreferenceService
{

    /**
     * The class name, used for logging.
     */
    private static final String CLASS = PreferenceService.class.getName();

    /**
     * The service facility logger.
     */
    private static Logger s_log = LogManager.getLogger(CLASS);

    /**
     * The preference manager.
     */
    private final PreferenceManager m_manager;

    /**
     * The role manager.
     */
    private final RoleManager       m_roleManager;

    /**
     * The principal helper object.
     */
    private final PrincipalHelper   m_principalHelper;


    /**
     * Creates a new instance of this class.
     * 
     * @param preferenceManager
     *            the preference manager.
     */
    public PreferenceService(PreferenceManager preferenceManager, RoleManager roleManager, UserDirectoryImpl userDirectory)
    {
        super();
        m_manager = preferenceManager;
        m_roleManager = roleManager;
        // The helper is built here from the directory rather than passed in, so each service
        // instance creates its own PrincipalHelper, while the preference and role managers are
        // shared with whoever constructed the service.
        m_principalHelper = new PrincipalHelper(userDirectory);
    }

    /**
     * Synchronizes the caller's own preferences by passing the whole diff to the manager and
     * returning its reply unchanged. The argument checks run before the principal is read, so a
     * null request yields NULL_ARGUMENT_ERROR even when no one is authenticated.
     */
    @WebMethod
    public PreferenceDiff synchronizePreferences(@WebParam(name="request") PreferenceDiff request)
    throws PreferenceWebServiceException
    {
        try
        {
            // Null checks.
            if (request == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request");
            // Checks run in a fixed order and stop at the first failure; for example, a request
            // with both userPreferences and timestamp null reports only "request.userPreferences".
            if (request.getUserPreferences() == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request.userPreferences");
            if (request.getTimestamp() == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request.timestamp");

            // Set up a context and perform the synchronization.
            UserPrincipalImpl principal = getAuthenticatedPrincipal();
            return m_manager.synchronizePreferences(principal, request);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method synchronizePreferences", e);
            // The PreferenceException is only logged; the fault carries no cause or arguments, so
            // the client sees just the storage error key.
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method synchronizePreferences", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (RuntimeException e)
        {
            // Any unchecked exception raised inside the try, including those from the manager,
            // becomes a generic INTERNAL_SERVER_ERROR after being logged by toWebServiceException.
            throw toWebServiceException(e);
        }
    }

    /**
     * Reads preferences of any principal, not only the caller's, so reads go through the same
     * self-or-administrator check that guards writes.
     */
    @WebMethod
    public List<Preference> getPreferences(@WebParam(name="principal") TortenexPrincipalRef principalRef,
                                           @WebParam(name="preferenceKeys") PreferenceKey[] preferenceKeys)
    throws PreferenceWebServiceException
    {
        try
        {
            // Null checks.
            if (principalRef == null) 
                throw PreferenceWebServiceException.createNullArgumentFault("principal");
            // A missing key array is replaced by an empty one, so the manager always receives a
            // non-null array; what an empty key list returns is decided by the manager.
            if (preferenceKeys == null) 
                preferenceKeys = new PreferenceKey[0];

            // Look up the principal and check modification privileges.
            TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalRef);
            // Runs after the lookup, so an unresolvable reference is reported as a directory error
            // before any privilege check takes place.
            checkModificationPrivileges(principal);

            // Get the preferences.
            Preference[] arr = m_manager.getPreferenceValues(principal, preferenceKeys);
            // The array from the manager is copied element by element into a list, keeping its
            // order. If the manager returned null, the for-each would throw NullPointerException,
            // which the RuntimeException handler turns into INTERNAL_SERVER_ERROR.
            List<Preference> result = new ArrayList<Preference>();
            for (Preference p : arr)
                result.add(p);
            return result;
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method getPreferences", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method getPreferences", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (UserDirectoryWebServiceException e)
        {
            s_log.warn("An exception occurred in method getPreferences", e);
            // Directory errors from resolving the principal reference reach the client only as
            // INTERNAL_SERVER_ERROR; the specific directory fault is kept in the log.
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Writes the caller's own preferences, so no privilege check is needed. The principal is read
     * before anything else, so missing authentication is reported even when the array is null.
     */
    @WebMethod
    public void setPreferences(@WebParam(name="preferences") Preference[] preferences)
    throws PreferenceWebServiceException
    {
        try
        {
            // Set up the context for the current call.
            UserPrincipalImpl principal = getAuthenticatedPrincipal();
            // A null array is treated as "no preferences", so the manager is still called, with an
            // empty array.
            if (preferences == null) 
                preferences = new Preference[0];

            // Set the preferences.
            m_manager.setPreferences(principal, preferences);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method setPreferences", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method setPreferences", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Same flow as setPreferences, except that the target is resolved from a reference and the
     * caller must be that principal or an administrator.
     */
    @WebMethod
    public void setPreferencesForPrincipal(@WebParam(name="principal") TortenexPrincipalRef principalRef,
                                           @WebParam(name="preferences") Preference[] preferences)
    throws PreferenceWebServiceException
    {
        try
        {
            // Null checks.
            if (principalRef == null) 
                throw PreferenceWebServiceException.createNullArgumentFault("principal");
            if (preferences == null) 
                preferences = new Preference[0];

            // Look up the principal and check modification privileges.
            TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalRef);
            checkModificationPrivileges(principal);

            // Set the preferences.
            m_manager.setPreferences(principal, preferences);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method setPreferencesForPrincipal", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method setPreferencesForPrincipal", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (UserDirectoryWebServiceException e)
        {
            s_log.warn("An exception occurred in method setPreferencesForPrincipal", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Unlike synchronizePreferences, the principal is read before the argument checks. An
     * unauthenticated call with a null request therefore fails with INTERNAL_SERVER_ERROR, not
     * NULL_ARGUMENT_ERROR.
     */
    @WebMethod
    public PreferenceObjectDiff synchronizePreferenceObjects(@WebParam(name="request") PreferenceObjectDiff request)
    throws PreferenceWebServiceException
    {
        try
        {
            // Set up the context for the current call.
            UserPrincipalImpl principal = getAuthenticatedPrincipal();
            
            // Null checks.
            if (request == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request");
            if (request.getUserPreferenceObjects() == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request.userPreferenceObjects");
            if (request.getTimestamp() == null)
                throw PreferenceWebServiceException.createNullArgumentFault("request.timestamp");

            // Perform the synchronization.
            return m_manager.synchronizePreferenceObjects(principal, request);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method synchronizePreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method synchronizePreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Returns the manager's array as is, without copying it into a list as getPreferences does.
     * Storage and interruption failures are logged at error level here, while directory failures
     * use warn.
     */
    @WebMethod
    public PreferenceObjectEntry[] getPreferenceObjects(@WebParam(name="principal") TortenexPrincipalRef principalRef)
    throws PreferenceWebServiceException
    {
        try
        {
            // Null checks.
            if (principalRef == null) 
                throw PreferenceWebServiceException.createNullArgumentFault("principal");

            // Look up the principal and check modification privileges.
            TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalRef);
            checkModificationPrivileges(principal);

            // Get the preferences.
            return m_manager.getPreferenceObjects(principal);
        }
        catch (PreferenceException e)
        {
            s_log.error("An exception occurred in method getPreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.error("An exception occurred in method getPreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (UserDirectoryWebServiceException e)
        {
            s_log.warn("An exception occurred in method getPreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Replaces the caller's own preference objects; a null array is normalized to an empty one
     * before the manager call, as in setPreferences.
     */
    @WebMethod
    public void setPreferenceObjects(@WebParam(name="preferenceObjects") PreferenceObjectEntry[] preferenceObjects)
    throws PreferenceWebServiceException
    {
        try
        {
            // Set up the context for the current call.
            UserPrincipalImpl principal = getAuthenticatedPrincipal();
            if (preferenceObjects == null) 
                preferenceObjects = new PreferenceObjectEntry[0];

            // Set the preferences.
            m_manager.setPreferenceObjects(principal, preferenceObjects);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method setPreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method setPreferenceObjects", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * This is the only method that distinguishes kinds of PreferenceException, so a refused object
     * access can be reported separately from a general storage failure.
     */
    @WebMethod
    public void setPreferenceObjectsForPrincipal(@WebParam(name="principal") TortenexPrincipalRef principalRef,
                                                 @WebParam(name="preferenceObjects") PreferenceObjectEntry[] preferenceObjects)
    throws PreferenceWebServiceException
    {
        try
        {
            // Null checks.
            if (principalRef == null)
                throw PreferenceWebServiceException.createNullArgumentFault("principal");
            if (preferenceObjects == null)
                preferenceObjects = new PreferenceObjectEntry[0];

            // Look up the principal and check modification privileges.
            TortenexPrincipalImpl principal = m_principalHelper.lookupPrincipal(principalRef);
            checkModificationPrivileges(principal);

            // Set the preferences.
            m_manager.setPreferenceObjects(principal, preferenceObjects);
        }
        catch (PreferenceException e)
        {
            s_log.error("An exception occurred in method setPreferenceObjectsForPrincipal", e);
            // Error code 1: the principal may not access the preference object.
            if (e.getErrorCode() == 1)
            {
                // The fault carries the cause plus two message arguments, the object key's name
                // and the principal's name. This relies on a code-1 exception always carrying both
                // a key and a principal.
                throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_OBJECT_ILLEGAL_ACCESS_ERROR,
                                                        e,
                                                        e.getPreferenceObjectKey().getName(),
                                                        e.getPrincipal().getName());
            }
            else
            {
                // Any error code other than 1 collapses to PREFERENCE_STORAGE_ERROR with no cause
                // or arguments attached.
                throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
            }
        }
        catch (InterruptedException e)
        {
            s_log.error("An exception occurred in method setPreferenceObjectsForPrincipal", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (UserDirectoryWebServiceException e)
        {
            s_log.warn("An exception occurred in method setPreferenceObjectsForPrincipal");
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Returns the key of the default group preference object for the given class and the
     * authenticated user. The parameter travels on the wire under the name "principal", while the
     * null-argument fault names it "className".
     */
    @WebMethod
    public PreferenceObjectKey getDefaultGroupPreferenceObject(@WebParam(name="principal") String className)
    throws PreferenceWebServiceException
    {
        try
        {
            // Set up the context for the current call.
            UserPrincipalImpl principal = getAuthenticatedPrincipal();
            // The class name is checked only after authentication, so an unauthenticated call with
            // a null name reports INTERNAL_SERVER_ERROR first.
            if (className == null) throw PreferenceWebServiceException.createNullArgumentFault("className");

            // Get the default group preference object.
            return m_manager.getDefaultGroupPreferenceObjectForUser(className, principal);
        }
        catch (PreferenceException e)
        {
            s_log.warn("An exception occurred in method getDefaultGroupPreferenceObject", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.PREFERENCE_STORAGE_ERROR);
        }
        catch (InterruptedException e)
        {
            s_log.warn("An exception occurred in method getDefaultGroupPreferenceObject", e);
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.REQUEST_INTERRUPTED_ERROR);
        }
        catch (RuntimeException e)
        {
            throw toWebServiceException(e);
        }
    }

    /**
     * Checks whether the authenticated user is allowed to modify preferences
     * for the specified principal. 
     */
    private void checkModificationPrivileges(TortenexPrincipalImpl affectedPrincipal)
        throws PreferenceWebServiceException
    {
        // The caller is read again here, so for the principal-argument methods the request context
        // is consulted once per call, inside this check.
        UserPrincipalImpl authenticatedPrincipal = getAuthenticatedPrincipal();
        // Equality is decided by UserPrincipalImpl.equals against a TortenexPrincipalImpl. When
        // they match, the method simply returns; every other target falls through to the
        // administrator check.
        if (authenticatedPrincipal.equals(affectedPrincipal))
        {
            // OK - it's his own preferences.
        }
        else
        {
            // If not the same user, we require administrator privileges.
            checkAdministratorPrivileges(authenticatedPrincipal, affectedPrincipal);
        }
    }

    /**
     * Checks that the authenticated user has administrator privileges.
     */
    private void checkAdministratorPrivileges(UserPrincipalImpl authenticatedPrincipal, TortenexPrincipalImpl affectedPrincipal)
        throws PreferenceWebServiceException
    {
        // Check whether current user has administrator privileges.
        if (authenticatedPrincipal != null && m_roleManager.isAdministrator(authenticatedPrincipal))
        {
            // Yes - OK.
        }
        else
        {
            // A null caller is treated as non-administrator by the guard above. Coming from
            // checkModificationPrivileges it cannot be null, because getAuthenticatedPrincipal
            // throws first. Both principals are written into the message through their string
            // forms.
            s_log.warn("The authenticated user " + authenticatedPrincipal + " does not have sufficient administrator privileges to modify " +
                       "the preferences for principal " + affectedPrincipal);
            // The fault carries no arguments, so the client is not told which principal was
            // refused; that detail exists only in the log line above.
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INSUFFICIENT_PRIVILEGES_ERROR);
        }
    }

    /**
     * Gets the authenticated principal.
     */
    private static UserPrincipalImpl getAuthenticatedPrincipal() 
    throws PreferenceWebServiceException
    {
        // The principal is read from the static RequestContext on every call rather than cached in
        // a field, so one service instance can serve different callers.
        UserPrincipalImpl principal = RequestContext.getAuthenticatedPrincipal();
        if (principal == null)
        {
            s_log.error("No authenticated principal found. This service should require authentication.");
            // Missing authentication is reported to the client as INTERNAL_SERVER_ERROR, not a
            // privilege fault; only the error log explains the cause.
            throw new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
        }
        else
        {
            return principal;
        }
    }

    /**
     * Turns the specified run-time exception into a web service exception.
     */
    private static PreferenceWebServiceException toWebServiceException(RuntimeException e)
    {
        // Logs the full stack trace at error level, then returns rather than throws the fault.
        // Callers write "throw toWebServiceException(e)", so the compiler knows the catch block
        // ends there. Clients get no detail about the original exception.
        s_log.error("A runtime exception occurred", e);
        return new PreferenceWebServiceException(PreferenceWebServiceException.Keys.INTERNAL_SERVER_ERROR);
    }
}
