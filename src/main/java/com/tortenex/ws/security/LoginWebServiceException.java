package com.tortenex.ws.security;

import com.tortenex.ws.AbstractWebServiceException;
import com.tortenex.ws.FaultKey;

import javax.xml.bind.annotation.XmlType;
import javax.xml.ws.WebFault;

@WebFault(targetNamespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
public final class LoginWebServiceException extends AbstractWebServiceException
{
	/**
	 * Fault keys added here extend the base keys and share the faults namespace.
	 */
	@XmlType(namespace = "http://tortenex.tibco.com/ws/2008/11/faults.xsd")
	public static class Keys extends AbstractWebServiceException.Keys
	{
		/**
		 * Raised by {@code LoginService#impersonate}.
		 */
		public static final FaultKey IMPERSONATION_FAILED = createKey(20);
	}

	/**
	 * Creates a new login web service exception with the given key and arguments.
	 *
	 * @param faultKey
	 *            the fault key to throw
	 * @param args
	 *            the fault arguments to apply to the errors returned to the caller
	 */
	public LoginWebServiceException(FaultKey faultKey, Object... args)
	{
		super(faultKey, args);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getResourceBundleClassPath()
	{
		// Fault messages are looked up in this bundle. Moving or renaming it requires changing
		// this string.
		return "com.tortenex.ws.security.LoginFaultResources";
	}
}
