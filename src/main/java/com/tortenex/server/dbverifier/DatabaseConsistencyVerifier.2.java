package com.tortenex.server.dbverifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class DatabaseConsistencyVerifier {

    /**
     * The map's sets are typed by this empty base rather than by MSSQLDatabaseConstraint, so any
     * subclass of it can be stored in them.
     */
    private abstract static class DatabaseConstraint {}

    // Builds the expected constraints per table for Microsoft SQL Server, depending on the schema version.
    private static Map<String, Set<DatabaseConstraint>> createDatabaseConstraintsMSSQL(int schemaVersion) {
        // Keys are upper-case table names. A table that exists only from some version on gets no
        // key at all below that version, not an empty set. HashMap iteration order is unspecified,
        // so nothing should rely on the order tables are put here.
        Map<String, Set<DatabaseConstraint>> databaseConstraints = new HashMap<String, Set<DatabaseConstraint>>();
        Set<DatabaseConstraint> expectedConstraints;

        // A fresh set is created before each put because the map stores the set itself. Clearing
        // and refilling one shared set would change every table already added.
        expectedConstraints = new HashSet<DatabaseConstraint>();
        // The type codes match the type column of SQL Server's sys.objects: PK primary key, UQ
        // unique, C check, F foreign key. The two-argument form is used for every type except F. F
        // entries also give the referenced table.
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_NAMES_PK", "PK"));
        databaseConstraints.put("LICENSE_NAMES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_OBJECTS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("USERS_PREFERENCE_OBJECTS_FK1", "F", false, "USERS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS_PREFERENCE_OBJECTS_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("PREFERENCE_OBJECTS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("LIC_FUNS_LIC_ORIGIN_FK1", "F", false, "LICENSE_FUNCTIONS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_PKGS_LIC_ORIGIN_FK1", "F", false, "DEP_PACKAGES"));
        databaseConstraints.put("LICENSE_ORIGIN", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("EXCLUDED_FUNCTIONS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("LIC_FUNS_EXCL_FUNS_FK1", "F", false, "LICENSE_FUNCTIONS"));
        databaseConstraints.put("EXCLUDED_FUNCTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("CUSTOMIZED_LICENSES_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_NAMES_CUST_LIC_FK1", "F", false, "LICENSE_NAMES"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS_CUSTOMIZED_LICENSES_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("CUSTOMIZED_LICENSES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_FUNCTIONS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_FUNCTIONS_UC1", "UQ"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_NAMES_LIC_FUNS_FK1", "F", false, "LICENSE_NAMES"));
        databaseConstraints.put("LICENSE_FUNCTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_VALUES_UC1", "UQ"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_KEY_VALUES_FK1", "F", false, "PREFERENCE_KEYS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("USERS_PREFERENCE_VALUES_FK1", "F", false, "USERS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS_PREFERENCE_VALUES_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("PREFERENCE_VALUES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREA_ALLOWED_GRP_PK", "PK"));
        // The constraint name stays the same across version 47; only its referenced table moves
        // from DEP_AREAS to DEP_AREAS_DEF. DEP_AREAS_DEF gets its own entry from 47 on, and
        // DEP_AREAS gains a key to it in the same version.
        if (schemaVersion < 47) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_AREA_ID_FK1", "F", false, "DEP_AREAS"));
        }
        else {
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_AREA_ID_FK1", "F", false, "DEP_AREAS_DEF"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS__GROUP_ID_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("DEP_AREA_ALLOWED_GRP", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        // Named check constraints, type C, are expected only from version 22 in every table that
        // has one here, including LIB_ITEM_TYPES' unique constraint. Below 22 those tables expect
        // only their keys.
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("GROUP_MEMBERS_XOR", "C"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint("USERS_GROUP_MEMBERS_FK1", "F", false, "USERS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUP_ID_FK2", "F", false, "GROUPS"));
        databaseConstraints.put("GROUP_MEMBERS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("USERS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("USERS_UC1", "UQ"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS_USERS_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("USERS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS_PK", "PK"));
        databaseConstraints.put("GROUPS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_PK", "PK"));
        if (schemaVersion >= 47) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_DEF_FK1", "F", false, "DEP_AREAS_DEF"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_DIST_AREA_DIST_ID_FK1", "F", false, "DEP_DISTRIBUTIONS"));
        databaseConstraints.put("DEP_AREAS", expectedConstraints);

        // DEP_AREAS_DEF is a key only from 47, matching the two references to it above that switch
        // on at the same version.
        if (schemaVersion >= 47) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_DEF_PK", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_DEF_UC1", "UQ"));
            databaseConstraints.put("DEP_AREAS_DEF", expectedConstraints);
        }

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_DISTRIBUTION_CONTENTS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_PACKAGES_PACKAGE_ID_FK1", "F", false, "DEP_PACKAGES"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_DISTRIBUTIONS_DIST_ID_FK1", "F", false, "DEP_DISTRIBUTIONS"));
        databaseConstraints.put("DEP_DISTRIBUTION_CONTENTS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_DISTRIBUTIONS_PK", "PK"));
        databaseConstraints.put("DEP_DISTRIBUTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_PACKAGES_PK_UC1", "UQ"));
        databaseConstraints.put("DEP_PACKAGES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_KEYS_PK", "PK"));
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_KEYS_UC1", "UQ"));
        databaseConstraints.put("PREFERENCE_KEYS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        // From here on, most library tables pass a null name and true, where the named entries
        // above pass false. No constraint name is fixed for these entries in this map.
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("LIB_ITEM_TYPES_CONSTRAINT", "UQ"));
        }
        databaseConstraints.put("LIB_ITEM_TYPES", expectedConstraints);
        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("LIB_ITEMS_PARENT_NEQ_ITEM", "C"));
        }
        // These three entries share a null name and the type F, and differ only in the referenced
        // table. They remain three members of the HashSet only as long as MSSQLDatabaseConstraint
        // equality takes the referenced table into account. The same holds for the unnamed foreign
        // keys of LIB_DATA and LIB_ACCESS.
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "USERS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEMS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEM_TYPES"));
        databaseConstraints.put("LIB_ITEMS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();

        expectedConstraints.add(new MSSQLDatabaseConstraint("FK_LIB_PROPERTIES_LIB_ITEM", "F", false, "LIB_ITEMS"));
        databaseConstraints.put("LIB_PROPERTIES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("FK_LIB_WORDS_LIB_ITEM", "F", false, "LIB_ITEMS"));
        databaseConstraints.put("LIB_WORDS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        databaseConstraints.put("LIB_CONTENT_TYPES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        databaseConstraints.put("LIB_CONTENT_ENCODINGS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        databaseConstraints.put("LIB_CHARACTER_ENCODINGS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEMS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_CONTENT_TYPES"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_CONTENT_ENCODINGS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_CHARACTER_ENCODINGS"));
        databaseConstraints.put("LIB_DATA", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("LIB_ACCESS_UC1", "UQ"));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("LIB_ACCESS_XOR", "C"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEMS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "USERS"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "GROUPS"));
        databaseConstraints.put("LIB_ACCESS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("RESOLVED_DEP_NEQ_REQ", "C"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEMS"));
        databaseConstraints.put("LIB_RESOLVED_DEPEND", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("UNRESOLVED_DEP_NEQ_REQ", "C"));
        }
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEMS"));
        databaseConstraints.put("LIB_UNRESOLVED_DEPEND", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        databaseConstraints.put("LIB_APPLICATIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "PK", true, null));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_ITEM_TYPES"));
        expectedConstraints.add(new MSSQLDatabaseConstraint(null, "F", true, "LIB_APPLICATIONS"));
        databaseConstraints.put("LIB_VISIBLE_TYPES", expectedConstraints);

        // This test and the one below are exact complements, so exactly one group is present.
        // Version 32 yields CONFIGURATION and ADMIN_LOGIN. Version 33 yields
        // SERVER_CONFIGURATIONS, CONFIG_HISTORY and LIFECYCLE_EVENTS instead.
        if (schemaVersion < 33) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_CONFIGURATION", "PK"));
            databaseConstraints.put("CONFIGURATION", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_ADMIN_LOGIN", "PK"));
            databaseConstraints.put("ADMIN_LOGIN", expectedConstraints);
        }

        if (schemaVersion >= 33) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SERVER_CONFIGURATIONS", "PK"));
            databaseConstraints.put("SERVER_CONFIGURATIONS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_CONFIG_HISTORY", "PK"));
            // CONFIG_HISTORY references SERVER_CONFIGURATIONS, which is defined in the same
            // version block, so both appear together from 33 on.
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_CONFIG_HISTORY_CONFIG_HASH", "F", false, "SERVER_CONFIGURATIONS"));
            databaseConstraints.put("CONFIG_HISTORY", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_LIFECYCLE_EVENTS", "PK"));
            // LIFECYCLE_EVENTS exists from 33 but gains its NODES key only at 126. This is the
            // same version at which NODES itself gains its SITES key.
            if (schemaVersion >= 126) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_LIFECYCLE_EVENTS_NODE_ID", "F", false, "NODES"));
            }
            databaseConstraints.put("LIFECYCLE_EVENTS", expectedConstraints);
        }
        // The tables from here through NODE_AUTH_REQUEST exist only from version 93. The nested
        // thresholds inside (109, 126, 135, 163, 191, 195) add or drop single constraints on these
        // tables. They only take effect once this outer test has passed.
        if (schemaVersion >= 93) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PERSISTENT_SESSIONS_PK", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_USERS_USER_ID", "F", false, "USERS"));
            databaseConstraints.put("PERSISTENT_SESSIONS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_JOB_SCHEDULES", "PK"));
            // Below 109, JOB_SCHEDULES, JOB_INSTANCES and ROUTING_RULES each reference
            // JOB_DEFINITIONS, and JOB_TASKS references DIST_LIST_ENTRIES. All of these drop out
            // at the same threshold. Changing one threshold without the others would give a
            // version with a mixed set.
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_SCHEDULES_DEFINITIONS", "F", false, "JOB_DEFINITIONS"));
            }
            if (schemaVersion >= 195) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_SCHEDULES_SITE_ID", "F", false, "SITES"));
            }
            databaseConstraints.put("JOB_SCHEDULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_JOB_INSTANCES", "PK"));
            // At 109 the JOB_DEFINITIONS key is replaced by one to ROUTING_RULES. The site key
            // from 163 is expected only on this post-109 branch.
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOBS_JOB_DEFINITIONS", "F", false, "JOB_DEFINITIONS"));
            }
            else {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOBS_ROUTING_RULES", "F", false, "ROUTING_RULES"));
                if (schemaVersion >= 163) {
                    expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_INSTANCES_SITE_ID", "F", false, "SITES"));
                }
            }
            databaseConstraints.put("JOB_INSTANCES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_JOB_TASKS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_TASKS_JOBS", "F", false, "JOB_INSTANCES"));
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_TASKS_DIST_LIST_ENTRIES", "F", false, "DIST_LIST_ENTRIES"));
            }
            databaseConstraints.put("JOB_TASKS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_ROUTING_RULES", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("ROUTING_RULES_UC1", "UQ"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("ROUTING_RULES_UC2", "UQ"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_LIB_ITEMS", "F", false, "LIB_ITEMS"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_GROUPS", "F", false, "GROUPS"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_USERS", "F", false, "USERS"));
            // At 191 the SERVICE_ATTRIBUTES key gives way to the RESOURCE_POOLS key further down.
            // RESOURCE_POOLS is added as a table in the >= 191 block, so both ends agree. Example:
            // version 190 expects FK_ROUT_RULES_SERVICE_ATTRS and version 191 expects
            // FK_ROUT_RULES_RES_POOLS, never both.
            if (schemaVersion < 191) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_SERVICE_ATTRS", "F", false, "SERVICE_ATTRIBUTES"));
            }
            expectedConstraints.add(new MSSQLDatabaseConstraint("ROUTING_RULES_STATUS", "C"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("ROUTING_RULES_TYPES", "C"));
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_JOB_DEFS", "F", false, "JOB_DEFINITIONS"));
            }
            if (schemaVersion >= 163) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUTING_RULES_SITE_ID", "F", false, "SITES"));
            }
            if (schemaVersion >= 191) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_RES_POOLS", "F", false, "RESOURCE_POOLS"));
            }
            databaseConstraints.put("ROUTING_RULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SERVICE_ATTRIBUTES", "PK"));
            // The SERVICE_ATTRIBUTE_TYPES check exists only below 109. From 109 on,
            // SERVICE_ATTRIBUTES expects just its primary key.
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("SERVICE_ATTRIBUTE_TYPES", "C"));
            }
            databaseConstraints.put("SERVICE_ATTRIBUTES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_SERVICES_ATTRIBUTES", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NSA_SA", "F", false, "SERVICE_ATTRIBUTES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NSA_NS", "F", false, "NODE_SERVICES"));
            databaseConstraints.put("NODE_SERVICES_ATTRIBUTES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODES", "PK"));
            if (schemaVersion >= 126) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODES_SITE_ID", "F", false, "SITES"));
            }
            // NODES and NODE_SERVICES both gain a DEP_AREAS_DEF key at 135. NODE_SERVICES_PKGS is
            // added as a table in that version too.
            if (schemaVersion >= 135) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODES_AREA_ID", "F", false, "DEP_AREAS_DEF"));
            }
            databaseConstraints.put("NODES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_SERVICE_TYPES", "PK"));
            databaseConstraints.put("NODE_SERVICE_TYPES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_SERVICES", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODE_ID_NODES", "F", false, "NODES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_SERVICE_TYPE_NODE_SVCS_TYPE", "F", false, "NODE_SERVICE_TYPES"));
            if (schemaVersion >= 135) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODE_SERVICES_AREA_ID", "F", false, "DEP_AREAS_DEF"));
            }
            databaseConstraints.put("NODE_SERVICES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_AUTH_REQUEST", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ID_NODES", "F", false, "NODES"));
            databaseConstraints.put("NODE_AUTH_REQUEST", expectedConstraints);
        }
        // NODE_EVENT_BUS and NODE_STATUS reference NODES and NODE_SERVICES, which are put only
        // when the version is at least 93. Any version of 109 or more always has them.
        if (schemaVersion >= 109) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_EVENT_BUS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODE_ID_EVENT_BUS", "F", false, "NODES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_USERS_ID_EVENT_BUS", "F", false, "USERS"));
            databaseConstraints.put("NODE_EVENT_BUS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_STATUS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_FROM_ID_NODE_STATUS", "F", false, "NODES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_TO_ID_NODE_STATUS", "F", false, "NODES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_SERVICE_ID_NODE_STATUS", "F", false, "NODE_SERVICES"));
            // NODE_STATUS exists from 109, but its unique constraint NODE_STATUS_ITEM is expected
            // only from 213.
            if (schemaVersion >= 213) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("NODE_STATUS_ITEM", "UQ"));
            }
            databaseConstraints.put("NODE_STATUS", expectedConstraints);
        }
        if (schemaVersion >= 113) {
            // Adds to the set already stored for JOB_INSTANCES instead of making a new one, so it
            // depends on the schemaVersion >= 93 block having put that key first. Every version of
            // 113 or more passes that test. Moving this block above it, or raising that threshold
            // past 113, makes get return null and the add throw a NullPointerException. Example:
            // at version 163, JOB_INSTANCES ends with five entries: PK_JOB_INSTANCES,
            // FK_JOBS_ROUTING_RULES, FK_JOB_INSTANCES_SITE_ID, JOB_INSTANCES_TYPES and
            // FK_JOB_INSTANCES_SCHEDULES. At version 100 it holds only PK_JOB_INSTANCES and
            // FK_JOBS_JOB_DEFINITIONS.
            expectedConstraints = databaseConstraints.get("JOB_INSTANCES");
            expectedConstraints.add(new MSSQLDatabaseConstraint("JOB_INSTANCES_TYPES", "C"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_INSTANCES_SCHEDULES", "F", false, "JOB_SCHEDULES"));
        }
        // SCHEDULED_UPDATES_SETTINGS and RULES_SCHEDULES reference ROUTING_RULES and
        // JOB_SCHEDULES, which come from the 93 block. Every version of 121 or more includes that
        // block.
        if (schemaVersion >= 121) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("CERTIFICATES_PK", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_CERTIFICATES_NODE_ID_NODES", "F", false, "NODES"));
            databaseConstraints.put("CERTIFICATES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SCHEDULED_UPDATES_SETTINGS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_SUS_RR", "F", false, "ROUTING_RULES"));
            databaseConstraints.put("SCHEDULED_UPDATES_SETTINGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_RULES_SCHEDULES", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_RS_RR", "F", false, "ROUTING_RULES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_RS_JS", "F", false, "JOB_SCHEDULES"));
            databaseConstraints.put("RULES_SCHEDULES", expectedConstraints);
        }
        // NODE_SERVER_INFO expects only a foreign key and no primary key. An empty check here
        // would not mean the table is missing from the map.
        if (schemaVersion >= 126) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NODE_SERVER_INFO_ID_NODES", "F", false, "NODES"));
            databaseConstraints.put("NODE_SERVER_INFO", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SERVICE_CONFIGS", "PK"));
            databaseConstraints.put("SERVICE_CONFIGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_ACTIVE_SERVICE_CONFIGS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_A_S_C_SERVICE_ID", "F", false, "NODE_SERVICES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_A_S_C_CONFIG_ID", "F", false, "SERVICE_CONFIGS"));
            databaseConstraints.put("ACTIVE_SERVICE_CONFIGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SITE_SERVICE_CONFIGS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_SSC_SITE_ID", "F", false, "SITES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_SSC_CONFIG_ID", "F", false, "SERVICE_CONFIGS"));
            databaseConstraints.put("SITE_SERVICE_CONFIGS", expectedConstraints);
        }
        if (schemaVersion >= 135) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODE_SERVICES_PKGS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NSPKGS_NODE_SERVICES_ID", "F", false, "NODE_SERVICES"));
            databaseConstraints.put("NODE_SERVICES_PKGS", expectedConstraints);
        }
        if (schemaVersion >= 191) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_RESOURCE_POOLS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_RESOURCE_POOLS_SITES", "F", false, "SITES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("RESOURCE_POOLS_UC1", "UQ"));
            databaseConstraints.put("RESOURCE_POOLS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_NODES_RESOURCE_POOLS", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NSRP_NS", "F", false, "NODE_SERVICES"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_NSRP_RP", "F", false, "RESOURCE_POOLS"));
            databaseConstraints.put("NODE_SERVICES_RESOURCE_POOLS", expectedConstraints);
        }
        // The OAuth tables expect only their primary keys, and only from version 176.
        if (schemaVersion >= 176) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("OAUTH2_AUTH_CODES_PK", "PK"));
            databaseConstraints.put("OAUTH2_AUTH_CODES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("OAUTH2_ACCESS_TOKENS_PK", "PK"));
            databaseConstraints.put("OAUTH2_ACCESS_TOKENS", expectedConstraints);
        }
        // A new map with new sets is built on every call. A caller may change the result without
        // affecting the next call, and a negative or very small version simply yields the base set
        // of tables.
        return databaseConstraints;
    }
}
