/*
 * Captures a user's administrator flags and license map once, at construction. Function checks are
 * then answered from that snapshot without calling the managers again.
 */
package com.tortenex.server.license.management;

import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserPrincipalImpl;

import java.util.List;
import java.util.Map;

public class UserLicenseContext {
   
    private boolean isAdministrator;
    private boolean isWebPlayerAdministrator;

    /**
     * Maps each license name to the function names excluded under that license. A missing key
     * means the user does not hold that license.
     */
    private Map<String, List<String>> licenses;

    public UserLicenseContext(UserPrincipalImpl user, RoleManager roleManager, LicenseManager licenseManager) throws LicenseException {
        this.isAdministrator = roleManager.isAdministrator(user);
        this.isWebPlayerAdministrator = roleManager.isWebPlayerAdministrator(user);

        this.licenses = licenseManager.getLicenses(user.getGuid());
    }

    public boolean isAdministrator() {
        return isAdministrator;
    }

    public boolean isWebPlayerAdministrator() {
        return isWebPlayerAdministrator;
    }

    /**
     * Example: with the WebAnalyzer license name mapped to [webAuthor], webAuthor is disabled and
     * webOpenFileData is enabled. An absent key yields false, and so does a key mapped to null.
     */
    public boolean isFunctionEnabled(LicenseFunction function) {
        boolean functionEnabled = false;

        if (!licenses.containsKey(function.getLicense().getLicenseName())) {
            return false;
        }

        List<String> excludedFunctions = licenses.get(function.getLicense().getLicenseName());
        if (excludedFunctions != null) {
            functionEnabled = !excludedFunctions.contains(function.getFunctionName());
        }

        return functionEnabled;
    }
}
