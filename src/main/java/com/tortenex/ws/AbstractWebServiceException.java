package com.tortenex.ws;

import com.tortenex.util.Robustness;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

/**
 * Defines the base class for all other web service API exceptions. Clients
 * can choose to use their own extensions to this class when implementing error handling
 * for service APIs.
 */
@WebFault(targetNamespace="http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public abstract class AbstractWebServiceException extends Exception
{
    /**
     * Defines the essential keys that are used on derived classes.
     */
    @XmlType(namespace="http://tortenex.tibco.com/ws/2008/10/faults.xsd")
    public static abstract class Keys
    {
        protected Keys()
        {
        }

        /**
         * Subclasses of Keys add their own keys through createKey. Each key is resolved through
         * the resource bundles, so it needs matching FaultCode and FaultString entries.
         */
        public static final FaultKey INSUFFICIENT_PRIVILEGES_ERROR = createKey(403);
        public static final FaultKey INTERNAL_SERVER_ERROR = createKey(500);
        public static final FaultKey SERVICE_TEMPORARILY_UNAVAILABLE = createKey(503);

        protected static FaultKey createKey(int key)
        {
            return new FaultKey(key);
        }
    }

    /**
     * Construct an exception with the given fault key without any reason.
     * <p>
     * This constructor is not intended to be used outside of this package or derived classes.
     *
     * @param faultKey the fault key that specifies the exact error being thrown.
     * @param args optional arguments for the particular fault resource specified by the key.
     */
    protected AbstractWebServiceException(final FaultKey faultKey, final Object... args)
    {
        // The message passed up is empty because getMessage() is overridden to read the fault
        // info. The cause is given explicitly, even as null, so a later initCause() call throws
        // IllegalStateException instead of attaching a cause.
        super("", (Throwable)null);
        Robustness.validateArgumentNotNull("faultKey", faultKey);

        m_faultKey = faultKey;
        // createFaultInfo(), getResourceBundleClassPath() and getResourceBundleLocale() are called
        // while the base class is still being built. Overrides must not depend on instance fields
        // of the subclass, which are not yet assigned.
        m_faultInfo = createFaultInfo();
        final FaultResourceManager manager = getResourceManager();
        // Throws IllegalArgumentException if neither bundle defines the key, so an unknown key
        // makes the exception itself unconstructible.
        final FaultResource resource = manager.getFaultResource(faultKey);

        m_faultInfo.setMessage(resource.getFaultstring(args));
        m_faultInfo.setErrorCode(resource.getFaultcode());
        // Passes this exception, whose stack was filled in by the Throwable constructor. The
        // printed trace also covers the cause chain, so nothing extra is passed for the cause.
        m_faultInfo.setStackTrace(getStackTrace(this));
    }

    /**
     * Construct an exception with the given fault key that was thrown due to another exception.
     * <p>
     * This constructor is not intended to be used outside of this package or derived classes.
     *
     * @param faultKey the fault key that specifies the exact error being thrown.
     * @param cause the exception that caused the fault.
     * @param args optional arguments for the particular fault resource specified by the key.
     */
    protected AbstractWebServiceException(final FaultKey faultKey, final Throwable cause, final Object... args)
    {
        // Same order of steps as the key-only constructor; the two must be kept in step.
        super("", cause);
        Robustness.validateArgumentNotNull("faultKey", faultKey);

        m_faultKey = faultKey;
        m_faultInfo = createFaultInfo();
        final FaultResourceManager manager = getResourceManager();
        final FaultResource resource = manager.getFaultResource(faultKey);

        m_faultInfo.setMessage(resource.getFaultstring(args));
        m_faultInfo.setErrorCode(resource.getFaultcode());
        m_faultInfo.setStackTrace(getStackTrace(this));
    }

    /**
     * Gets the fault information not exposed to the client of the service operation.
     *
     * @return a reference to the fault information.
     */
    protected FaultInfo getFaultInfoInternal()
    {
        return m_faultInfo;
    }

    /**
     * Gets the fault key associated with this fault.
     *
     * @return a reference to the fault key.
     */
    public FaultKey getFaultKey()
    {
        return m_faultKey;
    }

    @Override
    public String getMessage()
    {
        return m_faultInfo.getMessage();
    }

    /**
     * Gets the class path of the resource bundle used for exception messages of
     * WS API methods.
     *
     * @return the class path of the resource bundle.
     */
    protected abstract String getResourceBundleClassPath();

    /**
     * Gets the locale used to find the resource bundle for exception messages.
     * Can return {@code null} if the default locale for the JVM is to be used.
     *
     * @return the locale or {@code null}.
     */
    protected Locale getResourceBundleLocale()
    {
        return null;
    }

    /**
     * Creates a fault info data structure for storing the result of the fault.
     *
     * @return
     *      a fault info data structure.
     */
    protected FaultInfo createFaultInfo()
    {
        return new FaultInfo();
    }

    /**
     * Gets the fault information of this exception.
     *
     * @return a reference to the fault information.
     */
    public FaultInfo getFaultInfo()
    {
        return getFaultInfoInternal();
    }

    /**
     * Gets the correct resource manager for this exception type.
     *
     * @return the resource manager.
     */
    private FaultResourceManager getResourceManager()
    {
        final String classPath = getResourceBundleClassPath();
        // Managers are cached by class path only. The locale is read only when the first manager
        // for a class path is built, so a later different locale for the same path is ignored.
        FaultResourceManager manager = s_resourceManagers.get(classPath);
        if (manager == null)
        {
            FaultResourceManager newManager;
            Locale locale = getResourceBundleLocale();
            if (locale != null)
            {
                newManager = new FaultResourceManager("com.tortenex.ws.CommonFaultResources", classPath, locale);
            }
            else
            {
                newManager = new FaultResourceManager("com.tortenex.ws.CommonFaultResources", classPath);
            }
            // Two threads may both build a manager. putIfAbsent keeps the first one stored, and
            // both callers then return that same instance.
            manager = s_resourceManagers.putIfAbsent(classPath, newManager);
            if (manager == null)
            {
                manager = newManager;
            }
        }
        return manager;
    }

    /**
     * Gets the stack trace from the cause that generated the fault for the fault info element.
     * <p>
     * If the {@code cause} is {@code null}, or there is no current message context, or the stack
     * trace is not enabled in the message context, the method returns {@code null}.
     *
     * @param cause the cause of the fault. Can be {@code null}.
     *
     * @return the stack trace as a string or {@code null}.
     */
    private static String getStackTrace(final Throwable cause)
    {
        if (cause == null)
        {
            return null;
        }

        // Without a thread-local context there is no configuration to consult, so no trace is
        // reported.
        if (MessageContext.getCurrent() == null)
        {
            return null;
        }

        // check web service configuration if stack trace is enabled
        final String isStackTraceEnabled = (String) MessageContext.getCurrent().get("faultStackTraceEnabled");

        // if not set or not present in the configuration, return null
        if (isStackTraceEnabled == null || !Boolean.parseBoolean(isStackTraceEnabled))
        {
            return null;
        }

        final StringWriter sWriter = new StringWriter();
        final PrintWriter writer = new PrintWriter(sWriter);
        cause.printStackTrace(writer);
        final String result = sWriter.toString();
        return result;
    }

    /** The resource managers for the different exception types. */
    private static final ConcurrentHashMap<String, FaultResourceManager> s_resourceManagers =
        new ConcurrentHashMap<String, FaultResourceManager>();

    /** The fault key associated with this error. Contains information about the fault type. */
    private final FaultKey m_faultKey;

    /** The fault information returned to the user. */
    private final FaultInfo m_faultInfo;
}
