package com.tortenex.server.license;

/**
 * A license name (or a license function name) with the ids of the groups that grant it.
 */
public class LicenseNameGroupIDs {

	private String licenseName;
	private String[] groupIDs;

	public LicenseNameGroupIDs() {}

	public String getLicenseName() {
		return licenseName;
	}

	public void setLicenseName(String licenseName) {
		this.licenseName = licenseName;
	}

	public String[] getGroupIDs() {
		return groupIDs;
	}

	public void setGroupIDs(String[] groupIDs) {
		this.groupIDs = groupIDs;
	}
}
