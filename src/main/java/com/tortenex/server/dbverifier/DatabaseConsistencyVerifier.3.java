package com.tortenex.server.dbverifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the expected schema constraints per table and schema version. The class is final and only
 * static members appear here.
 */
public final class DatabaseConsistencyVerifier {

    /**
     * Empty abstract base for expected constraints. The sets and the map are typed to it, so
     * OracleDatabaseConstraint must be a subtype for the adds to compile.
     */
    private abstract static class DatabaseConstraint {
    }

    /**
     * Builds the expected Oracle constraints for each table, keyed by table name,
     * for the given schema version.
     */
    private static Map<String, Set<DatabaseConstraint>> createDatabaseConstraintsOracle(int schemaVersion) {
        // Keys are upper-case table names, and a table with no key is not expected at that
        // version. Any int is accepted as the version, with no bounds check. Below 22 the smallest
        // set is built; above the highest threshold used here (195) every conditional constraint
        // is included.
        Map<String, Set<DatabaseConstraint>> databaseConstraints = new HashMap<String, Set<DatabaseConstraint>>();
        Set<DatabaseConstraint> expectedConstraints = new HashSet<DatabaseConstraint>();
        // Arguments used throughout: a constraint name or null, an Oracle constraint type code (C
        // check, P primary key, R foreign key, U unique), a check condition or null, and a flag.
        // The flag is true exactly for the unnamed IS NOT NULL checks and false for every named
        // constraint. P, R and U entries are identified by name only and always pass a null
        // condition.
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TORTENEX_VERSION\" IS NOT NULL", true));
        // SCHEMA_VERSION not-null is expected from version 22. Version 21 and lower expect only
        // the TORTENEX_VERSION check.
        if (schemaVersion >= 22) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SCHEMA_VERSION\" IS NOT NULL", true));
        }
        databaseConstraints.put("SN_VERSION", expectedConstraints);

        // Every table gets a fresh set before it is filled. The map keeps a reference to the set
        // passed to put, so adding to this variable without reassigning it first would silently
        // extend the previous table's expectations.
        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_NAMES_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_NAME\" IS NOT NULL", true));
        databaseConstraints.put("LICENSE_NAMES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_OBJECTS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CLASS_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"OBJECT_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_PREFERENCE_OBJECTS_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("USERS_PREFERENCE_OBJECTS_FK1", "R", null, false));
        databaseConstraints.put("PREFERENCE_OBJECTS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ASSEMBLY_QUALIFIED_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_FUNCTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_PKGS_LIC_ORIGIN_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIC_FUNS_LIC_ORIGIN_FK1", "R", null, false));
        databaseConstraints.put("LICENSE_ORIGIN", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("EXCLUDED_FUNCTIONS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CUSTOMIZED_LICENSE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_FUNCTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("CUSTOMIZED_LIC_EXCLUDED_FN_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIC_FUNS_EXCL_FUNS_FK1", "R", null, false));
        databaseConstraints.put("EXCLUDED_FUNCTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("CUSTOMIZED_LICENSES_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CUSTOMIZED_LICENSE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_CUSTOMIZED_LICENSES_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_NAMES_CUST_LIC_FK1", "R", null, false));
        databaseConstraints.put("CUSTOMIZED_LICENSES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_FUNCTIONS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_FUNCTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_FUNCTION_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_FUNCTIONS_UC1", "U", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_NAMES_LIC_FUNS_FK1", "R", null, false));
        databaseConstraints.put("LICENSE_FUNCTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LAST_MODIFIED\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PREFERENCE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_VALUES_UC1", "U", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_PREFERENCE_VALUES_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("USERS_PREFERENCE_VALUES_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_KEY_VALUES_FK1", "R", null, false));
        databaseConstraints.put("PREFERENCE_VALUES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREA_ALLOWED_GRP_PK", "P", null, false));
        // Exactly one of the FILE_ROOT and AREA_ID checks applies: FILE_ROOT below 47, AREA_ID
        // from 47. The two conditions split on the same boundary and must stay complementary.
        if (schemaVersion < 47) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"FILE_ROOT\" IS NOT NULL", true));
        }
        if (schemaVersion >= 47) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"AREA_ID\" IS NOT NULL", true));
        }
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS__GROUP_ID_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_AREA_ID_FK1", "R", null, false));
        databaseConstraints.put("DEP_AREA_ALLOWED_GRP", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERS_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUP_ID_FK2", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("USERS_GROUP_MEMBERS_FK1", "R", null, false));
        if (schemaVersion >= 93) {
            // From version 93 the XOR rule gains a third branch that lets one fixed GROUP_ID value
            // pass regardless of the two member columns. The literal, the double-quoted column
            // names, the parentheses and the spacing are all part of the expected condition text,
            // so editing any of them changes what is expected.
            expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERS_XOR", "C", "("+
            		 "\"MEMBER_USER_ID\" is null and \"MEMBER_GROUP_ID\" is not null)"+
            		" or ("+
            		"\"MEMBER_USER_ID\" is not null and \"MEMBER_GROUP_ID\" is null)"+
                     " or (\"GROUP_ID\" = '19e7e430-9997-11da-fbc4-0010ac110215')", false));
        } else if (schemaVersion >= 22){
            // For versions 22 to 92 the same rule has only the two XOR branches. Below 22 no
            // GROUP_MEMBERS_XOR is expected at all.
            expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERS_XOR", "C", "("+
            		 "\"MEMBER_USER_ID\" is null and \"MEMBER_GROUP_ID\" is not null)"+
            		" or ("+
            		"\"MEMBER_USER_ID\" is not null and \"MEMBER_GROUP_ID\" is null)", false));
        }

        databaseConstraints.put("GROUP_MEMBERS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("USERS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"USER_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"USER_NAME\" IS NOT NULL", true));
        // The unique constraint switches after 37 inclusive, and the not-null checks below start
        // at 37 inclusive. Version 37 therefore expects USERS_UC1 together with the DISPLAY_NAME,
        // DOMAIN_NAME and ENABLED checks. Versions 38 and up expect USERS_NAME_DOMAIN_UIDX instead
        // of USERS_UC1.
        if (schemaVersion <= 37) {
        	expectedConstraints.add(new OracleDatabaseConstraint("USERS_UC1", "U", null, false));
        } else {
        	expectedConstraints.add(new OracleDatabaseConstraint("USERS_NAME_DOMAIN_UIDX", "U", null, false));
        }
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_USERS_FK1", "R", null, false));
        if (schemaVersion >= 37) {
        	// These conditions name the column without double quotes, while the older checks quote
        	// it. The two spellings are different strings and are kept as written.
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DISPLAY_NAME IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DOMAIN_NAME IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "ENABLED IS NOT NULL", true));
        }
        databaseConstraints.put("USERS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_GROUPS_FK1", "R", null, false));
        // UNIQUE_GROUP_NAME is expected only at exactly version 37, and from 38
        // GROUPS_NAME_DOMAIN_UIDX replaces it. Below 37, GROUPS expects no unique constraint at
        // all.
        if (schemaVersion == 37) {
        	expectedConstraints.add(new OracleDatabaseConstraint("UNIQUE_GROUP_NAME", "U", null, false));
        }
        if (schemaVersion >= 38) {
        	expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_NAME_DOMAIN_UIDX", "U", null, false));
        }
        if (schemaVersion >= 37) {
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DISPLAY_NAME IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DOMAIN_NAME IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONNECTED IS NOT NULL", true));
        }
        databaseConstraints.put("GROUPS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DISTRIBUTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DEPLOYMENT_TIME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"AREA_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_DIST_AREA_DIST_ID_FK1", "R", null, false));
        // The FILE_ROOT check applies below 47. From 47 the DEP_AREAS_DEF_FK1 foreign key is
        // expected instead, matching the DEP_AREAS_DEF table added from the same version.
        if (schemaVersion < 47) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"FILE_ROOT\" IS NOT NULL", true));
        }
        if (schemaVersion >= 47) {
            expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_DEF_FK1", "R", null, false));
        }
        databaseConstraints.put("DEP_AREAS", expectedConstraints);

        // DEP_AREAS_DEF has no entry below 47.
        if (schemaVersion >= 47) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_DEF_PK", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"AREA_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DEP_AREA_NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"IS_DEFAULT_AREA\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_DEF_UC1", "U", null, false));
            databaseConstraints.put("DEP_AREAS_DEF", expectedConstraints);
        }

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_DISTRIBUTION_CONTENTS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PACKAGE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DISTRIBUTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_DISTRIBUTIONS_DIST_ID_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_PACKAGES_PACKAGE_ID_FK1", "R", null, false));
        databaseConstraints.put("DEP_DISTRIBUTION_CONTENTS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_DISTRIBUTIONS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DISTRIBUTION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"MODIFIED_DATE\" IS NOT NULL", true));
        databaseConstraints.put("DEP_DISTRIBUTIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PACKAGE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERIE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ZIP\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"MODIFIED_DATE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"VERSION\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("DEP_PACKAGES_PK_UC1", "U", null, false));
        databaseConstraints.put("DEP_PACKAGES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_KEYS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CATEGORY_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PREFERENCE_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CLASS_TYPE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PREFERENCE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_KEYS_UC1", "U", null, false));
        databaseConstraints.put("PREFERENCE_KEYS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_LIB_ITEM_TYPES", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LABEL\" IS NOT NULL", true));
        // CATEGORY_LABEL is expected below 22. From 22 it is replaced by the LABEL_PREFIX and
        // DISPLAY_NAME checks.
        if (schemaVersion < 22) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CATEGORY_LABEL\" IS NOT NULL", true));
        } else {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LABEL_PREFIX\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DISPLAY_NAME\" IS NOT NULL", true));
        }
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"IS_CONTAINER\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEM_TYPES_CONSTRAINT", "U", null, false));
        databaseConstraints.put("LIB_ITEM_TYPES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_LIB_CONTENT_TYPES", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONTENT_TYPE\" IS NOT NULL", true));
        databaseConstraints.put("LIB_CONTENT_TYPES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_LIB_CONTENT_ENCODINGS", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ENCODING_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONTENT_ENCODING\" IS NOT NULL", true));
        databaseConstraints.put("LIB_CONTENT_ENCODINGS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_LIB_CHARACTER_ENCODINGS", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ENCODING_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CHARACTER_ENCODING\" IS NOT NULL", true));
        databaseConstraints.put("LIB_CHARACTER_ENCODINGS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_ITEM_ID", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TITLE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_TYPE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CREATED\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"MODIFIED\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONTENT_SIZE\" IS NOT NULL", true));
        // HIDDEN not-null is expected from version 30.
        if (schemaVersion >= 30) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"HIDDEN\" IS NOT NULL", true));
        }
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ITEM_ITEM_TYPE", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEM_USER_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEM_USER_FK2", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ITEM_PARENT_ID", "R", null, false));
        // The guard that an item is not its own parent is expected from version 22.
        if (schemaVersion >= 22) {
            expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEMS_PARENT_NEQ_ITEM", "C",
                                                                 "\"ITEM_ID\" != \"PARENT_ID\"",
                                                                 false));
        }
        databaseConstraints.put("LIB_ITEMS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_LIB_DATA_ITEM_ID", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DATA\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_DATA_ITEM_ID", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_DATA_CONTENT_TYPE", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_DATA_CONTENT_ENCODING", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_DATA_CHARACTER_ENCODING", "R", null, false));
        databaseConstraints.put("LIB_DATA", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PROPERTY_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PROPERTY_VALUE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_PROPERTIES_LIB_ITEM", "R", null, false));
        databaseConstraints.put("LIB_PROPERTIES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PROPERTY\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"WORD\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_WORDS_LIB_ITEM", "R", null, false));
        databaseConstraints.put("LIB_WORDS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PERMISSION\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ACCESS_LIB_ITEM", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ACCESS_USER", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ACCESS_GROUPS", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ACCESS_UC1", "U", null, false));
        if (schemaVersion >= 22) {
            // The line breaks, tabs and trailing spaces are part of the expected condition, unlike
            // the single-line conditions elsewhere. Collapsing the whitespace gives a different
            // expected value.
            expectedConstraints.add(new OracleDatabaseConstraint("LIB_ACCESS_XOR", "C",
                                                                 "\n"+
                                                                 "\t(\"USER_ID\" is null and \"GROUP_ID\" is not null) \n"+
                                                                 "\tor \n"+
                                                                 "\t(\"USER_ID\" is not null and \"GROUP_ID\" is null) "
                                     , false));
        }
        databaseConstraints.put("LIB_ACCESS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_RESOLVED_DEPEND_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DEPENDENT_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"REQUIRED_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CASCADING_DELETE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_RESOLVED_DEPEND_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_RESOLVED_DEPEND_FK2", "R", null, false));
        // Same version-22 rule as on LIB_ITEMS: a row may not depend on itself.
        if (schemaVersion >= 22) {
            expectedConstraints.add(new OracleDatabaseConstraint("RESOLVED_DEP_NEQ_REQ", "C",
                                                                 "\"DEPENDENT_ID\" != \"REQUIRED_ID\"",
                                                                 false));
        }
        databaseConstraints.put("LIB_RESOLVED_DEPEND", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_UNRESOLVED_DEPEND_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DEPENDENT_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"REQUIRED_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CASCADING_DELETE\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_UNRESOLVED_DEPEND_FK1", "R", null, false));
        if (schemaVersion >= 22) {
            expectedConstraints.add(new OracleDatabaseConstraint("UNRESOLVED_DEP_NEQ_REQ", "C",
                                                                 "\"DEPENDENT_ID\" != \"REQUIRED_ID\"",
                                                                 false));
        }
        databaseConstraints.put("LIB_UNRESOLVED_DEPEND", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_APPLICATIONS", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"APPLICATION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"APPLICATION_NAME\" IS NOT NULL", true));
        databaseConstraints.put("LIB_APPLICATIONS", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PK_VISIBLE_TYPES", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"APPLICATION_ID\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_VISIBLE_TYPES01", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_VISIBLE_TYPES02", "R", null, false));
        databaseConstraints.put("LIB_VISIBLE_TYPES", expectedConstraints);

        // This block and the next are mutually exclusive on 33. CONFIGURATION and ADMIN_LOGIN are
        // expected below 33; SERVER_CONFIGURATIONS, CONFIG_HISTORY and LIFECYCLE_EVENTS from 33.
        if (schemaVersion < 33) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_CONFIGURATION", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ITEM_NAME\" IS NOT NULL", true));
            databaseConstraints.put("CONFIGURATION", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_ADMIN_LOGIN", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONTEXT_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"USER_NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"HOST_NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"REMOTE_ADDRESS\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LOGIN_TIME\" IS NOT NULL", true));
            databaseConstraints.put("ADMIN_LOGIN", expectedConstraints);
        }

        if (schemaVersion >= 33) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SERVER_CONFIGURATIONS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_HASH\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_DATE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_VERSION\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_DESCRIPTION\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_CONTENT\" IS NOT NULL", true));
            databaseConstraints.put("SERVER_CONFIGURATIONS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_CONFIG_HISTORY", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_CONFIG_HISTORY_CONFIG_HASH", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_HASH\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_DATE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CONFIG_COMMENT\" IS NOT NULL", true));
            databaseConstraints.put("CONFIG_HISTORY", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_LIFECYCLE_EVENTS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVER_NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVER_IP\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVER_VERSION\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"EVENT_DATE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"EVENT_NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"IS_PRIMUS\" IS NOT NULL", true));
            // Nested inside the 33 block, which is harmless because any version at or above 126 or
            // 193 is also at or above 33.
            if (schemaVersion >= 126) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_LIFECYCLE_EVENTS_NODE_ID", "R", null, false));
            }
            if (schemaVersion >= 193) {
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"IS_SITE_PRIMUS\" IS NOT NULL", true));
            }
            databaseConstraints.put("LIFECYCLE_EVENTS", expectedConstraints);
        }

        // None of the tables from here through NODE_AUTH_REQUEST have entries below version 93.
        if (schemaVersion >= 93) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PERSISTENT_SESSIONS_PK", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SESSION_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"USER_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TOKEN_HASH\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"VALID_UNTIL\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_USERS_USER_ID", "R", null, false));
            databaseConstraints.put("PERSISTENT_SESSIONS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_JOB_SCHEDULES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            // Below 109 a schedule references a job definition. Versions 109 to 194 expect only
            // the primary key and the ID check, and from 195 a site foreign key is added.
            if (schemaVersion < 109) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_SCHEDULES_DEFINITIONS", "R", null, false));
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"JOB_DEFINITION_ID\" IS NOT NULL", true));
            }
            if (schemaVersion >= 195) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_SCHEDULES_SITE_ID", "R", null, false));
            }
            databaseConstraints.put("JOB_SCHEDULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_JOB_INSTANCES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"INSTANCE_ID\" IS NOT NULL", true));
            // From 109 job instances reference routing rules; below 109 they reference job
            // definitions. The site foreign key applies from 163. The TYPE checks and schedule
            // foreign key are added further down, from 113.
            if (schemaVersion >= 109) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_JOBS_ROUTING_RULES", "R", null, false));
                // The ROUTING_RULE_ID not-null check is expected only at exactly version 109.
                // Later versions keep FK_JOBS_ROUTING_RULES but not this check.
                if (schemaVersion == 109) {
                    expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ROUTING_RULE_ID\" IS NOT NULL", true));
                }
                if (schemaVersion >= 163) {
                    expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_INSTANCES_SITE_ID", "R", null, false));
                }
            } else {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_JOBS_JOB_DEFINITIONS", "R", null, false));
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"DEFINITION_ID\" IS NOT NULL", true));
            }
            databaseConstraints.put("JOB_INSTANCES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_JOB_TASKS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_TASKS_JOBS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TASK_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"JOB_ID\" IS NOT NULL", true));
            // The distribution-list foreign key on tasks is expected only below 109.
            if (schemaVersion < 109) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_TASKS_DIST_LIST_ENTRIES", "R", null, false));
            }
            databaseConstraints.put("JOB_TASKS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_ROUTING_RULES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_UC1", "U", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_UC2", "U", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_LIB_ITEMS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_GROUPS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_USERS", "R", null, false));
            // The service-attribute foreign key is expected below 191 and the resource-pool one
            // from 191. They swap at the same version that adds the RESOURCE_POOLS table, so the
            // two thresholds must move together.
            if(schemaVersion < 191) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_SERVICE_ATTRS", "R", null, false));
            }
            // This boundary is inclusive, so version 126 still expects the two-state STATUS check
            // even though the other 126 changes already apply. The three-state check is expected
            // from 127.
            if (schemaVersion <= 126) {
            	expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_STATUS", "C", "(STATUS = 0) or (STATUS = 1)", false));
            } else {
            	expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_STATUS", "C", "(STATUS = 0) or (STATUS = 1) or (STATUS = 2)", false));
            }
            expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_TYPES", "C", "(TYPE = 'R') or (TYPE = 'D')", false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"STATUS\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PRIORITY\" IS NOT NULL", true));
            // ATTRIBUTE_ID not-null is expected only below 121.
            if (schemaVersion < 121) {
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ATTRIBUTE_ID\" IS NOT NULL", true));
            }
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            // The job-definition foreign key on routing rules is expected only below 109, in line
            // with JOB_SCHEDULES and JOB_INSTANCES.
            if (schemaVersion < 109) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_JOB_DEFS", "R", null, false));
            }
            if (schemaVersion >= 163) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUTING_RULES_SITE_ID", "R", null, false));
            }
            if (schemaVersion >= 191) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_RES_POOLS", "R", null, false));
            }
            databaseConstraints.put("ROUTING_RULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SERVICE_ATTRIBUTES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ATTRIBUTE_TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"VALUE\" IS NOT NULL", true));
            // The ATTRIBUTE_TYPE value check is expected only below 109; from 109 any value passes
            // the expected set.
            if (schemaVersion < 109) {
                expectedConstraints.add(new OracleDatabaseConstraint("SERVICE_ATTRIBUTE_TYPES", "C", "(ATTRIBUTE_TYPE = 'ROUTING_LABEL') or (ATTRIBUTE_TYPE = 'ALIAS') or (ATTRIBUTE_TYPE = 'CONFIG')", false));
            }
            databaseConstraints.put("SERVICE_ATTRIBUTES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_SERVICES_ATTRIBUTES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NSA_SA", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NSA_NS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ATTRIBUTE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVICE_ID\" IS NOT NULL", true));
            databaseConstraints.put("NODE_SERVICES_ATTRIBUTES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            // SERVERNAME not-null on NODES stops at 126, the same version from which
            // NODE_SERVER_INFO expects its own SERVERNAME check.
            if (schemaVersion < 126) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVERNAME\" IS NOT NULL", true));
            }
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PORT\" IS NOT NULL", true));
            // From 126 every node is expected to carry a non-null site with a foreign key.
            if (schemaVersion >= 126) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SITE_ID\" IS NOT NULL", true));
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_NODES_SITE_ID", "R", null, false));
            }
            if (schemaVersion >= 135) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_NODES_AREA_ID", "R", null, false));
            }
            databaseConstraints.put("NODES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_SERVICE_TYPES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            databaseConstraints.put("NODE_SERVICE_TYPES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_SERVICES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NODE_ID_NODES", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_SERVICE_TYPE_NODE_SVCS_TYPE", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NODE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVICE_TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVICENAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVICEVERSION\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CAPABILITIES\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ON_STOP_STATUS\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"RESTART_ON_STOP\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"STATUS\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NEXT_STATUS\" IS NOT NULL", true));
            if (schemaVersion >= 135) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_NODE_SERVICES_AREA_ID", "R", null, false));
            }
            databaseConstraints.put("NODE_SERVICES", expectedConstraints);
            
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_AUTH_REQUEST", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_ID_NODES", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CSR\" IS NOT NULL", true));
            // PUBLIC_KEY not-null is expected only below 121.
            if (schemaVersion < 121) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PUBLIC_KEY\" IS NOT NULL", true));
            }
            databaseConstraints.put("NODE_AUTH_REQUEST", expectedConstraints);
        }

        // NODE_EVENT_BUS and NODE_STATUS have no entries below version 109.
        if (schemaVersion >= 109) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_EVENT_BUS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NODE_ID_EVENT_BUS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_USERS_ID_EVENT_BUS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NODE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"COMMAND_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"EVENT_TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"EVENT_SUB_TYPE\" IS NOT NULL", true));
            databaseConstraints.put("NODE_EVENT_BUS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_STATUS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_FROM_ID_NODE_STATUS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_TO_ID_NODE_STATUS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_SERVICE_ID_NODE_STATUS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"FROM_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TO_ID\" IS NOT NULL", true));
            databaseConstraints.put("NODE_STATUS", expectedConstraints);
        }

        if (schemaVersion >= 113) {
        	// This reuses the set already stored for JOB_INSTANCES instead of creating a new one,
        	// so the three additions below go straight into the map entry. It depends on that
        	// entry having been put inside the block for version 93 and up. Because 113 is above
        	// 93, the lookup is never null here. If this block were moved above that one, or its
        	// threshold dropped below 93, get would return null and the first add would throw a
        	// NullPointerException.
        	expectedConstraints = databaseConstraints.get("JOB_INSTANCES");
        	expectedConstraints.add(new OracleDatabaseConstraint("JOB_INSTANCES_TYPES", "C", "(TYPE = 'S') or (TYPE = 'A')", false));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_INSTANCES_SCHEDULES", "R", null, false));
        }

        // The tables in this block have no entries below version 121.
        if (schemaVersion >= 121) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("CERTIFICATES_PK", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_CERTIFICATES_NODE_ID_NODES", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERIAL_NUMBER\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SUBJECT_DN\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"STATUS\" IS NOT NULL", true));
            databaseConstraints.put("CERTIFICATES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("FK_SUS_RR", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SCHEDULED_UPDATES_SETTINGS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ROUTING_RULE_ID\" IS NOT NULL", true));
            databaseConstraints.put("SCHEDULED_UPDATES_SETTINGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("FK_RS_RR", "R", null, false));
        	expectedConstraints.add(new OracleDatabaseConstraint("FK_RS_JS", "R", null, false));
        	expectedConstraints.add(new OracleDatabaseConstraint("PK_RULES_SCHEDULES", "P", null, false));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ROUTING_RULE_ID\" IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SCHEDULE_ID\" IS NOT NULL", true));
        	databaseConstraints.put("RULES_SCHEDULES", expectedConstraints);


            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERSHIPS_PK", "P", null, false));
            databaseConstraints.put("GROUP_MEMBERSHIPS", expectedConstraints);
        }

        // The tables in this block have no entries below version 126.
        if (schemaVersion >= 126) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NODE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVERNAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NODE_SERVER_INFO_ID_NODES", "R", null, false));
            databaseConstraints.put("NODE_SERVER_INFO", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            // Unquoted column names again; these are distinct from the quoted form used on most
            // other tables.
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_NAME IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CAPABILITY IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "PKG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "PKG_VERSION IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "IS_DEFAULT IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "MODIFICATION_DATE IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DATA IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SERVICE_CONFIGS", "P", null, false));
            // CONFIG_VERSION not-null is expected from 135, on both SERVICE_CONFIGS and
            // ACTIVE_SERVICE_CONFIGS.
            if (schemaVersion >= 135) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_VERSION IS NOT NULL", true));
            }
            databaseConstraints.put("SERVICE_CONFIGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "SERVICE_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_ACTIVE_SERVICE_CONFIGS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_A_S_C_SERVICE_ID", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_A_S_C_CONFIG_ID", "R", null, false));
            if (schemaVersion >= 135) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_VERSION IS NOT NULL", true));
            }
            databaseConstraints.put("ACTIVE_SERVICE_CONFIGS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "SITE_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CAPABILITY IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SITE_SERVICE_CONFIGS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_SSC_SITE_ID", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_SSC_CONFIG_ID", "R", null, false));
            databaseConstraints.put("SITE_SERVICE_CONFIGS", expectedConstraints);
        }

        // NODE_SERVICES_PKGS is expected from 135, the same version that adds the area foreign
        // keys on NODES and NODE_SERVICES.
        if (schemaVersion >= 135) {
        	expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "SERVICE_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "PACKAGE_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "NAME IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "VERSION IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "INTENDED_CLIENT IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "INTENDED_PLATFORM IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODE_SERVICES_PKGS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NSPKGS_NODE_SERVICES_ID", "R", null, false));
            databaseConstraints.put("NODE_SERVICES_PKGS", expectedConstraints);
        }

        // The OAUTH2 tables have no entries below version 175.
        if (schemaVersion >= 175) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CODE IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "EXPIRES_AT IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "JSON IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("OAUTH2_AUTH_CODES_PK", "P", null, false));
            databaseConstraints.put("OAUTH2_AUTH_CODES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "ACCESS_TOKEN IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "ACCESS_TOKEN_EXP_AT IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "JSON IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("OAUTH2_ACCESS_TOKENS_PK", "P", null, false));
            databaseConstraints.put("OAUTH2_ACCESS_TOKENS", expectedConstraints);
        }

        // RESOURCE_POOLS and NODE_SERVICES_RESOURCE_POOLS are expected from 191, together with
        // FK_ROUT_RULES_RES_POOLS on ROUTING_RULES.
        if (schemaVersion >= 191) {
        	expectedConstraints = new HashSet<DatabaseConstraint>();
        	expectedConstraints.add(new OracleDatabaseConstraint("PK_RESOURCE_POOLS", "P", null, false));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NAME\" IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SITE_ID\" IS NOT NULL", true));
        	expectedConstraints.add(new OracleDatabaseConstraint("RESOURCE_POOLS_UC1", "U", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_RESOURCE_POOLS_SITES", "R", null, false));
        	databaseConstraints.put("RESOURCE_POOLS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_NODES_RESOURCE_POOLS", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVICE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"RESOURCE_POOL_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NSRP_NS", "R", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NSRP_RP", "R", null, false));
            databaseConstraints.put("NODE_SERVICES_RESOURCE_POOLS", expectedConstraints);
            }

        // The map and the sets inside it are the same mutable objects built here, so changes made
        // by a caller affect the returned expectations.
        return databaseConstraints;
    }

}
