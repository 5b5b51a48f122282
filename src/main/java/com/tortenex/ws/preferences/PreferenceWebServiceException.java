package com.tortenex.ws.preferences;

import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

/**
 * Indicates that an exception occurred during execution of the preference web
 * service.
 * 
 */

@WebFault(targetNamespace="http://tortenex.tibco.com/ws/2008/11/faults.xsd") 
public final class PreferenceWebServiceException extends AbstractWebServiceException
{

    /**
     * Creates a new instance of this class.
     * 
     * @param type
     *            the fault key.
     * @param arguments
     *            the additional arguments.
     */
    public PreferenceWebServiceException(FaultKey type, Object ... arguments)
    {
        // The key selects the fault, and the arguments are handed to the base class with it.
        // Passing no arguments is allowed.
        super(type, arguments);
    }

    /**
     * Creates a NULL_ARGUMENT_ERROR fault.
     * 
     * @param argumentName
     *            the argument name.
     */
    public static PreferenceWebServiceException createNullArgumentFault(String argumentName)
    {
        // The argument name is the only fault argument. Nested fields use dotted paths such as
        // request.timestamp.
        return new PreferenceWebServiceException(Keys.NULL_ARGUMENT_ERROR, argumentName);
    }

    /* (non-Javadoc)
     * @see com.tortenex.ws.AbstractWebServiceException#getResourceBundleClassPath()
     */
    @Override
    protected String getResourceBundleClassPath()
    {
        // Messages for this class's fault keys are looked up in this bundle.
        return "com.tortenex.ws.preferences.FaultResources";
    }


    /**
     * The various fault keys for this class.
     * 
     */
    @XmlType(namespace="http://tortenex.tibco.com/ws/2008/11/faults.xsd")
    @SuppressWarnings("hiding")
    static final class Keys extends AbstractWebServiceException.Keys
    {

        /**
         * A required argument is null.
         */
        public static final FaultKey NULL_ARGUMENT_ERROR = createKey(16);

        /**
         * The service was unable to complete the request because it was
         * interrupted.
         */
        public static final FaultKey REQUEST_INTERRUPTED_ERROR = createKey(21);

        /**
         * Unable to store preferences. 
         */
        public static final FaultKey PREFERENCE_STORAGE_ERROR = createKey(22);
        
        /**
         * Unable to update preference object. You do not have access to the preference object.
         */
        public static final FaultKey PREFERENCE_OBJECT_ILLEGAL_ACCESS_ERROR = createKey(23);

    }
}
