package com.tortenex.ws.pub;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Web service interface for the security service.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/pub/2013/03/login.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface SecurityService {
	/**
	 * Returns the name of the authenticated user.
	 *
	 * @return the user name and domain of the current user.
	 */
	@WebMethod
	UserName whoAmI() throws SecurityServiceException;

	/**
	 * Logs out the current user by invalidating the session.
	 */
	@WebMethod
	void logout() throws SecurityServiceException;
}
