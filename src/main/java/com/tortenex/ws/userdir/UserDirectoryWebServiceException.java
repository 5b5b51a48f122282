/*
 * Defines the fault thrown by the user directory web service, with its fault key constants and
 * package-level factory methods that choose a key and message arguments for common cases. Each
 * factory passes its arguments to the base constructor in a fixed order, and message text comes
 * from the resource bundle named by getResourceBundleClassPath. createFromException maps directory
 * exceptions onto two keys, separating timeouts from all other failures.
 */
package com.tortenex.ws.userdir;

import com.tortenex.server.userdir.ConnectionTimeoutDirectoryException;
import com.tortenex.server.userdir.DirectoryException;
import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public final class UserDirectoryWebServiceException extends AbstractWebServiceException {

    @XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
    public static final class Keys extends AbstractWebServiceException.Keys {
        public static final FaultKey INTERNAL_ERROR = createKey(10);
        public static final FaultKey READ_ONLY_DIRECTORY_ERROR = createKey(11);
        public static final FaultKey NO_SUCH_PRINCIPAL_ERROR = createKey(12);
        public static final FaultKey PRINCIPAL_ALREADY_EXISTS_ERROR = createKey(13);
        public static final FaultKey INVALID_SEARCH_EXPRESSION_ERROR = createKey(14);
        public static final FaultKey INVALID_GUID_ERROR = createKey(15);
        public static final FaultKey NULL_ARGUMENT_ERROR = createKey(16);
        public static final FaultKey PRINCIPAL_NAME_MISMATCH_ERROR = createKey(17);
        public static final FaultKey INVALID_PRINCIPAL_TYPE_ERROR = createKey(18);
        public static final FaultKey NO_ADMINISTRATOR_PRIVILEGES_ERROR = createKey(19);
        public static final FaultKey INVALID_PASSWORD_ERROR = createKey(21);
        public static final FaultKey INVALID_PRINCIPAL_NAME_ERROR = createKey(22);
        public static final FaultKey CIRCULAR_MEMBERSHIP_ERROR = createKey(23);
        public static final FaultKey INVALID_PRIMARY_GROUP_ERROR = createKey(24);
        public static final FaultKey PRINCIPAL_MISMATCH_ERROR = createKey(27);
        public static final FaultKey MISSING_SEARCH_RESULT_ERROR = createKey(28);
        public static final FaultKey UNAUTHORIZED_PASSWORD_MODIFICATION_ERROR = createKey(29);
        public static final FaultKey PARSE_ERROR = createKey(30);
        public static final FaultKey MISSING_PASSWORDS_ERROR = createKey(31);
        public static final FaultKey MISSING_GROUP_MEMBERS_ERROR = createKey(32);
        public static final FaultKey ILLEGAL_ARGUMENT = createKey(33);
    }

    /**
     * The args are the message arguments for the chosen fault key.
     */
    public UserDirectoryWebServiceException(FaultKey faultKey, Object... args) {
        super(faultKey, args);
    }

    public UserDirectoryWebServiceException(FaultKey faultKey, Throwable cause, Object... args) {
        super(faultKey, cause, args);
    }

    @Override
    protected String getResourceBundleClassPath() {
        // Resource bundle class in this package that this subclass supplies to the base class
        // through this override.
        return "com.tortenex.ws.userdir.FaultResources";
    }

    static UserDirectoryWebServiceException createNullArgumentFault(String argumentName) {
        return new UserDirectoryWebServiceException(Keys.NULL_ARGUMENT_ERROR, argumentName);
    }

    static UserDirectoryWebServiceException createNoSuchPrincipalFault(TortenexPrincipalRef principal) {
        // Message arguments are the principal's type name, such as "user", followed by the
        // principal itself; a null principal throws NullPointerException.
        return new UserDirectoryWebServiceException(Keys.NO_SUCH_PRINCIPAL_ERROR, principal.getTypeName(), principal);
    }

    static UserDirectoryWebServiceException createNoSuchPrincipalFault(TortenexPrincipalRef principal, Throwable t) {
        return new UserDirectoryWebServiceException(Keys.NO_SUCH_PRINCIPAL_ERROR, t, principal.getTypeName(),
                principal);
    }

    static UserDirectoryWebServiceException createPrincipalAlreadyExistsFault(String name, Throwable t) {
        return new UserDirectoryWebServiceException(Keys.PRINCIPAL_ALREADY_EXISTS_ERROR, t, name);
    }

    static UserDirectoryWebServiceException createInternalErrorFault(Exception e) {
        // The exception's own message is the single message argument, and the exception is kept as
        // the cause.
        return new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, e, e.getMessage());
    }

    static UserDirectoryWebServiceException createFromException(DirectoryException e) {
        // Only connection timeouts become SERVICE_TEMPORARILY_UNAVAILABLE, a key inherited from
        // the base Keys; every other directory failure becomes INTERNAL_ERROR.
        if (e instanceof ConnectionTimeoutDirectoryException) {
            return new UserDirectoryWebServiceException(Keys.SERVICE_TEMPORARILY_UNAVAILABLE, e, e.getMessage());
        }
        return new UserDirectoryWebServiceException(Keys.INTERNAL_ERROR, e, e.getMessage());
    }

    static UserDirectoryWebServiceException createInvalidPrincipalTypeFault(TortenexPrincipalRef principal,
            String expectedType) {
        // Unlike the other principal faults, this passes the principal itself rather than its type
        // name as the first argument.
        return new UserDirectoryWebServiceException(Keys.INVALID_PRINCIPAL_TYPE_ERROR, principal, expectedType);
    }

    static UserDirectoryWebServiceException createPrincipalNameMismatchFault(TortenexPrincipalRef principal) {
        return new UserDirectoryWebServiceException(Keys.PRINCIPAL_NAME_MISMATCH_ERROR, principal.getTypeName(),
                principal);
    }

    static UserDirectoryWebServiceException createInvalidGuidFault(String guid, Throwable t) {
        return new UserDirectoryWebServiceException(Keys.INVALID_GUID_ERROR, t, guid);
    }
}
