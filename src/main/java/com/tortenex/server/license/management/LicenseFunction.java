/*
 * Pairs a function name with the License that grants it. UserLicenseContext enables the function
 * only when the user holds that license and the function name is not listed under it.
 */
package com.tortenex.server.license.management;

public class LicenseFunction {
    
    private String functionName;
    private License license;

    public LicenseFunction() { }

    public LicenseFunction(String functionName, License license) {
        this.functionName = functionName;
        this.license = license;
    }

    public String getFunctionName() { return functionName; }

    public void setFunctionName(String functionName) { this.functionName = functionName; }

    public License getLicense() { return license; }
    
    public void setLicense(License license) { this.license = license; }

}
