/*
 * Holds the fixed names of the internal, system and anonymous domains and of the guest account,
 * the names of the predefined groups in the internal domain, and one shared instance of each
 * predefined group. Classes in the same package install each instance through a package-private
 * setter. Public getters, the instance checks and getPredefinedGroups read these instances back,
 * and every one of these methods is synchronized on the class, so a reader sees the latest
 * assignment. The string-based checks need no installed instances: they compare a group name and
 * domain name with the constants. getPredefinedGroups depends on the instances being installed
 * first, because it compares the number of distinct instances it gathers with the number of
 * predefined names.
 */
package com.tortenex.server.userdir;

import java.util.HashSet;
import java.util.Set;

public final class PrincipalConstants {
    /**
     * Private constructor: the class holds only static members and cannot be instantiated.
     */
    private PrincipalConstants() {}

    // Autentication related
    public static final String INTERNAL_DATABASE_DOMAIN_NAME = "TORTENEX";
    public static final String SYSTEM_DOMAIN_NAME = "SPOTFIRESYSTEM";
    public static final String ANONYMOUS_DOMAIN_NAME = "ANONYMOUS";
    public static final String GUEST_ACCOUNT_NAME = "guest";

    // Internal domain group names
    public static final String EVERYONE_GROUP_NAME = "Everyone";
    public static final String ADMINISTRATOR_GROUP_NAME = "Administrator";
    public static final String LIBRARY_ADMINISTRATOR_GROUP_NAME = "Library Administrator";
    public static final String DEPLOYMENT_ADMINISTRATOR_GROUP_NAME = "Deployment Administrator";
    public static final String DIAGNOSTICS_ADMINISTRATOR_GROUP_NAME = "Diagnostics Administrator";
    public static final String WEB_PLAYER_ADMINISTRATOR_GROUP_NAME = "Web Player Administrator";
    public static final String SCHEDULING_ROUTING_ADMINISTRATOR_GROUP_NAME = "Scheduling and Routing Administrator";
    public static final String SCRIPT_AUTHOR_GROUP_NAME = "Script Author";
    public static final String CUSTOM_QUERY_AUTHOR_GROUP_NAME = "Custom Query Author";
    public static final String SCHEDULED_UPDATES_USERS_GROUP_NAME = "Scheduled Updates Users";
    public static final String API_USER_GROUP_NAME = "API User";
    public static final String IMPERSONATOR_GROUP_NAME = "Impersonator";
    public static final String ANONYMOUS_USER_GROUP_NAME = "Anonymous User";
    public static final String SYSTEM_ACCOUNT_GROUP_NAME = "System Account";
    public static final String AUTOMATION_SERVICES_USERS_GROUP_NAME = "Automation Services Users";

    // Names of all predefined groups in the internal domain
    private static final HashSet<String> PREDEFINED_GROUP_NAMES = initializePredefinedGroupNames();

    /**
     * Builds the lookup set used by isPredefinedGroup and by the count check in
     * getPredefinedGroups. It runs once, during class initialization. The constants it reads are
     * compile-time constants, so they are already set at that point. A new predefined group needs
     * its name added here and its instance field added in getPredefinedGroups; if only one of the
     * two is added, the sizes differ and the count check throws.
     */
    private static synchronized HashSet<String> initializePredefinedGroupNames() {
        HashSet<String> predefinedGroupNames = new HashSet<String>();
        predefinedGroupNames.add(EVERYONE_GROUP_NAME);
        predefinedGroupNames.add(ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(LIBRARY_ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(DEPLOYMENT_ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(DIAGNOSTICS_ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(WEB_PLAYER_ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(SCHEDULING_ROUTING_ADMINISTRATOR_GROUP_NAME);
        predefinedGroupNames.add(SCRIPT_AUTHOR_GROUP_NAME);
        predefinedGroupNames.add(CUSTOM_QUERY_AUTHOR_GROUP_NAME);
        predefinedGroupNames.add(SCHEDULED_UPDATES_USERS_GROUP_NAME);
        predefinedGroupNames.add(API_USER_GROUP_NAME);
        predefinedGroupNames.add(IMPERSONATOR_GROUP_NAME);
        predefinedGroupNames.add(ANONYMOUS_USER_GROUP_NAME);
        predefinedGroupNames.add(SYSTEM_ACCOUNT_GROUP_NAME);
        predefinedGroupNames.add(AUTOMATION_SERVICES_USERS_GROUP_NAME);
        // With the calls above the set holds fifteen names.
        return predefinedGroupNames;
    }

    // Predefined group instances.
    private static GroupPrincipalImpl s_everyoneGroup;
    /**
     * Each instance field stays null until its setter runs. The getters return whatever was last
     * set, including null.
     */
    private static GroupPrincipalImpl s_administratorGroup;
    private static GroupPrincipalImpl s_scheduledUpdatesUsersGroup;
    private static GroupPrincipalImpl s_scriptAuthorGroup;
    private static GroupPrincipalImpl s_customQueryAuthorGroup;

    private static GroupPrincipalImpl s_deploymentAdministratorGroup;
    private static GroupPrincipalImpl s_diagnosticsAdministratorGroup;
    private static GroupPrincipalImpl s_libraryAdministratorGroup;
    private static GroupPrincipalImpl s_webPlayerAdministratorGroup;
    private static GroupPrincipalImpl s_schedulingRoutingAdministratorGroup;

    private static GroupPrincipalImpl s_apiUserGroup;
    private static GroupPrincipalImpl s_impersonatorGroup;
    private static GroupPrincipalImpl s_anonymousUserGroup;
    private static GroupPrincipalImpl s_systemAccountGroup;
    private static GroupPrincipalImpl s_automationServicesUsersGroup;

    /**
     * Builds a new set on every call, so a caller can change the returned set without affecting
     * the shared fields. Because it holds the class lock, no setter can run while the fifteen
     * fields are being read.
     */
    public static synchronized Set<GroupPrincipalImpl> getPredefinedGroups() {
        HashSet<GroupPrincipalImpl> predefinedGroups = new HashSet<GroupPrincipalImpl>();

        // Flat list
        predefinedGroups.add(s_everyoneGroup);
        predefinedGroups.add(s_administratorGroup);
        predefinedGroups.add(s_scheduledUpdatesUsersGroup);
        predefinedGroups.add(s_scriptAuthorGroup);
        predefinedGroups.add(s_customQueryAuthorGroup);
        predefinedGroups.add(s_deploymentAdministratorGroup);
        predefinedGroups.add(s_diagnosticsAdministratorGroup);
        predefinedGroups.add(s_libraryAdministratorGroup);
        predefinedGroups.add(s_webPlayerAdministratorGroup);
        predefinedGroups.add(s_schedulingRoutingAdministratorGroup);
        predefinedGroups.add(s_apiUserGroup);
        predefinedGroups.add(s_impersonatorGroup);
        predefinedGroups.add(s_anonymousUserGroup);
        predefinedGroups.add(s_systemAccountGroup);
        predefinedGroups.add(s_automationServicesUsersGroup);

        // The check counts distinct set members, not assigned fields. Equal groups collapse into
        // one entry, and null fields collapse into a single null entry. For example, two unset
        // fields leave 13 groups plus one null, which is 14 entries against 15 names, and the call
        // throws RuntimeException.
        if (predefinedGroups.size() != PREDEFINED_GROUP_NAMES.size()) {
            throw new RuntimeException("The size of the set of predefined groups does not match the size of the set of predefined group names");
        }
        return predefinedGroups;
    }


    // Helper functions
    public static boolean isPredefinedGroup(String groupName, String domainName) {
        // The domain comparison is exact and case-sensitive. A null domain, or the internal domain
        // name written in lower case, gives false even when the group name is a predefined one.
        if (!INTERNAL_DATABASE_DOMAIN_NAME.equals(domainName)) {
            return false;
        }
        // Group names also match case-sensitively. A null name gives false, because the set never
        // contains null.
        return PREDEFINED_GROUP_NAMES.contains(groupName);
    }

    /**
     * Calling equals on the constants means null arguments give false instead of throwing. The
     * anonymous-user and system-account checks below work the same way.
     */
    public static boolean isEveryoneGroup(String groupName, String domainName) {
        return EVERYONE_GROUP_NAME.equals(groupName) && INTERNAL_DATABASE_DOMAIN_NAME.equals(domainName);
    }

    public static boolean isAnonymousUserGroup(String groupName, String domainName) {
        return ANONYMOUS_USER_GROUP_NAME.equals(groupName) && INTERNAL_DATABASE_DOMAIN_NAME.equals(domainName);
    }

    public static boolean isSystemAccountGroup(String groupName, String domainName) {
        return SYSTEM_ACCOUNT_GROUP_NAME.equals(groupName) && INTERNAL_DATABASE_DOMAIN_NAME.equals(domainName);
    }


    // Predefined group get/set methods.
    public synchronized static boolean isEveryoneGroup(GroupPrincipalImpl group) {
        // Requires setEveryoneGroup to have run first: while the field is still null, this call
        // throws NullPointerException. It matches through the installed group's equals, not by
        // identity, so a different object that is equal to the installed group also returns true.
        return s_everyoneGroup.equals(group);
    }

    /**
     * Returns null until setEveryoneGroup has been called.
     */
    public synchronized static GroupPrincipalImpl getEveryoneGroup() {
        return s_everyoneGroup;
    }

    /**
     * Being package-private, only classes in this package can install or replace the shared
     * instance. Passing null clears it, and every other setter below behaves the same way.
     */
    synchronized static void setEveryoneGroup(GroupPrincipalImpl everyoneGroup) {
        s_everyoneGroup = everyoneGroup;
    }


    public synchronized static boolean isAdministratorGroup(GroupPrincipalImpl group) {
        // Has the same precondition as the Everyone check: setAdministratorGroup must run before
        // this, otherwise the null field throws NullPointerException.
        return s_administratorGroup.equals(group);
    }

    public synchronized static GroupPrincipalImpl getAdministratorGroup() {
        return s_administratorGroup;
    }

    synchronized static void setAdministratorGroup(GroupPrincipalImpl administratorGroup) {
        s_administratorGroup = administratorGroup;
    }


    public synchronized static GroupPrincipalImpl getLibraryAdministratorGroup() {
        return s_libraryAdministratorGroup;
    }

    synchronized static void setLibraryAdministratorGroup(GroupPrincipalImpl libraryAdministratorGroup) {
        s_libraryAdministratorGroup = libraryAdministratorGroup;
    }


    public synchronized static GroupPrincipalImpl getDeploymentAdministratorGroup() {
        return s_deploymentAdministratorGroup;
    }

    synchronized static void setDeploymentAdministratorGroup(GroupPrincipalImpl deploymentAdministratorGroup) {
        s_deploymentAdministratorGroup = deploymentAdministratorGroup;
    }


    public synchronized static GroupPrincipalImpl getDiagnosticsAdministratorGroup() {
        return s_diagnosticsAdministratorGroup;
    }

    synchronized static void setDiagnosticsAdministratorGroup(GroupPrincipalImpl diagnosticsAdministratorGroup) {
        s_diagnosticsAdministratorGroup = diagnosticsAdministratorGroup;
    }


    public synchronized static GroupPrincipalImpl getWebPlayerAdministratorGroup() {
        return s_webPlayerAdministratorGroup;
    }

    synchronized static void setWebPlayerAdministratorGroup(GroupPrincipalImpl webPlayerAdministratorGroup) {
        s_webPlayerAdministratorGroup = webPlayerAdministratorGroup;
    }


    public synchronized static GroupPrincipalImpl getSchedulingRoutingAdministratorGroup() {
        return s_schedulingRoutingAdministratorGroup;
    }

    synchronized static void setSchedulingRoutingAdministratorGroup(
        GroupPrincipalImpl schedulingRoutingAdministratorGroup) {
        s_schedulingRoutingAdministratorGroup = schedulingRoutingAdministratorGroup;
    }


    public synchronized static GroupPrincipalImpl getScriptAuthorGroup() {
        return s_scriptAuthorGroup;
    }

    synchronized static void setScriptAuthorGroup(GroupPrincipalImpl scriptAuthorGroup) {
        s_scriptAuthorGroup = scriptAuthorGroup;
    }


    public synchronized static GroupPrincipalImpl getCustomQueryAuthorGroup() {
        return s_customQueryAuthorGroup;
    }

    synchronized static void setCustomQueryAuthorGroup(GroupPrincipalImpl customQueryAuthorGroup) {
        s_customQueryAuthorGroup = customQueryAuthorGroup;
    }


    public synchronized static GroupPrincipalImpl getScheduledUpdatesUsersGroup() {
        return s_scheduledUpdatesUsersGroup;
    }

    synchronized static void setScheduledUpdatesUsersGroup(GroupPrincipalImpl scheduledUpdatesUsersGroup) {
        s_scheduledUpdatesUsersGroup = scheduledUpdatesUsersGroup;
    }


    public synchronized static GroupPrincipalImpl getAutomationServicesUsersGroup() {
        return s_automationServicesUsersGroup;
    }

    synchronized static void setAutomationServicesUsersGroup(GroupPrincipalImpl automationServicesUsersGroup) {
        s_automationServicesUsersGroup = automationServicesUsersGroup;

    }

    public synchronized static GroupPrincipalImpl getApiUserGroup() {
        return s_apiUserGroup;
    }

    synchronized static void setApiUserGroup(GroupPrincipalImpl apiUserGroup) {
        s_apiUserGroup = apiUserGroup;
    }


    public synchronized static GroupPrincipalImpl getImpersonatorGroup() {
        return s_impersonatorGroup;
    }

    synchronized static void setImpersonatorGroup(GroupPrincipalImpl impersonatorGroup) {
        s_impersonatorGroup = impersonatorGroup;
    }


    public synchronized static GroupPrincipalImpl getAnonymousUserGroup() {
        return s_anonymousUserGroup;
    }

    synchronized static void setAnonymousUserGroup(GroupPrincipalImpl anonymousUserGroup) {
        s_anonymousUserGroup = anonymousUserGroup;
    }


    public synchronized static GroupPrincipalImpl getSystemAccountGroup() {
        return s_systemAccountGroup;
    }

    synchronized static void setSystemAccountGroup(GroupPrincipalImpl systemAccountGroup) {
        s_systemAccountGroup = systemAccountGroup;
    }

}
