/*
 * Checks that a connected Oracle or SQL Server database has the constraints, indexes, procedures,
 * views and seed rows that its schema version calls for. It either returns a list of mismatch
 * messages or throws on the first one. Each public entry point first reads the schema version from
 * SN_VERSION, then builds per-table maps of expected objects for that version and compares them
 * with what the database catalog reports. Expected and actual constraints and indexes are small
 * value objects whose equals and hashCode decide what counts as a match, so HashSet lookups do the
 * comparing. The failOnErrors flag is passed through every check: true throws
 * DatabaseConsistencyVerifierException at the first problem, false appends a message to one shared
 * list and carries on.
 */
package com.tortenex.server.dbverifier;

import com.tortenex.logging.LogManager;
import com.tortenex.server.dbverifier.DatabaseConsistencyVerifierException.FaultCode;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public final class DatabaseConsistencyVerifier {

	/**
	 * Common base for expected and actual constraint entries of both databases. It declares
	 * nothing, so matching rests on each subclass's equals and hashCode. Because those compare
	 * getClass first, an Oracle entry can never equal a SQL Server entry.
	 */
	private abstract static class DatabaseConstraint {}
	/**
	 * Base for index entries; only the Oracle subclass exists, since only the Oracle path verifies
	 * indexes.
	 */
	private abstract static class DatabaseIndex {}

	/**
	 * Matches one or more double quotes. normalize deletes them, so a check condition written with
	 * quoted column names compares equal to the unquoted form: "DATA" IS NOT NULL and DATA IS NOT
	 * NULL both become DATA IS NOT NULL.
	 */
	private static final Pattern QUOTE_PATTERN = Pattern.compile("\"+");
	/**
	 * Matches any run of whitespace, including newlines and tabs, which normalize collapses to a
	 * single space before comparing condition text.
	 */
	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
	/**
	 * Schema version from which the resource-pool tables, constraints, indexes and view are
	 * expected. The same version drops the routing-label view, the service-attribute foreign key
	 * and the ROUTING_RULES attribute index from the expectations. Every use compares against it
	 * with either >= or <, so both sides of the switch stay exclusive.
	 */
	private static final int RESOURCE_POOLS_SITES_SCHEMA_VERSION = 191;

	/**
	 * Debug level records which entry point ran and the detected version; trace level receives the
	 * full expected or actual sets just before a verification exception is thrown.
	 */
	private static Logger s_log = LogManager.getLogger(DatabaseConsistencyVerifier.class.getName());

	/**
	 * Only static methods are offered; the private constructor keeps the class from being
	 * instantiated.
	 */
	private DatabaseConsistencyVerifier() {
	}

	/**
	 * Runs the Oracle checks in a fixed order: constraints for each table in the expected map,
	 * then indexes, procedures, views and seed content. Tables absent from the expected map are
	 * never queried, so constraints on them go unchecked. A listed table that does not exist
	 * yields an empty actual set, so each of its expected constraints is reported missing. With
	 * failOnErrors false, the returned list holds every message and is empty when the database is
	 * consistent.
	 */
	public static List<String> verifyDatabaseConsistencyOracle(Connection connection, boolean failOnErrors) throws DatabaseConsistencyVerifierException {
		s_log.debug("Verifying database consistency (Oracle)");
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			List<String> errors = new ArrayList<String>();
			// The version must be known before any expected set is built, because every builder
			// branches on it. This call also throws for an old, too new or empty SN_VERSION before
			// any other query runs.
			int schemaVersion = determineSchemaVersion(connection);

			// One prepared statement serves every table; only the bound table name changes between
			// executions.
			pst = connection.prepareStatement("select CONSTRAINT_NAME, CONSTRAINT_TYPE, SEARCH_CONDITION, GENERATED" +
					" from ALL_CONSTRAINTS" +
					" where TABLE_NAME = ?");

			Map<String, Set<DatabaseConstraint>> constraintSets = createDatabaseConstraintsOracle(schemaVersion);
			// The map is a HashMap, so the table order is unspecified. With failOnErrors true,
			// which table's problem is thrown first is therefore not fixed.
			for (Map.Entry<String, Set<DatabaseConstraint>> constraintSet : constraintSets.entrySet()) {
				String tableName = constraintSet.getKey();
				Set<DatabaseConstraint> expectedConstraints = constraintSet.getValue();
				Set<DatabaseConstraint> actualConstraints = new HashSet<DatabaseConstraint>();
				pst.setString(1, tableName);
				rs = pst.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					String type = rs.getString(2);
					String searchCondition = rs.getString(3);
					// Oracle's GENERATED column reads 'GENERATED NAME' for system-named
					// constraints; any other value counts as user-named. A true flag lets equals
					// match the row against an expected entry whose name is null.
					boolean generated = "GENERATED NAME".equals(rs.getString(4));
					// The constraint's constructor normalizes the search condition, so the catalog
					// text and the expected text are compared in the same canonical form.
					actualConstraints.add(new OracleDatabaseConstraint(name, type, searchCondition, generated));
				}
				// Closing and nulling before the next table keeps one result set open at a time.
				// It also means the finally step only receives a result set that is still open.
				rs.close(); rs = null;
				// Either throws on the first mismatch for this table or appends every mismatch and
				// lets the loop continue with the next table.
				verifyConstraints(tableName, expectedConstraints, actualConstraints, failOnErrors, errors);
			}

			// Each sub-check uses the same errors list, so messages accumulate in this order:
			// constraints, indexes, procedures, views, content.
			verifyIndexesOracle(connection, schemaVersion, failOnErrors, errors);
			verifyProceduresOracle(connection, schemaVersion, failOnErrors, errors);
			verifyViewsOracle(connection, schemaVersion, failOnErrors, errors);
			verifyDBContent(connection, schemaVersion, failOnErrors, errors);
			return errors;
		} catch (SQLException e) {
			// Only SQLException is caught and wrapped as INTERNAL_ERROR with the driver message
			// and the cause attached. A DatabaseConsistencyVerifierException thrown by any
			// sub-check leaves unchanged with its own fault code.
			throw new DatabaseConsistencyVerifierException(
					DatabaseConsistencyVerifierException.FaultCode.INTERNAL_ERROR,
					"Database error while validating the database consistency: " + e.getMessage(), e);
		} finally {
			// Receives the statement and whichever result set is still referenced, including one
			// left open when an exception interrupted a loop.
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Runs the same per-table loop as the constraint check, but against ALL_INDEXES, identifying
	 * each index by name and UNIQUENESS. For schema versions below 37 the expected map is empty,
	 * so no query runs and nothing can be reported. SQLException propagates to the caller, which
	 * wraps it.
	 */
	private static void verifyIndexesOracle(Connection connection, int schemaVersion, boolean failOnErrors, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			pst = connection.prepareStatement("select INDEX_NAME, UNIQUENESS" +
					" from ALL_INDEXES" +
					" where TABLE_NAME = ?");

			Map<String, Set<DatabaseIndex>> indexSets = createDatabaseIndexesOracle(schemaVersion);
			for (Map.Entry<String, Set<DatabaseIndex>> indexSet : indexSets.entrySet()) {
				String tableName = indexSet.getKey();
				Set<DatabaseIndex> expectedIndexes = indexSet.getValue();
				Set<DatabaseIndex> actualIndexes = new HashSet<DatabaseIndex>();
				pst.setString(1, tableName);
				rs = pst.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					String uniqueness = rs.getString(2);
					// Oracle reports UNIQUENESS as UNIQUE or NONUNIQUE, the same strings the
					// expected entries use.
					actualIndexes.add(new OracleDatabaseIndex(name, uniqueness));
				}
				rs.close(); rs = null;
				verifyIndexes(tableName, expectedIndexes, actualIndexes, failOnErrors, errors);
			}
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Runs the SQL Server checks: constraints per table, then procedures, views and seed content.
	 * Unlike the Oracle path, this path verifies no indexes. The returned list and the exception
	 * behaviour follow the Oracle entry point.
	 */
	public static List<String> verifyDatabaseConsistencyMSSQL(Connection connection, boolean failOnErrors) throws DatabaseConsistencyVerifierException {
		s_log.debug("Verifying database consistency (MSSQL)");
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			List<String> errors = new ArrayList<String>();
			int schemaVersion = determineSchemaVersion(connection);

			// The union brings check constraints, primary and unique key constraints, and foreign
			// keys into one shape. OBJECT_NAME(parent_object_id) is the owning table; it is
			// aliased constraint_name, and the WHERE clause filters on it. Only the foreign-key
			// branch supplies a referenced table name; the other two return null.
			pst = connection.prepareStatement("select c.name, c.type, c.is_system_named, c.referenced_object_name" +
					" from (" +
					"select name, type, is_system_named, null as referenced_object_name, OBJECT_NAME(parent_object_id) as constraint_name from sys.check_constraints" +
					" union all select name, type, is_system_named, null as referenced_object_name, OBJECT_NAME(parent_object_id) as constraint_name from sys.key_constraints" +
					" union all select name, type, is_system_named, OBJECT_NAME(referenced_object_id), OBJECT_NAME(parent_object_id) as constraint_name  from sys.foreign_keys" +
					") c" +
					" where c.constraint_name = ?");

			Map<String, Set<DatabaseConstraint>> constraintSets = createDatabaseConstraintsMSSQL(schemaVersion);
			for (Map.Entry<String, Set<DatabaseConstraint>> constraintSet : constraintSets.entrySet()) {
				String tableName = constraintSet.getKey();
				Set<DatabaseConstraint> expectedConstraints = constraintSet.getValue();
				Set<DatabaseConstraint> actualConstraints = new HashSet<DatabaseConstraint>();
				pst.setString(1, tableName);
				rs = pst.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					// Trimmed so a padded two-character type code, such as 'F ', compares equal to
					// the expected 'F'.
					String type = rs.getString(2).trim();
					boolean generatedName = rs.getBoolean(3);
					if (!generatedName) {
						// A name that SQL Server does not flag as system-named still counts as
						// generated when it contains a double underscore after its first
						// character, as in X__Y. GROUPS__GROUP_ID_FK1 is exempt because the
						// expected set lists it by name as non-generated. If it were flagged
						// generated, its hashCode would differ from the expected entry's and the
						// set lookup would miss it.
						generatedName = !"GROUPS__GROUP_ID_FK1".equals(name) && name.indexOf("__") > 0;
					}
					// Null for check and key constraints, matching the null referenced name that
					// expected non-foreign-key entries carry.
					String referencedObjectName = rs.getString(4);
					actualConstraints.add(new MSSQLDatabaseConstraint(name, type, generatedName, referencedObjectName));
				}
				rs.close(); rs = null;
				// Compares this table's rows exactly as the Oracle path does; only the constraint
				// subclass, and with it the matching rules, differs.
				verifyConstraints(tableName, expectedConstraints, actualConstraints, failOnErrors, errors);
			}

			// There is no index check on this path; seed-content checks follow the procedures and
			// views.
			verifyProceduresMSSQL(connection, schemaVersion, failOnErrors, errors);
			verifyViewsMSSQL(connection, schemaVersion, failOnErrors, errors);
			verifyDBContent(connection, schemaVersion, failOnErrors, errors);
			return errors;
		} catch (SQLException e) {
			throw new DatabaseConsistencyVerifierException(
					DatabaseConsistencyVerifierException.FaultCode.INTERNAL_ERROR,
					"Database error while validating the database consistency: " + e.getMessage(), e);
		} finally {
			ConnectionUtil.close(null, pst, rs);
		}
	}

	/**
	 * Collects the procedure names from ALL_OBJECTS and compares them with a name set that grows
	 * with the schema version: 9 names below 53, 11 from 53 and 14 from 93. STATUS is selected but
	 * not read, so a procedure that exists in an invalid state still counts as present.
	 */
	private static void verifyProceduresOracle(Connection connection, int schemaVersion, boolean failOnErrors, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		s_log.trace("Verifying procedures");
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery(
				" select ao.OBJECT_NAME, ao.STATUS from ALL_OBJECTS ao where ao.OBJECT_TYPE = 'PROCEDURE' "
				+ " and ao.OBJECT_NAME like 'USP%' "
				+ " or ao.OBJECT_NAME = 'ROUTINGRULES_UPDATEPRIORITY' "
				+ " or ao.OBJECT_NAME = 'ROUTINGRULES_DELETERULE' ");

			Set<String> expectedProcedureNames = new HashSet<String>();
			expectedProcedureNames.add("USP_COPYITEM");
			expectedProcedureNames.add("USP_DELETEITEM");
			expectedProcedureNames.add("USP_MOVEITEM");
			expectedProcedureNames.add("USP_FINISHCOPY");
			expectedProcedureNames.add("USP_INSERTDEPENCENCY");
			expectedProcedureNames.add("USP_VERIFYACCESS");
			expectedProcedureNames.add("USP_INSERTITEM");
			expectedProcedureNames.add("USP_UPDATEITEM");
			expectedProcedureNames.add("USP_VERIFYWRITEONDESCENDANTS");
			if (schemaVersion >= 53) {
				expectedProcedureNames.add("USP_UPDATEEXTERNALLYSTOREDITEM");
				expectedProcedureNames.add("USP_FINISHDELETE");
			}
			if (schemaVersion >= 93) {
				expectedProcedureNames.add("ROUTINGRULES_UPDATEPRIORITY");
				expectedProcedureNames.add("ROUTINGRULES_DELETERULE");
				expectedProcedureNames.add("USP_FINDROUTINGRULES");
			}

			// Not checking procedure status 
			Set<String> actualProcedureNames = new HashSet<String>();
			while (rs.next()) {
				String procedureName = rs.getString(1);

				// Names are compared exactly, including case; the expected names here are all
				// upper case.
				actualProcedureNames.add(procedureName);
			}
			rs.close(); rs = null;
			// The true argument selects the "procedures" wording and the PROCEDURE_INCONSISTENCY
			// fault code.
			verifyProceduresOrViews(expectedProcedureNames, actualProcedureNames, failOnErrors, true, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Runs the same check against INFORMATION_SCHEMA.ROUTINES, using the mixed-case names that SQL
	 * Server stores. The expected set holds 10 names below 53, 12 from 53 and 15 from 93. The
	 * query lists every routine in the database, so extra routines only add to the actual set.
	 */
	private static void verifyProceduresMSSQL(Connection connection, int schemaVersion, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("select SPECIFIC_NAME from INFORMATION_SCHEMA.ROUTINES");

			Set<String> expectedProcedureNames = new HashSet<String>();
			expectedProcedureNames.add("usp_copyItem");
			expectedProcedureNames.add("usp_finishCopy");
			expectedProcedureNames.add("usp_moveItem");
			expectedProcedureNames.add("usp_verifyAccess");
			expectedProcedureNames.add("usp_verifyWriteAccessOnDescendants");
			expectedProcedureNames.add("usp_insertDepencency");
			expectedProcedureNames.add("usp_insertItem");
			expectedProcedureNames.add("usp_updateItem");
			expectedProcedureNames.add("pathToGuid");
			expectedProcedureNames.add("usp_deleteItem");
			if (schemaVersion >= 53) {
				expectedProcedureNames.add("usp_updateExternallyStoredItem");
				expectedProcedureNames.add("usp_finishDelete");
			}
			if (schemaVersion >= 93) {
				expectedProcedureNames.add("routingRules_updatePriority");
				expectedProcedureNames.add("routingRules_deleteRule");
				expectedProcedureNames.add("usp_findRoutingRules");
			}

			// Not checking procedure status 
			Set<String> actualProcedureNames = new HashSet<String>();
			while (rs.next()) {
				String procedureName = rs.getString(1);

				actualProcedureNames.add(procedureName);
			}
			rs.close(); rs = null;
			// Any surplus routines are not reported, because verifyProceduresOrViews walks only
			// the expected names.
			verifyProceduresOrViews(expectedProcedureNames, actualProcedureNames, failOnError, true, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Expected views by version: none below 37, UTC_TIME from 37, and JOB_INSTANCES_DETAIL_VIEW
	 * from 93. ROUTING_LABELS_SERVICES_VIEW is expected from 113 through 190, and
	 * RESOURCE_POOLS_SERVICES_VIEW takes its place from 191. For example, version 150 expects 3
	 * views and version 30 expects none, so nothing can be reported for version 30.
	 */
	private static void verifyViewsOracle(Connection connection, int schemaVersion, boolean failOnErrors, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("select VIEW_NAME from ALL_VIEWS");

			Set<String> expectedNames = new HashSet<String>();

			if (schemaVersion >= 37) {
				expectedNames.add("UTC_TIME");
			}

			if (schemaVersion >= 93) {
				expectedNames.add("JOB_INSTANCES_DETAIL_VIEW");
			}
			// The two ranges meet at RESOURCE_POOLS_SITES_SCHEMA_VERSION: version 190 expects the
			// routing-labels view, and 191 expects only the resource-pools view in its place.
			if ((schemaVersion >= 113)
					&& (schemaVersion < RESOURCE_POOLS_SITES_SCHEMA_VERSION)) {
				expectedNames.add("ROUTING_LABELS_SERVICES_VIEW");
			}
			if ((schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION)) {
				expectedNames.add("RESOURCE_POOLS_SERVICES_VIEW");
			}
			
			Set<String> actualNames = new HashSet<String>();
			while (rs.next()) {
				String viewName = rs.getString(1);
				// Trimming removes padding; a null name stays null and can match no expected name.
				if (viewName != null) {
					viewName = viewName.trim();
				}
				actualNames.add(viewName);
			}
			rs.close(); rs = null;
			// The false argument selects the "views" wording and the VIEW_INCONSISTENCY fault
			// code.
			verifyProceduresOrViews(expectedNames, actualNames, failOnErrors, false, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Uses the same version-dependent expectations as the Oracle variant, read from
	 * INFORMATION_SCHEMA.VIEWS, which holds the view name in its TABLE_NAME column.
	 */
	private static void verifyViewsMSSQL(Connection connection, int schemaVersion, boolean failOnErrors, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			rs = stmt.executeQuery("select TABLE_NAME from INFORMATION_SCHEMA.VIEWS");

			Set<String> expectedNames = new HashSet<String>();

			if (schemaVersion >= 37) {
				expectedNames.add("UTC_TIME");
			}

			if (schemaVersion >= 93) {
				expectedNames.add("JOB_INSTANCES_DETAIL_VIEW");
			}
			if ((schemaVersion >= 113)
					&& (schemaVersion < RESOURCE_POOLS_SITES_SCHEMA_VERSION)) {
				expectedNames.add("ROUTING_LABELS_SERVICES_VIEW");
			}
			if ((schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION)) {
				expectedNames.add("RESOURCE_POOLS_SERVICES_VIEW");
			}

			Set<String> actualNames = new HashSet<String>();
			while (rs.next()) {
				String viewName = rs.getString(1);
				if (viewName != null) {
					viewName = viewName.trim();
				}
				actualNames.add(viewName);
			}
			rs.close(); rs = null;
			verifyProceduresOrViews(expectedNames, actualNames, failOnErrors, false, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Reports two kinds of problem: a count shortfall, and each expected name absent from the
	 * actual set. Extra objects are not reported, because the count test fires only when fewer
	 * objects are found and the loop walks only the expected set. Example: expecting 14 procedures
	 * and finding 13, one of them an unrelated name, gives the count message plus two "Missing"
	 * messages. With failOnError true, only the count message is thrown.
	 */
	private static void verifyProceduresOrViews(Set<String> expectedNames, Set<String> actualNames, boolean failOnError, boolean procedures, List<String> errors) throws DatabaseConsistencyVerifierException {
		// Unrelated objects can raise the actual count past the expected one. For example, 50
		// other views make this test pass even when one expected view is absent, so the per-name
		// loop below is what catches it.
		if (expectedNames.size() > actualNames.size()) {
			String msg = "Incorrect number of " + (procedures ? "procedures" : "views") + ". Expected " + expectedNames.size() + " but was " + actualNames.size();
			if (failOnError) {
				if (procedures) {
					throw new DatabaseConsistencyVerifierException(
							DatabaseConsistencyVerifierException.FaultCode.PROCEDURE_INCONSISTENCY, msg);

				} else {
					throw new DatabaseConsistencyVerifierException(
							DatabaseConsistencyVerifierException.FaultCode.VIEW_INCONSISTENCY, msg);
				}
			} else {
				errors.add(msg);
			}
		}

		// Each expected name is looked up individually, so several absent names yield one message
		// each when errors are being collected.
		for (String expectedName : expectedNames) {
			if (!actualNames.contains(expectedName)) {
				String msg = "Missing " + (procedures ? "procedures" : "views") + ": " + expectedName;
				if (failOnError) {
					if (procedures) {
						throw new DatabaseConsistencyVerifierException(
								DatabaseConsistencyVerifierException.FaultCode.PROCEDURE_INCONSISTENCY, msg);

					} else {
						throw new DatabaseConsistencyVerifierException(
								DatabaseConsistencyVerifierException.FaultCode.VIEW_INCONSISTENCY, msg);
					}
				} else {
					errors.add(msg);
				}
			}
		}
	}

    // Builds the expected constraints per table for Microsoft SQL Server, depending on the schema version.
    private static Map<String, Set<DatabaseConstraint>> createDatabaseConstraintsMSSQL(int schemaVersion) {
        // Each table gets a fresh HashSet, and the set must be put into the map before
        // expectedConstraints is reassigned for the next table. Type codes are PK, UQ, C for check
        // and F for foreign key. The two-argument constructor builds a named, non-generated entry
        // without a referenced table. An entry with a null name and generated true stands for any
        // system-named constraint of that type and referenced table.
        Map<String, Set<DatabaseConstraint>> databaseConstraints = new HashMap<String, Set<DatabaseConstraint>>();
        Set<DatabaseConstraint> expectedConstraints;

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("LICENSE_NAMES_PK", "PK"));
        databaseConstraints.put("LICENSE_NAMES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new MSSQLDatabaseConstraint("PREFERENCE_OBJECTS_PK", "PK"));
        // A foreign-key entry carries its referenced table, and equals compares it. A key with the
        // right name that points at another table is therefore reported as both unexpected and
        // missing.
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
        // The constraint keeps its name across versions, but its referenced table changes from
        // DEP_AREAS to DEP_AREAS_DEF at version 47. Only the referenced name tells the two
        // versions apart.
        if (schemaVersion < 47) {
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_AREA_ID_FK1", "F", false, "DEP_AREAS"));
        }
        else {
            expectedConstraints.add(new MSSQLDatabaseConstraint("DEP_AREAS_AREA_ID_FK1", "F", false, "DEP_AREAS_DEF"));
        }
        // This name contains a double underscore but is listed by name and non-generated; the
        // verification loop exempts it from the double-underscore rule so that the two stay equal.
        expectedConstraints.add(new MSSQLDatabaseConstraint("GROUPS__GROUP_ID_FK1", "F", false, "GROUPS"));
        databaseConstraints.put("DEP_AREA_ALLOWED_GRP", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        // Check constraints on this table and on LIB_ITEM_TYPES, LIB_ITEMS, LIB_ACCESS and both
        // dependency tables are expected only from version 22.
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

        // DEP_AREAS_DEF is only put into the map from version 47. Below that the table is neither
        // expected nor queried.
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
        // Matches any system-named primary key on LIB_ITEM_TYPES: equals ignores the actual name
        // when the expected name is null, as long as the actual row counts as generated.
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
        // These three generated foreign keys share type and generated flag. Only their referenced
        // table tells them apart, so each needs a different target to stay a separate set entry.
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

        // Version 33 is a hard switch: below it, CONFIGURATION and ADMIN_LOGIN are checked; from
        // it, SERVER_CONFIGURATIONS, CONFIG_HISTORY and LIFECYCLE_EVENTS are checked instead.
        // Tables outside the current branch are not queried at all.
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
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_CONFIG_HISTORY_CONFIG_HASH", "F", false, "SERVER_CONFIGURATIONS"));
            databaseConstraints.put("CONFIG_HISTORY", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_LIFECYCLE_EVENTS", "PK"));
            // From 126, LIFECYCLE_EVENTS also references NODES, and NODES itself gains a foreign
            // key to SITES.
            if (schemaVersion >= 126) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_LIFECYCLE_EVENTS_NODE_ID", "F", false, "NODES"));
            }
            databaseConstraints.put("LIFECYCLE_EVENTS", expectedConstraints);
        }
        // All job, routing and node tables first appear at version 93. Later blocks that add to
        // JOB_INSTANCES depend on its set having been created here.
        if (schemaVersion >= 93) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PERSISTENT_SESSIONS_PK", "PK"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_USERS_USER_ID", "F", false, "USERS"));
            databaseConstraints.put("PERSISTENT_SESSIONS", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_JOB_SCHEDULES", "PK"));
            // Foreign keys to JOB_DEFINITIONS exist only below 109. From 109, job instances
            // reference ROUTING_RULES instead (see the else branch below).
            if (schemaVersion < 109) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_SCHEDULES_DEFINITIONS", "F", false, "JOB_DEFINITIONS"));
            }
            if (schemaVersion >= 195) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_SCHEDULES_SITE_ID", "F", false, "SITES"));
            }
            databaseConstraints.put("JOB_SCHEDULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            // Example at version 170: this block yields PK_JOB_INSTANCES, FK_JOBS_ROUTING_RULES
            // and FK_JOB_INSTANCES_SITE_ID. The 113 block later adds JOB_INSTANCES_TYPES and
            // FK_JOB_INSTANCES_SCHEDULES, giving five expected constraints.
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_JOB_INSTANCES", "PK"));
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
            // The service-attribute foreign key is expected below
            // RESOURCE_POOLS_SITES_SCHEMA_VERSION, and the resource-pool foreign key from that
            // version on. Exactly one of the two is therefore expected at any version.
            if (schemaVersion < RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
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
            if (schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("FK_ROUT_RULES_RES_POOLS", "F", false, "RESOURCE_POOLS"));
            }
            databaseConstraints.put("ROUTING_RULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("PK_SERVICE_ATTRIBUTES", "PK"));
            // The SERVICE_ATTRIBUTE_TYPES check is expected only below 109; from 109 the table
            // keeps just its primary key.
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
            // The NODE_STATUS_ITEM unique constraint appears at 213, the highest schema version
            // that determineSchemaVersion accepts.
            if (schemaVersion >= 213) {
                expectedConstraints.add(new MSSQLDatabaseConstraint("NODE_STATUS_ITEM", "UQ"));
            }
            databaseConstraints.put("NODE_STATUS", expectedConstraints);
        }
        if (schemaVersion >= 113) {
            // Reuses the set created in the version-93 block rather than a new one. Every version
            // that reaches here is at least 113, so the get returns a set; lowering this threshold
            // below 93 would make it return null.
            expectedConstraints = databaseConstraints.get("JOB_INSTANCES");
            expectedConstraints.add(new MSSQLDatabaseConstraint("JOB_INSTANCES_TYPES", "C"));
            expectedConstraints.add(new MSSQLDatabaseConstraint("FK_JOB_INSTANCES_SCHEDULES", "F", false, "JOB_SCHEDULES"));
        }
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
        // Resource-pool tables are expected only from RESOURCE_POOLS_SITES_SCHEMA_VERSION,
        // matching the switch applied to ROUTING_RULES above.
        if (schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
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
        // OAuth2 tables are expected from version 176 on this path and carry only their named
        // primary keys.
        if (schemaVersion >= 176) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("OAUTH2_AUTH_CODES_PK", "PK"));
            databaseConstraints.put("OAUTH2_AUTH_CODES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new MSSQLDatabaseConstraint("OAUTH2_ACCESS_TOKENS_PK", "PK"));
            databaseConstraints.put("OAUTH2_ACCESS_TOKENS", expectedConstraints);
        }
        // A new map is built on every call, so callers can change it without affecting later
        // verifications.
        return databaseConstraints;
    }

    /**
     * Builds the expected Oracle constraints for each table, keyed by table name,
     * for the given schema version.
     */
    private static Map<String, Set<DatabaseConstraint>> createDatabaseConstraintsOracle(int schemaVersion) {
        // Oracle type codes are P, U, C for check and R for foreign key. Each NOT NULL column
        // appears as a system-named check constraint, expected here with a null name and matched
        // by type and normalized condition text. Named P, U and R entries carry a null condition.
        // Named checks carry their condition, so both their name and their text must match.
        Map<String, Set<DatabaseConstraint>> databaseConstraints = new HashMap<String, Set<DatabaseConstraint>>();
        Set<DatabaseConstraint> expectedConstraints = new HashSet<DatabaseConstraint>();
        // After normalization this condition reads TORTENEX_VERSION IS NOT NULL, which is also
        // what the catalog text becomes, whether or not it was quoted.
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TORTENEX_VERSION\" IS NOT NULL", true));
        // SCHEMA_VERSION not-null is expected from version 22. Version 21 and lower expect only
        // the TORTENEX_VERSION check.
        if (schemaVersion >= 22) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SCHEMA_VERSION\" IS NOT NULL", true));
        }
        databaseConstraints.put("SN_VERSION", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("LICENSE_NAMES_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"LICENSE_NAME\" IS NOT NULL", true));
        databaseConstraints.put("LICENSE_NAMES", expectedConstraints);

        expectedConstraints = new HashSet<DatabaseConstraint>();
        expectedConstraints.add(new OracleDatabaseConstraint("PREFERENCE_OBJECTS_PK", "P", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"CLASS_NAME\" IS NOT NULL", true));
        expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"OBJECT_NAME\" IS NOT NULL", true));
        // Oracle foreign-key entries have no referenced-table field, so they match on name, type
        // and the null condition only.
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
        // At version 47 the FILE_ROOT not-null check gives way to an AREA_ID not-null check.
        // Exactly one of the two is expected at any version.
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
        // Named check: the name and the normalized text must both match, and case is kept, so the
        // lower-case "is null" must stay lower case. From 93 the condition gains a clause
        // exempting the fixed group ID. That is the group whose single membership row
        // verifyDBContent requires to have both member columns null.
        if (schemaVersion >= 93) {
            expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERS_XOR", "C", "("+
            		 "\"MEMBER_USER_ID\" is null and \"MEMBER_GROUP_ID\" is not null)"+
            		" or ("+
            		"\"MEMBER_USER_ID\" is not null and \"MEMBER_GROUP_ID\" is null)"+
                     " or (\"GROUP_ID\" = '19e7e430-9997-11da-fbc4-0010ac110215')", false));
        } else if (schemaVersion >= 22){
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
        // The boundary differs from the GROUPS table: USERS_UC1 is expected up to and including
        // 37, and USERS_NAME_DOMAIN_UIDX from 38. Example at version 37: USERS_UC1 plus the three
        // unquoted NOT NULL checks below.
        if (schemaVersion <= 37) {
        	expectedConstraints.add(new OracleDatabaseConstraint("USERS_UC1", "U", null, false));
        } else {
        	expectedConstraints.add(new OracleDatabaseConstraint("USERS_NAME_DOMAIN_UIDX", "U", null, false));
        }
        expectedConstraints.add(new OracleDatabaseConstraint("GROUPS_USERS_FK1", "R", null, false));
        if (schemaVersion >= 37) {
        	// Written without quotes; normalize removes quotes from both sides, so this still
        	// matches a catalog condition that has quoted column names.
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
        // UNIQUE_GROUP_NAME is expected only at exactly 37 and GROUPS_NAME_DOMAIN_UIDX from 38.
        // Below 37, GROUPS has no unique constraint expected.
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
        if (schemaVersion < 47) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"FILE_ROOT\" IS NOT NULL", true));
        }
        if (schemaVersion >= 47) {
            expectedConstraints.add(new OracleDatabaseConstraint("DEP_AREAS_DEF_FK1", "R", null, false));
        }
        databaseConstraints.put("DEP_AREAS", expectedConstraints);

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
        // Version 22 replaces the CATEGORY_LABEL not-null check with LABEL_PREFIX and DISPLAY_NAME
        // checks.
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
        if (schemaVersion >= 30) {
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"HIDDEN\" IS NOT NULL", true));
        }
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ITEM_ITEM_TYPE", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEM_USER_FK1", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("LIB_ITEM_USER_FK2", "R", null, false));
        expectedConstraints.add(new OracleDatabaseConstraint("FK_LIB_ITEM_PARENT_ID", "R", null, false));
        if (schemaVersion >= 22) {
            // The normalized condition is ITEM_ID != PARENT_ID, so the catalog must use the !=
            // operator; a <> spelling would not compare equal.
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
            // Worked normalization: the newline, tab and spaces collapse to single spaces, the
            // quotes are removed and the ends trimmed. The result is (USER_ID is null and GROUP_ID
            // is not null) or (USER_ID is not null and GROUP_ID is null).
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

        // Same version-33 switch as on the SQL Server path, with the not-null checks for each
        // table added.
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
            if (schemaVersion >= 126) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_LIFECYCLE_EVENTS_NODE_ID", "R", null, false));
            }
            // From 193 LIFECYCLE_EVENTS gains a sixth column check, for IS_SITE_PRIMUS.
            if (schemaVersion >= 193) {
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"IS_SITE_PRIMUS\" IS NOT NULL", true));
            }
            databaseConstraints.put("LIFECYCLE_EVENTS", expectedConstraints);
        }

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
            // From 109 job instances reference routing rules. The ROUTING_RULE_ID not-null check
            // is expected at exactly 109, so version 110 expects the foreign key without it.
            if (schemaVersion >= 109) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_JOBS_ROUTING_RULES", "R", null, false));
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
            if(schemaVersion < RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_SERVICE_ATTRS", "R", null, false));
            }
            // Named check whose text is compared: up to 126 the condition allows STATUS 0 or 1,
            // and from 127 it also allows 2.
            if (schemaVersion <= 126) {
            	expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_STATUS", "C", "(STATUS = 0) or (STATUS = 1)", false));
            } else {
            	expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_STATUS", "C", "(STATUS = 0) or (STATUS = 1) or (STATUS = 2)", false));
            }
            expectedConstraints.add(new OracleDatabaseConstraint("ROUTING_RULES_TYPES", "C", "(TYPE = 'R') or (TYPE = 'D')", false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"STATUS\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PRIORITY\" IS NOT NULL", true));
            // The ATTRIBUTE_ID not-null check is expected only below 121.
            if (schemaVersion < 121) {
                expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ATTRIBUTE_ID\" IS NOT NULL", true));
            }
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            if (schemaVersion < 109) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_JOB_DEFS", "R", null, false));
            }
            if (schemaVersion >= 163) {
                expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUTING_RULES_SITE_ID", "R", null, false));
            }
            if (schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
            	expectedConstraints.add(new OracleDatabaseConstraint("FK_ROUT_RULES_RES_POOLS", "R", null, false));
            }
            databaseConstraints.put("ROUTING_RULES", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SERVICE_ATTRIBUTES", "P", null, false));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"ATTRIBUTE_TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"VALUE\" IS NOT NULL", true));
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
            // Below 126 NODES expects a SERVERNAME not-null check; from 126 it expects SITE_ID
            // not-null and a foreign key to SITES instead.
            if (schemaVersion < 126) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVERNAME\" IS NOT NULL", true));
            }
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PORT\" IS NOT NULL", true));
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
            if (schemaVersion < 121) {
            	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"PUBLIC_KEY\" IS NOT NULL", true));
            }
            databaseConstraints.put("NODE_AUTH_REQUEST", expectedConstraints);
        }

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
        	// Adds to the JOB_INSTANCES set created in the version-93 block; at 113 and above that
        	// set is always present.
        	expectedConstraints = databaseConstraints.get("JOB_INSTANCES");
        	expectedConstraints.add(new OracleDatabaseConstraint("JOB_INSTANCES_TYPES", "C", "(TYPE = 'S') or (TYPE = 'A')", false));
        	expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"TYPE\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_JOB_INSTANCES_SCHEDULES", "R", null, false));
        }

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


            // GROUP_MEMBERSHIPS is checked from 121 on this path only; the SQL Server map has no
            // entry for it.
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"GROUP_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("GROUP_MEMBERSHIPS_PK", "P", null, false));
            databaseConstraints.put("GROUP_MEMBERSHIPS", expectedConstraints);
        }

        if (schemaVersion >= 126) {
            expectedConstraints = new HashSet<DatabaseConstraint>();
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"NODE_ID\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "\"SERVERNAME\" IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("FK_NODE_SERVER_INFO_ID_NODES", "R", null, false));
            databaseConstraints.put("NODE_SERVER_INFO", expectedConstraints);

            expectedConstraints = new HashSet<DatabaseConstraint>();
            // Unquoted condition text compares equal to the quoted catalog form once both are
            // normalized.
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CONFIG_NAME IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "CAPABILITY IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "PKG_ID IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "PKG_VERSION IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "IS_DEFAULT IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "MODIFICATION_DATE IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint(null, "C", "DATA IS NOT NULL", true));
            expectedConstraints.add(new OracleDatabaseConstraint("PK_SERVICE_CONFIGS", "P", null, false));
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

        // OAuth2 tables are expected from version 175 on this path, each with not-null checks and
        // a named primary key.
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

        if (schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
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

        // Returns a freshly built map on each call, keyed by upper-case table name as bound into
        // the ALL_CONSTRAINTS query.
        return databaseConstraints;
    }

	/**
	 * Builds the expected Oracle database indexes for the given schema version, keyed by table name.
	 */
	private static Map<String, Set<DatabaseIndex>> createDatabaseIndexesOracle(final int schemaVersion) {
		// An index matches only when both its name and its UNIQUENESS value agree. An index with
		// the right name but the wrong uniqueness is therefore reported both as unexpected and as
		// missing.
		Map<String, Set<DatabaseIndex>> databaseIndexes = new HashMap<String, Set<DatabaseIndex>>();
		Set<DatabaseIndex> expectedIndexes;

		//
		// no indexes are checked before database schema 37
		//
		if (schemaVersion < 37) {
			// An empty map makes verifyIndexesOracle issue no queries at all, so no index problem
			// can be reported for these versions.
			return databaseIndexes;
		}

		expectedIndexes = new HashSet<DatabaseIndex>();
		expectedIndexes.add(new OracleDatabaseIndex("GROUPS_PK", "UNIQUE"));
		// Versions below 38 expect UNIQUE_GROUP_NAME; from 38 the two name-domain unique indexes
		// are expected instead, plus the primary-group index from 60. Example: version 37 expects
		// 2 GROUPS indexes and version 60 expects 4.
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
			// The three last-modified indexes are expected only below 213. From 213 the unique
			// NODE_STATUS_ITEM index is expected instead.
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
			// Version 126 puts a new set for NODE_SERVICES, replacing the one from the 121 block.
			// That is why this set repeats PK_NODE_SERVICES and NODE_SERVICES_NODE_ID.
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

		// Table-driven expectations: each array holds a table name, an index name and the
		// uniqueness value. They are merged into the map only after all the fixed blocks above.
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
			if(schemaVersion < RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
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

		// Adds each triple to the table's existing set, creating the set first when the table has
		// none. Sets already filled above, such as JOB_INSTANCES, NODES and NODE_SERVICES, are
		// extended rather than replaced. Example at version 162: JOB_INSTANCES holds four indexes
		// from the 135 block, two from 148 and JOB_INSTANCES_SCHEDULE_ID_IDX, seven in all.
		expectedEntries162.forEach(e -> {
			if(!databaseIndexes.containsKey(e[0]))
				databaseIndexes.put(e[0], new HashSet<DatabaseIndex>());

			databaseIndexes.get(e[0]).add(new OracleDatabaseIndex(e[1], e[2]));
		});

		//
		// database schema 163
		//
		if(schemaVersion >= 163) {
			// ROUTING_RULES first gets a set from the version-162 list, so this get, and those at
			// 191 and 177 below, depend on thresholds of at least 162. A threshold below 162 would
			// return null.
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("ROUTING_RULES_SITES", "NONUNIQUE"));
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}
		
		//
		// database schema 191
		//
		if(schemaVersion >= RESOURCE_POOLS_SITES_SCHEMA_VERSION) {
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
		
			// Extends the same ROUTING_RULES set; at 191 the attribute index from the 162 list is
			// no longer added, and this index takes its place.
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("IX_RR_RESOURCE_POOL_ID", "NONUNIQUE"));
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}

		//
		// database schema 135
		//
		if(schemaVersion >= 135) {
			// JOB_SCHEDULES receives a new set here regardless of the earlier blocks. From 195 it
			// also expects the site index.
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
			expectedIndexes = databaseIndexes.get("ROUTING_RULES");
			expectedIndexes.add(new OracleDatabaseIndex("IX_ROUTING_RULES_TYPE", "NONUNIQUE"));
			databaseIndexes.put("ROUTING_RULES", expectedIndexes);
		}
		
		return databaseIndexes;
	}

	/**
	 * Compares in both directions: each actual constraint must equal some expected one, else
	 * UNEXPECTED_CONSTRAINT, and each expected one must equal some actual one, else
	 * MISSING_CONSTRAINT. HashSet.contains calls equals on the argument, so the first loop runs
	 * actual.equals(expected) and the second expected.equals(actual). A constraint that differs in
	 * one field is reported twice when errors are being collected.
	 */
	private static void verifyConstraints(String table, Set<DatabaseConstraint> expectedConstraints, Set<DatabaseConstraint> actualConstraints, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException {

		for (DatabaseConstraint actualConstraint : actualConstraints) {
			if (!expectedConstraints.contains(actualConstraint)) {
				String msg = "Unexpected constraint for table " + table + ": " + actualConstraint;
				if (failOnError) {
					// The full expected set is formatted only when trace logging is on, and only
					// just before throwing. The exception message itself names just the one
					// offending constraint.
					if (s_log.isTraceEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append(msg).append("\n");
						sb.append("Expected constraints:\n");
						for (DatabaseConstraint expectedConstraint : expectedConstraints) {
							sb.append(expectedConstraint.toString()).append("\n");
						}
						s_log.trace(sb.toString());
					}
					throw new DatabaseConsistencyVerifierException(FaultCode.UNEXPECTED_CONSTRAINT, msg);
				} else {
					errors.add(msg);
				}
			}
		}

		// Runs only after every actual constraint has passed when failOnError is true. When errors
		// are being collected, unexpected messages therefore precede missing ones for each table.
		for (DatabaseConstraint expectedConstraint : expectedConstraints) {
			if (!actualConstraints.contains(expectedConstraint)) {
				String msg = "Missing constraint for table " + table + ": " + expectedConstraint;
				if (failOnError) {
					if (s_log.isTraceEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append(msg).append("\n");
						sb.append("Actual constraints:\n");
						for (DatabaseConstraint actualConstraint : actualConstraints) {
							sb.append(actualConstraint.toString()).append("\n");
						}
						s_log.trace(sb.toString());
					}
					throw new DatabaseConsistencyVerifierException(FaultCode.MISSING_CONSTRAINT, msg);
				} else {
					errors.add(msg);
				}
			}
		}
	}

	/**
	 * Checks seed rows only from schema version 93; below that it opens a statement and returns.
	 * It requires the fixed group ID row to carry the expected name and domain literals, with
	 * exactly one GROUP_MEMBERS row whose member columns are both null, and requires each system
	 * account to exist. One Statement is reused, so each result set is closed before the next
	 * query runs on it.
	 */
	private static void verifyDBContent(Connection connection, int schemaVersion, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {

		ResultSet rs = null;
		Statement stmt = null;

		try {
			stmt = connection.createStatement();

			if (schemaVersion >= 93) {
				rs = stmt.executeQuery("select GROUP_NAME, DOMAIN_NAME from GROUPS where GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215'");

				// No row for the fixed ID means the group is missing entirely; name and domain are
				// checked only when a row exists.
				if (!rs.next()) {
					String msg = "The " + LdapDomainName.format("Everyone", "TORTENEX") + " group does not exist.";
					handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
				} else {
					String groupName = rs.getString(1);
					String domainName = rs.getString(2);

					// Both comparisons are exact and case-sensitive; a null name or domain also
					// fails them.
					if (!"Everyone".equals(groupName) || !"TORTENEX".equals(domainName)) {
						String msg = "Unexpected name (" + groupName + ") or domain name (" + domainName + ") for the group with ID '19e7e430-9997-11da-fbc4-0010ac110215' (should have been "
								+ LdapDomainName.format("Everyone", "TORTENEX") + ").";
						handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
					}
				}
				rs.close();
				rs = null;

				rs = stmt.executeQuery("select MEMBER_USER_ID, MEMBER_GROUP_ID from GROUP_MEMBERS where GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215'");

				if (!rs.next()) {
					String msg = "No membership declaration found for the " + LdapDomainName.format("Everyone", "TORTENEX") + " group.";
					handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
				} else {
					// Only the first membership row is inspected for null member IDs. A second
					// call to next then detects any further rows, which are reported once however
					// many there are.
					if (rs.getString(1) != null || rs.getString(2) != null) {
						String msg = "The membership declaration for the " + LdapDomainName.format("Everyone", "TORTENEX") + " group has non-null member IDs.";
						handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
					}

					if (rs.next()) {
						String msg = "Multiple membership declarations found for the " + LdapDomainName.format("Everyone", "TORTENEX") + " group.";
						handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
					}
				}
				rs.close();
				rs = null;

				// Also verify that the system accounts exist
				verifyExists("select 1 from USERS where USER_NAME = N'nodemanager' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: nodemanager.", failOnError, errors, stmt);
				// N'...' marks national-character string literals, which both Oracle and SQL
				// Server accept, so one query text serves both databases.
				verifyExists("select 1 from USERS where USER_NAME = N'scheduledupdates' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: scheduledupdates.", failOnError, errors, stmt);

				verifyExists("select 1 from USERS where USER_NAME = N'sbdfcache' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: sbdfcache.", failOnError, errors, stmt);

				verifyExists("select 1 from USERS where USER_NAME = N'monitoring' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: monitoring.", failOnError, errors, stmt);

				// The automationservices account is required only from 121. The four accounts
				// above are required from 93.
				if (schemaVersion >= 121) {
					verifyExists("select 1 from USERS where USER_NAME = N'automationservices' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
							"Missing system account: automationservices.", failOnError, errors, stmt);
				}
			}
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}

	}

	/**
	 * Treats any returned row as success. Running the query on the caller's Statement implicitly
	 * closes that Statement's current result set, as JDBC specifies. verifyDBContent has already
	 * closed its own before calling, and this method closes only the result set it opened.
	 */
	private static void verifyExists(String query, String errorMessage, boolean failOnError, List<String> errors, Statement stmt) throws SQLException, DatabaseConsistencyVerifierException {
		ResultSet rs = null;

		try {
			rs = stmt.executeQuery(query);
			if (!rs.next()) {
				handleError(FaultCode.INCONSISTENT_DB_CONTENT, errorMessage, failOnError, errors);
			}
		} finally {
			ConnectionUtil.close(rs);
		}
	}

	/**
	 * When failOnError is set the exception ends the whole verification, so later content checks
	 * do not run. Otherwise the message is appended and the caller continues.
	 */
	private static void handleError(FaultCode faultCode, String message, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException {
		if (failOnError) {
			throw new DatabaseConsistencyVerifierException(FaultCode.INCONSISTENT_DB_CONTENT, message);
		} else {
			errors.add(message);
		}
	}

	/**
	 * Runs the same two-way comparison as verifyConstraints, using UNEXPECTED_INDEX and
	 * MISSING_INDEX. Example: a catalog index NODES_ONLINE marked UNIQUE against an expected
	 * NONUNIQUE entry yields one unexpected and one missing message when errors are collected.
	 */
	private static void verifyIndexes(String tableName, Set<DatabaseIndex> expectedIndexes, Set<DatabaseIndex> actualIndexes, boolean failOnErrors, List<String> errors)
			throws DatabaseConsistencyVerifierException {
		for (DatabaseIndex actualIndex : actualIndexes) {
			if (!expectedIndexes.contains(actualIndex)) {
				String msg = "Unexpected index for table " + tableName + ": " + actualIndex;
				if (failOnErrors) {
					if (s_log.isTraceEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append(msg).append("\n");
						sb.append("Expected indexes:\n");
						for (DatabaseIndex expectedConstraint : expectedIndexes) {
							sb.append(expectedConstraint.toString()).append("\n");
						}
						s_log.trace(sb.toString());
					}
					throw new DatabaseConsistencyVerifierException(FaultCode.UNEXPECTED_INDEX, msg);
				} else {
					errors.add(msg);
				}
			}
		}

		for (DatabaseIndex expectedIndex : expectedIndexes) {
			if (!actualIndexes.contains(expectedIndex)) {
				String msg = "Missing index for table " + tableName + ": " + expectedIndex;
				if (failOnErrors) {
					if (s_log.isTraceEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append(msg).append("\n");
						sb.append("Actual indexes:\n");
						for (DatabaseIndex actualIndex : actualIndexes) {
							sb.append(actualIndex.toString()).append("\n");
						}
						s_log.trace(sb.toString());
					}
					throw new DatabaseConsistencyVerifierException(FaultCode.MISSING_INDEX, msg);
				} else {
					errors.add(msg);
				}
			}
		}
	}

	/**
	 * Reads only the first row of SN_VERSION. A TORTENEX_VERSION below 20 is rejected. A value
	 * from 20 up to but not including 21 is truncated, so "20.5" gives 20. Anything from 21 up
	 * falls through to SCHEMA_VERSION.
	 */
	private static int determineSchemaVersion(Connection con) throws DatabaseConsistencyVerifierException, SQLException {

		s_log.trace("Determining the database schema version.");

		Statement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.createStatement();
			// select * leaves the columns open. SCHEMA_VERSION is read only when TORTENEX_VERSION
			// is 21 or more, so a table that lacks that column still works on the 20.x path.
			rs = stmt.executeQuery("select * from SN_VERSION");
			if (rs.next()) {
				String versionString = rs.getString("TORTENEX_VERSION");
				try {
					float versionFloat = Float.parseFloat(versionString);
					if (versionFloat < 20) {
						throw new DatabaseConsistencyVerifierException(FaultCode.INVALID_SCHEMA_VERSION, "Trying to connect to an old database.");
					} else if (versionFloat < 21) {
						// The float-to-int cast truncates toward zero, so any value from 20 up to
						// below 21 becomes 20.
						int version = (int) versionFloat;
						s_log.debug("Database schema version '" + version + "' (taken from TORTENEX_VERSION)");
						return version;
					}
				} catch (NumberFormatException e) {
					throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
													String.format("Unable to parse value '%s' when verifying schema version.", versionString), e);
				}

				// Reached for TORTENEX_VERSION 21 and above; from here only SCHEMA_VERSION decides
				// the result.
				versionString = rs.getString("SCHEMA_VERSION");
				try {
					int version = Integer.parseInt(versionString);
					// Only an upper bound is enforced here. For example, SCHEMA_VERSION 15 with
					// TORTENEX_VERSION 22 is returned as 15.
					if (version > 213) {
						throw new DatabaseConsistencyVerifierException(FaultCode.INVALID_SCHEMA_VERSION,
								"Trying to connect to a too new database - supported versions are Tortenex Server 3.0 - 7.9.");
					}
					s_log.debug("Database schema version: '" + version + "'");
					return version;
				} catch (NumberFormatException e) {
					// A non-numeric SCHEMA_VERSION, or a null one (Integer.parseInt(null) throws
					// NumberFormatException), ends up here as INTERNAL_ERROR.
					throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
													String.format("Unable to parse value '%s' when verifying schema version.", versionString));
				}

			} else {
				// An empty SN_VERSION table is reported before any other verification query has
				// run.
				throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
												"No product version present in the database. The database population scripts may not have been run.");
			}

		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	/**
	 * Puts condition text from both the expected and the actual side into one canonical form:
	 * whitespace runs become one space, every double quote is removed, and the ends are trimmed,
	 * while case is kept. Example: "ITEM_ID" != "PARENT_ID" becomes ITEM_ID != PARENT_ID.
	 * Whitespace is collapsed before quotes are removed, so a quote between two spaces leaves two
	 * spaces behind. Null passes through for entries that have no condition.
	 */
	private static String normalize(String s) {
		if (s == null) {
			return null;
		}
		// Replace all whitespace with single space
		Matcher matcher = WHITE_SPACE_PATTERN.matcher(s);
		String normalizedString = matcher.replaceAll(" ");
		// Remove all quotes
		matcher = QUOTE_PATTERN.matcher(normalizedString);
		normalizedString = matcher.replaceAll("");
		return normalizedString.trim();
	}

	/**
	 * One SQL Server constraint, either expected or read from the catalog. It is identified by
	 * name, type code, generated flag and referenced table, and only foreign keys carry a
	 * referenced table.
	 */
	private static class MSSQLDatabaseConstraint extends DatabaseConstraint {
		private final String m_name;
		private final String m_type;
		private final boolean m_generatedName;
		private final String m_referencedObjectName;

		/**
		 * Builds a named, non-generated entry without a referenced table; it is used for
		 * primary-key, unique and check constraints.
		 */
		MSSQLDatabaseConstraint(String name, String type) {
			this(name, type, false, null);
		}

		MSSQLDatabaseConstraint(String name, String type, boolean generatedName, String referencedObjectName) {
			super();
			this.m_name = name;
			this.m_type = type;
			this.m_generatedName = generatedName;
			this.m_referencedObjectName = referencedObjectName;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("MSSQLDatabaseConstraint[");
			builder.append("\n  name: ").append(m_name);
			builder.append("\n  type: ").append(m_type);
			builder.append("\n  generatedName: ").append(m_generatedName);
			builder.append("\n  referencedObjectName: ").append(m_referencedObjectName);
			builder.append("\n]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (m_generatedName ? 1231 : 1237);
			result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			MSSQLDatabaseConstraint other = (MSSQLDatabaseConstraint) obj;
			// A null expected name accepts any other entry that is flagged generated, whatever
			// that entry is called.
			if (m_name == null) {
				if (!other.m_generatedName)
					return false;
			} else if (m_generatedName) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			// The referenced table is compared exactly, with null equal only to null, so a foreign
			// key pointing at another table does not match.
			if (m_referencedObjectName == null) {
				if (other.m_referencedObjectName != null)
					return false;
			} else if (!m_referencedObjectName.equals(other.m_referencedObjectName))
				return false;
			if (!m_type.equals(other.m_type))
				return false;
			return true;
		}
	}

	/**
	 * One Oracle constraint, expected or read from ALL_CONSTRAINTS, identified by name, type code,
	 * normalized search condition and generated flag.
	 */
	private static class OracleDatabaseConstraint extends DatabaseConstraint {
		private final String m_name;
		private final String m_type;
		private final String m_searchCondition;
		private final boolean m_generated;

		OracleDatabaseConstraint(String name, String type, String searchCondition, boolean generated) {
			super();
			this.m_name = name;
			this.m_type = type;
			// Normalizing here means every instance, expected or actual, holds its condition in
			// the same canonical form before hashing.
			this.m_searchCondition = normalize(searchCondition);
			this.m_generated = generated;
		}

		/**
		 * The generated flag is not printed; a null name in the output marks an expectation for a
		 * system-named constraint.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("OracleDatabaseConstraint[");
			builder.append("\n  name: ").append(m_name);
			builder.append("\n  type: ").append(m_type);
			builder.append("\n  searchCondition: ").append(m_searchCondition);
			builder.append("\n]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (m_generated ? 1231 : 1237);
			result = prime * result + ((m_searchCondition == null) ? 0 : m_searchCondition.hashCode());
			result = prime * result + ((m_type == null) ? 0 : m_type.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OracleDatabaseConstraint other = (OracleDatabaseConstraint) obj;
			// Applies the same name rule as the SQL Server class: a null name accepts any
			// generated entry, and a generated name accepts only a null one.
			if (m_name == null) {
				if (!other.m_generated)
					return false;
			} else if (m_generated) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			// Unlike the SQL Server class, the generated flags must also agree. A named,
			// non-generated expectation never matches a catalog row that Oracle reports as
			// system-named, even when the names are the same.
			if (m_generated != other.m_generated)
				return false;
			if (m_searchCondition == null) {
				if (other.m_searchCondition != null)
					return false;
			} else if (!m_searchCondition.equals(other.m_searchCondition))
				return false;
			if (m_type == null) {
				if (other.m_type != null)
					return false;
			} else if (!m_type.equals(other.m_type))
				return false;
			return true;
		}
	}

	/**
	 * One Oracle index, compared by plain equality on name and uniqueness value; no name is
	 * treated as generated.
	 */
	private static class OracleDatabaseIndex extends DatabaseIndex {
		private final String m_name;
		private final String m_uniqueness;

		OracleDatabaseIndex(String name, String uniqueness) {
			super();
			this.m_name = name;
			this.m_uniqueness = uniqueness;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("OracleDatabaseIndex[");
			builder.append("\n  name: ").append(m_name);
			builder.append("\n  uniqueness: ").append(m_uniqueness);
			builder.append("\n]");
			return builder.toString();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Both fields feed the hash, matching the two fields that equals compares.
			result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
			result = prime * result + ((m_uniqueness == null) ? 0 : m_uniqueness.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			OracleDatabaseIndex other = (OracleDatabaseIndex) obj;
			if (m_name == null) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			if (m_uniqueness == null) {
				if (other.m_uniqueness != null)
					return false;
			} else if (!m_uniqueness.equals(other.m_uniqueness))
				return false;
			return true;
		}
	}

}
