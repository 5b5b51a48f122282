/*
 * Exposes the license web service by forwarding every operation to the one LicenseUtil given at
 * construction. Each method that takes a user or group name first checks it with
 * LicenseUtil.validateArgumentNotNull, then splits it into name and domain strings for the call.
 * License names and function lists pass through unchanged.
 */
package com.tortenex.ws.pub;

import java.util.List;

import javax.jws.WebService;

@WebService(endpointInterface = "com.tortenex.ws.pub.LicenseService", targetNamespace = "http://tortenex.tibco.com/ws/pub/2014/04/license.xsd", serviceName = "LicenseService", portName = "LicenseServicePort")
public class LicenseServiceImpl implements LicenseService {

	/**
	 * The class keeps no other state; all behaviour beyond argument unpacking comes from here.
	 */
	private final LicenseUtil m_licenseUtil;

	public LicenseServiceImpl(LicenseUtil licenseUtil) {
		m_licenseUtil = licenseUtil;
	}

	@Override
	public List<String> getLicensesForUser(UserName userName) throws LicenseServiceException {
		// The check must run first, or getName and getDomainName below would be called on a null
		// reference.
		LicenseUtil.validateArgumentNotNull("userName",userName);
		return m_licenseUtil.getLicensesForUser(userName.getName(), userName.getDomainName());
	}

	@Override
	public List<String> getFunctionsForUser(UserName userName, String licenseName) throws LicenseServiceException {
		LicenseUtil.validateArgumentNotNull("userName", userName);
		return m_licenseUtil.getFunctionsForUser(userName.getName(), userName.getDomainName(), licenseName);
	}

	@Override
	public List<String> getLicensesForGroup(GroupName groupName, boolean includingHeritage) throws LicenseServiceException {
		LicenseUtil.validateArgumentNotNull("groupName", groupName);
		return m_licenseUtil.getLicensesForGroup(groupName.getName(), groupName.getDomainName(), includingHeritage);
	}

	@Override
	public List<String> getFunctionsForGroup(GroupName groupName, String licenseName, boolean includingHeritage) throws LicenseServiceException {
		LicenseUtil.validateArgumentNotNull("groupName", groupName);
		// includingHeritage is forwarded as is; per the interface it decides whether grants from
		// ancestor groups count.
		return m_licenseUtil.getFunctionsForGroup(groupName.getName(), groupName.getDomainName(), licenseName, includingHeritage);
	}

	@Override
	public void setLicenseAndFunctionsForGroup(GroupName groupName, String licenseName, List<String> lfn)
			throws LicenseServiceException {
		LicenseUtil.validateArgumentNotNull("groupName", groupName);
		// lfn holds the function names to grant; neither it nor licenseName is checked here.
		m_licenseUtil.setLicenseAndFunctionsForGroup(groupName.getName(), groupName.getDomainName(), licenseName, lfn);
	}

	@Override
	public void removeLicenseForGroup(GroupName groupName, String licenseName) throws LicenseServiceException {
		LicenseUtil.validateArgumentNotNull("groupName", groupName);
		m_licenseUtil.removeLicenseForGroup(groupName.getName(), groupName.getDomainName(), licenseName);

	}

	@Override
	public List<String> listLicenses() throws LicenseServiceException {
		// No arguments to unpack, so this and the next call go straight to LicenseUtil.
		return m_licenseUtil.listLicenses();
	}

	@Override
	public List<String> listFunctionsForLicense(String licenseName) throws LicenseServiceException {
		return m_licenseUtil.listFunctionsForLicense(licenseName);
	}
}
