package com.tortenex.server.dbverifier;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the expected database layout per schema version, used to check an existing database
 * against it.
 */
public final class DatabaseConsistencyVerifier {

	/**
	 * Builds the expected Oracle database indexes for the given schema version, keyed by table name.
	 */
	private static Map<String, Set<DatabaseIndex>> createDatabaseIndexesOracle(final int schemaVersion) {
		// Keys are table names, and values are the indexes a table must have at the given version.
		// Tables that only exist from a later version are left out entirely.
		Map<String, Set<DatabaseIndex>> databaseIndexes = new HashMap<String, Set<DatabaseIndex>>();
		Set<DatabaseIndex> expectedIndexes;

		//
		// no indexes are checked before database schema 37
		//
		if (schemaVersion < 37) {
			// The map returned here is empty but still mutable.
			return databaseIndexes;
		}

		// Every table gets a freshly created set before the shared variable is reused. Without the
		// reassignment, the next table's indexes would be added to the previous table's set.
		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("GROUPS_PK", "UNIQUE"));
		// Exactly version 37 uses the older index names. Every version from 38 on uses the
		// name/domain unique indexes instead.
		if(schemaVersion < 38) {
			expectedIndexes.add(new OracleDatabaseIndex("UNIQUE_GROUP_NAME", "UNIQUE"));
		} else {
			expectedIndexes.add(new OracleDatabaseIndex("GROUPS_NAME_DOMAIN_UIDX", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("GROUPS_NAME_DOMAIN_U_UIDX", "UNIQUE"));
			//
			// database schema 60
			//
			if(schemaVersion >= 60) {
				expectedIndexes.add(new OracleDatabaseIndex("GROUPS_PRIMARY_GROUP_ID_IDX", "NONUNIQUE"));
			}			
		}
		databaseIndexes.put("GROUPS", expectedIndexes);

		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("USERS_PK", "UNIQUE"));
		if(schemaVersion < 38) {
			expectedIndexes.add(new OracleDatabaseIndex("USERS_UPPER", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("USERS_UC1", "UNIQUE"));
		} else {
			expectedIndexes.add(new OracleDatabaseIndex("USERS_NAME_DOMAIN_UIDX", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("USERS_NAME_DOMAIN_U_UIDX", "UNIQUE"));
			//
			// database schema 60
			//
			if(schemaVersion >= 60) {
				expectedIndexes.add(new OracleDatabaseIndex("USERS_PRIMARY_GROUP_ID_IDX", "NONUNIQUE"));
			}					
		}
		databaseIndexes.put("USERS", expectedIndexes);

		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("USERS_TEMP_PK", "UNIQUE"));
		expectedIndexes.add(new OracleDatabaseIndex("USERS_TEMP_EXTERNAL_ID_INDEX", "UNIQUE"));
		if(schemaVersion < 38) {
			expectedIndexes.add(new OracleDatabaseIndex("USERS_TEMP_DOMAIN_NAME_INDEX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("USERS_TEMP_ENABLED_INDEX", "NONUNIQUE"));
		} else {
			expectedIndexes.add(new OracleDatabaseIndex("USERS_TEMP_NAME_DOMAIN_U_UIDX", "UNIQUE"));			
		}
		databaseIndexes.put("USERS_TEMP", expectedIndexes);

		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("GROUPS_TEMP_PK", "UNIQUE"));
		expectedIndexes.add(new OracleDatabaseIndex("GROUPS_TEMP_EXTERNAL_ID_INDEX", "UNIQUE"));
		if(schemaVersion < 38) {
			expectedIndexes.add(new OracleDatabaseIndex("GROUPS_TEMP_DOMAIN_NAME_INDEX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("GROUPS_TEMP_CONNECTED_INDEX", "NONUNIQUE"));
		} else {
			expectedIndexes.add(new OracleDatabaseIndex("GROUPS_TEMP_NAME_DOMAIN_U_UIDX", "UNIQUE"));			
		}
		databaseIndexes.put("GROUPS_TEMP", expectedIndexes);
		
		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("GROUP_MEMBERS_TEMP_INDEX", "UNIQUE"));
		databaseIndexes.put("GROUP_MEMBERS_TEMP", expectedIndexes);

		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("GROUP_MEMBER_IX", "UNIQUE"));
		//
		// database schema 60
		//
		if(schemaVersion >= 60) {
			expectedIndexes.add(new OracleDatabaseIndex("GROUP_MEMBER_REVERSE_USER_IX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("GROUP_MEMBER_REVERSE_GRP_IX", "NONUNIQUE"));
		}
		databaseIndexes.put("GROUP_MEMBERS", expectedIndexes);

		//
		// database schema 109
		//
		if(schemaVersion >= 109) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODE_STATUS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_INDEX_TO_ID", "NONUNIQUE"));
			// The three LM indexes are expected only below 213, and from 213 NODE_STATUS_ITEM is
			// expected instead. For example, version 150 expects ten NODE_STATUS entries, and
			// version 213 expects eight.
			if(schemaVersion < 213) {
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_INDEX_TO_ID_LM", "NONUNIQUE"));
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_IDX_TO_FROM_SER_LM", "NONUNIQUE"));
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_INDEX_TO_FROM_LM", "NONUNIQUE"));
			}
			expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_INDEX_SERVICE_ID", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_IDX_TO_FROM_SRVC", "NONUNIQUE"));
			if(schemaVersion >= 121) {
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_INDEX_FROM_ID", "NONUNIQUE"));
			}
			if(schemaVersion >= 148) {
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_TO_SERVICE", "NONUNIQUE"));
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_TO_FROM", "NONUNIQUE"));
			}
			// This threshold must stay equal to the one above so that exactly one of the two index
			// groups is expected.
			if(schemaVersion >= 213) {
				expectedIndexes.add(new OracleDatabaseIndex("NODE_STATUS_ITEM", "UNIQUE"));
			}
			databaseIndexes.put("NODE_STATUS", expectedIndexes);
		}

		//
		// database schema 121
		//
		if(schemaVersion >= 121) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODE_SERVICES", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_NODE_ID", "NONUNIQUE"));
			databaseIndexes.put("NODE_SERVICES", expectedIndexes);
		}

		//
		// database schema 126 - two tables
		//
		if(schemaVersion >= 126) {
			// From 126 on, this whole set replaces the NODE_SERVICES set stored by the schema 121
			// block. That is why the PK and NODE_ID entries are listed again. The schema 121 block
			// only matters for versions 121 to 125.
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODE_SERVICES", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_NODE_ID", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_N_ID_TYPE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_N_ID_W_DIR", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_N_ID_W_DIR_TYPE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_N_ID_W_DIR_TYPE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVICES_TYPE_REPLACED", "NONUNIQUE"));			
			databaseIndexes.put("NODE_SERVICES", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_SERVICE_CONFIGS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("SERVICE_CONFIGS_CONFIG_NAME_IX", "UNIQUE"));
			databaseIndexes.put("SERVICE_CONFIGS", expectedIndexes);
		}

		//
		// database schema 135 - two tables
		//
		if(schemaVersion >= 135) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_JOB_INSTANCES", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_STATUS_IDX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_RULE_IDX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_TYPE_STATUS_IDX", "NONUNIQUE"));
			// Versions 135 to 147 expect only the four base JOB_INSTANCES indexes.
			if(schemaVersion >= 148) {
				expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_TYPE_IDX", "NONUNIQUE"));
				expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_TYPE_STAT_IDX", "NONUNIQUE"));
			}
			if(schemaVersion >= 163) {
				expectedIndexes.add(new OracleDatabaseIndex("JOB_INSTANCES_SITES", "NONUNIQUE"));
			}
			databaseIndexes.put("JOB_INSTANCES", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_JOB_TASKS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("JOB_TASKS_JOB_ID_IDX", "NONUNIQUE"));
			databaseIndexes.put("JOB_TASKS", expectedIndexes);
		}

		//
		// database schema 148 - five tables
		//
		if(schemaVersion >= 148) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("CERTIFICATES_PK", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("CERTIFICATES_STATUS", "NONUNIQUE"));
			databaseIndexes.put("CERTIFICATES", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_LIFECYCLE_EVENTS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("LIFECYCLE_EVENTS_PRIMUS", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("LIFECYCLE_EVENTS_EVENT_NAME", "NONUNIQUE"));
			//
			// database schema 164
			//
			if(schemaVersion >= 164) {
				expectedIndexes.add(new OracleDatabaseIndex("LIFECYCLE_EVENT_NODE_EVENT", "NONUNIQUE"));
			}
			// LIFECYCLE_EVENTS gains indexes at 164 and 193, on top of the three present from 148.
			if(schemaVersion >= 193) {
				expectedIndexes.add(new OracleDatabaseIndex("LIFECYCLE_EVENTS_SITE_PRIMUS", "NONUNIQUE"));
			}
			databaseIndexes.put("LIFECYCLE_EVENTS", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODES", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODES_PRIMUS_CAPABLE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODES_PRIMUS_CAPABLE_ONLINE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODES_ONLINE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODES_SITES", "NONUNIQUE"));
			databaseIndexes.put("NODES", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODE_EVENT_BUS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_NODE_IDX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_INDEX_CID", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_INDEX_NID", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_COMMAND_IDX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_COMMAND_TYPE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_N_E_STYPE", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_EVENT_BUS_INDEX_NID_EST", "NONUNIQUE"));
			databaseIndexes.put("NODE_EVENT_BUS", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVER_INFO_ID_PRIO", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("NODE_SERVER_INFO_NODE_ID", "NONUNIQUE"));
			databaseIndexes.put("NODE_SERVER_INFO", expectedIndexes);

			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_SERVICE_ATTRIBUTES", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("SERVICE_ATTRIBUTES_TYPE_IDX", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("SERVICE_ATTRIBUTES_T_VAL_IDX", "NONUNIQUE"));
			databaseIndexes.put("SERVICE_ATTRIBUTES", expectedIndexes);
		}

		// Below 162 this list stays empty, so the forEach below adds nothing and creates no
		// tables.
		List<String[]> expectedEntries162 = new LinkedList<String[]>();
		//		
		// database schema 162
		//
		if(schemaVersion >= 162) {
			expectedEntries162.add(new String[] {"ACTIVE_SERVICE_CONFIGS", "ACTIVE_SERVICE_CFG_CFG_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"ACTIVE_SERVICE_CONFIGS", "PK_ACTIVE_SERVICE_CONFIGS", "UNIQUE"});
			expectedEntries162.add(new String[] {"CUSTOMIZED_LICENSES", "CUSTOMIZED_LICENSES_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"CUSTOMIZED_LICENSES", "CUSTOM_LIC_GROUP_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"CUSTOMIZED_LICENSES", "CUSTOM_LIC_LIC_NAME_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"DEP_AREAS", "DEP_AREAS_DISTRIBUTION_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"DEP_AREAS", "DEP_AREAS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"DEP_DISTRIBUTION_CONTENTS", "DEP_DISTRIBUTION_CONTENTS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"DEP_DISTRIBUTION_CONTENTS", "DEP_DISTR_CONT_DISTR_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"EXCLUDED_FUNCTIONS", "EXCLUDED_FUNCTIONS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"EXCLUDED_FUNCTIONS", "EXCLUDED_FUNC_LIC_FUNC_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"JOB_INSTANCES", "JOB_INSTANCES_SCHEDULE_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LIB_DATA", "LIB_DATA_CHAR_ENCODING_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LIB_DATA", "LIB_DATA_CONTENT_ENCODING_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LIB_DATA", "LIB_DATA_CONTENT_TYPE_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LIB_DATA", "PK_LIB_DATA_ITEM_ID", "UNIQUE"});
			expectedEntries162.add(new String[] {"LIB_VISIBLE_TYPES", "LIB_VISIBLE_TYPES_APP_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LIB_VISIBLE_TYPES", "PK_VISIBLE_TYPES", "UNIQUE"});
			expectedEntries162.add(new String[] {"LICENSE_FUNCTIONS", "LICENSE_FUNCTIONS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"LICENSE_FUNCTIONS", "LICENSE_FUNCTIONS_UC1", "UNIQUE"});
			expectedEntries162.add(new String[] {"LICENSE_FUNCTIONS", "LIC_FUNC_LIC_NAME_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LICENSE_ORIGIN", "LIC_ORIGIN_LIC_FUNCTION_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"LICENSE_ORIGIN", "LIC_ORIGIN_PACKAGE_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODES", "NODES_DEPLOYMENT_AREA_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODE_EVENT_BUS", "NODE_EVENT_BUS_USER_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODE_SERVICES", "NODE_SERVICES_DEPL_AREA_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODE_SERVICES_ATTRIBUTES", "NODE_SERVICES_ATTR_SRV_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODE_SERVICES_ATTRIBUTES", "PK_NODE_SERVICES_ATTRIBUTES", "UNIQUE"});
			expectedEntries162.add(new String[] {"NODE_SERVICES_PKGS", "NODE_SERVICES_PKGS_SRV_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"NODE_SERVICES_PKGS", "PK_NODE_SERVICES_PKGS", "UNIQUE"});
			expectedEntries162.add(new String[] {"PERSISTENT_SESSIONS", "PERSISTENT_SESSIONS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"PERSISTENT_SESSIONS", "PRSTNT_SESSIONS_USER_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_OBJECTS", "PREFERENCE_OBJECTS_PK", "UNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_OBJECTS", "PREF_OBJECTS_GROUP_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_OBJECTS", "PREF_OBJECTS_USER_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_VALUES", "PREFERENCE_VALUES_UC1", "UNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_VALUES", "PREF_VALUES_PREFERENCE_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"PREFERENCE_VALUES", "PREF_VALUES_USER_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"ROUTING_RULES", "PK_ROUTING_RULES", "UNIQUE"});
			// ROUTING_RULES_ATTR_ID_IDX is expected only for versions 162 to 190.
			if(schemaVersion < 191) {
				expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_ATTR_ID_IDX", "NONUNIQUE"});
			}
			expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_GROUP_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_LIB_ITEM_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_UC1", "UNIQUE"});
			expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_UC2", "UNIQUE"});
			expectedEntries162.add(new String[] {"ROUTING_RULES", "ROUTING_RULES_USER_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"RULES_SCHEDULES", "PK_RULES_SCHEDULES", "UNIQUE"});
			expectedEntries162.add(new String[] {"RULES_SCHEDULES", "RULES_SCHD_SCHEDULE_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"SITE_SERVICE_CONFIGS", "PK_SITE_SERVICE_CONFIGS", "UNIQUE"});
			expectedEntries162.add(new String[] {"SITE_SERVICE_CONFIGS", "SITE_SRV_CONF_CONFIG_ID_IDX", "NONUNIQUE"});
			expectedEntries162.add(new String[] {"SITE_SERVICE_CONFIGS", "SITE_SRV_CONF_SITE_ID_IDX", "NONUNIQUE"});
		}

		// Merge each triple into the table's existing set or a new one. Several tables here
		// (JOB_INSTANCES, NODES, NODE_EVENT_BUS, NODE_SERVICES) already have sets, because 162 is
		// above 126, 135 and 148. This merge must run after those blocks. A later put of a fresh
		// set for one of those tables would discard the entries added here.
		expectedEntries162.forEach(e -> {
			if(!databaseIndexes.containsKey(e[0]))
				databaseIndexes.put(e[0], new HashSet<DatabaseIndex>());

			databaseIndexes.get(e[0]).add(new OracleDatabaseIndex(e[1], e[2]));
		});

		//
		// database schema 163
		//
		if(schemaVersion >= 163) {
			// This relies on ROUTING_RULES already being in the map, which the schema 162 list
			// guarantees because 163 >= 162. If this block moves above the merge, or its threshold
			// drops below 162, get returns null and add throws a NullPointerException.
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("ROUTING_RULES_SITES", "NONUNIQUE"));
			// The set is mutated in place, so this put stores the same object again and changes
			// nothing further.
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}
		
		//
		// database schema 191
		//
		if(schemaVersion >= 191) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_RESOURCE_POOLS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("RESOURCE_POOLS_UC1", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("RESOURCE_POOLS_SITES", "NONUNIQUE"));
			databaseIndexes.put("RESOURCE_POOLS", expectedIndexes);
			
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_NODES_RESOURCE_POOLS", "UNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("IX_NSRP_SERVICE_ID", "NONUNIQUE"));
			expectedIndexes.add(new OracleDatabaseIndex("IX_NSRP_RESOURCE_POOL_ID", "NONUNIQUE"));
			databaseIndexes.put("NODE_SERVICES_RESOURCE_POOLS", expectedIndexes);
		
			// Same precondition as the schema 163 block: ROUTING_RULES must already exist from the
			// schema 162 merge.
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("IX_RR_RESOURCE_POOL_ID", "NONUNIQUE"));
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}

		//
		// database schema 135
		//
		if(schemaVersion >= 135) {
			expectedIndexes = new HashSet<DatabaseIndex>();
			expectedIndexes.add(new OracleDatabaseIndex("PK_JOB_SCHEDULES", "UNIQUE"));

			//
			// schema 195
			//
			if(schemaVersion >= 195) {
				expectedIndexes.add(new OracleDatabaseIndex("JOB_SCHEDULES_SITES", "NONUNIQUE"));
			}
			databaseIndexes.put("JOB_SCHEDULES", expectedIndexes);
		}

		//
		// schema 177
		//
		if(schemaVersion >= 177) {
			// Same precondition as the schema 163 block. For example, ROUTING_RULES holds nine
			// entries at 190 (seven from the list, plus SITES and TYPE). It also holds nine at
			// 191, where ATTR_ID_IDX is gone and IX_RR_RESOURCE_POOL_ID is added.
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("IX_ROUTING_RULES_TYPE", "NONUNIQUE"));
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}
		
		return databaseIndexes;
	}

	/**
	 * Base type of the entries in the expected-index sets.
	 */
	private abstract static class DatabaseIndex {
	}

}
