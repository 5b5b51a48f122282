package com.tortenex.ws.pub;

import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

/**
 * Web service interface for license service.
 */
@WebService(targetNamespace = "http://tortenex.tibco.com/ws/pub/2014/04/license.xsd")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public interface LicenseService {
	/**
	 * Returns all licenses available to a given user.
	 *
	 * @param userName user name.
	 *
	 * @return the names of the licenses available to the user.
	 */
	@WebMethod
	List<String> getLicensesForUser(@WebParam(name = "userName") UserName userName) throws LicenseServiceException;

	/**
	 * Returns all license functions available to a given user for a given license.
	 *
	 * @param userName user name.
	 * @param licenseName license name.
	 *
	 * @return the names of the license functions available to the user for the given license.
	 */
	@WebMethod
	List<String> getFunctionsForUser(@WebParam(name = "userName") UserName userName, @WebParam(name = "licenseName") String licenseName) throws LicenseServiceException;

	/**
	 * Returns all licenses available to a given group.
	 *
	 * @param groupId group name.
	 * @param includingHeritage whether or not to include licenses and functions provided by ancestors.
	 *
	 * @return the names of the licenses available to the group.
	 */
	@WebMethod
	List<String> getLicensesForGroup(@WebParam(name = "groupName") GroupName groupId, @WebParam(name = "includingHeritage") boolean includingHeritage) throws LicenseServiceException;

	/**
	 * Returns all license functions available to a given group for a given license.
	 *
	 * @param groupId group name.
	 * @param licenseName license name.
	 * @param includingHeritage whether or not to include licenses and functions provided by ancestors.
	 *
	 * @return the names of the license functions available to the group for the given license.
	 */
	@WebMethod
	List<String> getFunctionsForGroup(@WebParam(name = "groupName") GroupName groupId, @WebParam(name = "licenseName") String licenseName, @WebParam(name = "includingHeritage") boolean includingHeritage) throws LicenseServiceException;

	/**
	 * Grants a license and a set of functions to a group.
	 *
	 * @param groupName group name
	 * @param licenseName license name
	 * @param licenseFunctionsNames license individual functions names to grant to the group.
	 */
	@WebMethod
	void setLicenseAndFunctionsForGroup(@WebParam(name = "groupName") GroupName groupName, @WebParam(name = "licenseName") String licenseName, @WebParam(name = "licenseFunctionsNames") List<String> licenseFunctionsNames) throws LicenseServiceException;

	/**
	 * Removes a license from a group.
	 *
	 * @param groupName group name.
	 * @param licenseName name of the license to remove.
	 */
	@WebMethod
	void removeLicenseForGroup(@WebParam(name = "groupID") GroupName groupName, @WebParam(name = "licenseName") String licenseName) throws LicenseServiceException;

	/**
	 * Returns a list of all the licenses that exist.
	 *
	 * @return the names of the licenses that exist.
	 */
	@WebMethod
	List<String> listLicenses() throws LicenseServiceException;
	/**
	 * Returns a list of all the license functions for a given license.
	 * @param licenseName license name.
	 * @return the names of the license functions for the given license.
	 */
	@WebMethod
	List<String> listFunctionsForLicense(@WebParam(name = "licenseName") String licenseName) throws LicenseServiceException;
}
