/*
 * Defines the SOAP fault thrown by the license service. A fault key, taken from the base keys or
 * from NULL_ARGUMENT_ERROR, selects the message, and its text is resolved from the resource bundle
 * named by getResourceBundleClassPath, with the string arguments filled in.
 */
package com.tortenex.ws.licenses;

import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

/**
 * LicenseWebServiceException signals that an error occurred in methods on the LicenseService.
 */
@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public final class LicenseWebServiceException extends AbstractWebServiceException {

    @XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
    static final class Keys extends AbstractWebServiceException.Keys {

        /**
         * Indicates that a required argument had been passed as null.
         */
        public static final FaultKey NULL_ARGUMENT_ERROR = createKey(0x10);

    }

    public LicenseWebServiceException(FaultKey faultKey, String... args) {
        // The cast hands the string array over as the varargs array itself, so each string becomes
        // its own message argument.
        super(faultKey, (Object[])args);
    }

    /**
     * The argument name is the only message argument.
     */
    public static LicenseWebServiceException createNullArgumentFault(String argumentName) {
        return new LicenseWebServiceException(Keys.NULL_ARGUMENT_ERROR, argumentName);
    }

    @Override
    protected String getResourceBundleClassPath() {
        // Must name an existing bundle class, or the fault messages cannot be resolved.
        return "com.tortenex.ws.licenses.LicenseFaultResources";
    }

}
