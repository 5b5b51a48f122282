/*
 * Holds a single license name, which UserLicenseContext uses as the key when it looks up a user's
 * licenses.
 */
package com.tortenex.server.license.management;

public class License {
    
    private String licenseName;

    public License() { }

    public License(String licenseName) { this.licenseName = licenseName; }

    public String getLicenseName() { return licenseName; }
    
    public void setLicenseName(String licenseName) { this.licenseName = licenseName; }

}
