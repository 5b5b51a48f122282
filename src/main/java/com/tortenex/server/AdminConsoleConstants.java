/*
 * Holds shared string keys, paths and one default value used by the admin console and its
 * configuration code.
 */
package com.tortenex.server;

public final class AdminConsoleConstants {

  /**
   * A private constructor stops instantiation, since the class holds only constants.
   */
  private AdminConsoleConstants() {
    
  }
  
  public static final String ANALYTICS = "analytics";

  public static final String DEPLOYMENT_PACKAGES = "deploymentsPackages";
  
  public static final String NODES_SERVICES = "nodesServices";
  
  public static final String SERVER_TOOLS = "serverTools";

  public static final String USERS_GROUPS = "usersGroups";
  
  public static final String SCHEDULING_ROUTING = "schedulingRouting";

  public static final String MONITORING_DIAGNOSTICS = "monitoringDiagnostics";

  public static final String DATA = "data"; 
  
  public static final String LIBRARY_ADMINISTRATION = "libraryAdministration"; 

  /**
   * The name of the JSON property that carries the default redirect URL.
   */
  public static final String DEFAULT_REDIRECT_URL_JSON_PROPERTY = "defaultRedirectUrl";
  
  public static final String CLOUD_DEFAULT_REDIRECT_URL = "/tortenex/tsc/start";

  public static final String ON_PREMISE_DEFAULT_REDIRECT_URL = "/tortenex/";
  
  public static final String CLOUD_CUSTOMIZATION_ENABLED = "cloud-customization-temp-enabled";

  /**
   * CustomSettings treats any non-empty value under this key as RSS enabled.
   */
  public static final String RSS_ENABLED = "client.login-dialog.rss";

  public static final String ADMIN_CONSOLE_BADGING = "client.badges.interval";
  
  /**
   * The fallback CustomSettings passes when it reads the ADMIN_CONSOLE_BADGING key.
   */
  public static final int ADMIN_CONSOLE_BADGING_DEFAULT = 60;

}
