/*
 * Decides whether a user may author by building a fresh UserLicenseContext from the role and
 * license managers and then ranking the user into one web role. The static License and
 * LicenseFunction constants name the licenses and the functions each license grants. Several
 * functions share one License instance, so they are all looked up under the same license name.
 * Ranking checks the administrator flags first, then the webAuthor function, then the webPlayer
 * function, and the first match wins.
 */
package com.tortenex.server.license.management;

import com.tortenex.server.license.LicenseException;
import com.tortenex.server.license.LicenseManager;
import com.tortenex.server.security.RoleManager;
import com.tortenex.server.userdir.UserPrincipalImpl;

public class LicensesHelper {

    /**
     * Ranked web roles; only webAdmin and webAuthor count as authors in isAuthor.
     */
    private enum WebPlayerRole {
        webAdmin,
        webAuthor,
        webPlayer,
        none
    }

    public static final License LICENSE_ENTERPRISE_PLAYER = new License("Tortenex.Dxp.EnterprisePlayer");
    public static final License LICENSE_PROFESSIONAL = new License("Tortenex.Dxp.Professional");
    public static final License LICENSE_WEB_ANALYZER = new License("Tortenex.Dxp.WebAnalyzer");
    public static final License LICENSE_WEB_PLAYER = new License("Tortenex.Dxp.WebPlayer");

    public static final LicenseFunction LICENSED_FUNCTION_OPEN_FILE = new LicenseFunction("openFile", LICENSE_ENTERPRISE_PLAYER);
    public static final LicenseFunction LICENSED_FUNCTION_OPEN_FROM_LIBRARY = new LicenseFunction("openFromLibrary", LICENSE_ENTERPRISE_PLAYER);

    public static final LicenseFunction LICENSED_FUNCTION_MANAGE_DATA_TABLES = new LicenseFunction("webManageDataTables", LICENSE_WEB_ANALYZER);
    public static final LicenseFunction LICENSED_FUNCTION_OPEN_INFORMATION_LINKS = new LicenseFunction("webOpenInformationLinks", LICENSE_WEB_ANALYZER);
    public static final LicenseFunction LICENSED_FUNCTION_OPEN_FILE_DATA = new LicenseFunction("webOpenFileData", LICENSE_WEB_ANALYZER);
    public static final LicenseFunction LICENSED_FUNCTION_OPEN_LIBRARY_DATA = new LicenseFunction("webOpenLibraryData", LICENSE_WEB_ANALYZER);
    public static final LicenseFunction LICENSED_FUNCTION_OPEN_LIBRARY_DATA_CONNECTION = new LicenseFunction("webOpenLibraryDataConnection", LICENSE_WEB_ANALYZER);
    public static final LicenseFunction LICENSED_FUNCTION_WEB_AUTHOR = new LicenseFunction("webAuthor", LICENSE_WEB_ANALYZER);

    public static final LicenseFunction LICENSED_FUNCTION_WEB_PLAYER = new LicenseFunction("webPlayer", LICENSE_WEB_PLAYER);
    public static final LicenseFunction LICENSED_FUNCTION_EXTERNAL_UPDATES = new LicenseFunction("webPlayerExternalUpdate", LICENSE_WEB_PLAYER);

    private RoleManager roleManager;
    private LicenseManager licenseManager;

    public LicensesHelper(RoleManager roleManager, LicenseManager licenseManager) {
        this.roleManager = roleManager;
        this.licenseManager = licenseManager;
    }

    /**
     * Order matters here. A user with both webAuthor and webPlayer enabled gets webAuthor. An
     * administrator gets webAdmin even without any license functions, because the later checks are
     * never reached.
     */
    private WebPlayerRole getWPUserRole(UserLicenseContext cacheContext) throws LicenseException {
        if (cacheContext.isAdministrator() || cacheContext.isWebPlayerAdministrator()) {
            return WebPlayerRole.webAdmin;
        }
        else if (cacheContext.isFunctionEnabled(LICENSED_FUNCTION_WEB_AUTHOR)) {
            return WebPlayerRole.webAuthor;
        }
        else if (cacheContext.isFunctionEnabled(LICENSED_FUNCTION_WEB_PLAYER)) {
            return WebPlayerRole.webPlayer;
        }
        else {
            return WebPlayerRole.none;
        }
    }

    public boolean isAuthor(UserPrincipalImpl user) throws LicenseException {
        // A new context is built on every call, so the admin flags and licenses are queried again
        // each time. A LicenseException raised while building it propagates to the caller.
        UserLicenseContext cacheContext = new UserLicenseContext(user, roleManager, licenseManager);
        WebPlayerRole userRole = getWPUserRole(cacheContext);

        // Example: an administrator returns true, and so does a user whose WebAnalyzer license
        // entry exists and does not list webAuthor. A user with only webPlayer enabled returns
        // false.
        if (WebPlayerRole.webAdmin.equals(userRole) || WebPlayerRole.webAuthor.equals(userRole)) {
            return true;
        }
        else {
            return false;
        }
    }

}
