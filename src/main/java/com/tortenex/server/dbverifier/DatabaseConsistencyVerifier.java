package com.tortenex.server.dbverifier;

import com.tortenex.logging.LogManager;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public final class DatabaseConsistencyVerifier {

	/**
	 * Empty base types, so one set type can hold the constraint or index objects of either
	 * database.
	 */
	private abstract static class DatabaseConstraint {}
	private abstract static class DatabaseIndex {}

	private static final Pattern QUOTE_PATTERN = Pattern.compile("\"+");
	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");
	private static final int RESOURCE_POOLS_SITES_SCHEMA_VERSION = 191;

	private static Logger s_log = LogManager.getLogger(DatabaseConsistencyVerifier.class.getName());

	/**
	 * Only static methods; no instances.
	 */
	private DatabaseConsistencyVerifier() {
	}

	/**
	 * Checks constraints, indexes, procedures, views and content in that order, against
	 * expectations chosen by the stored schema version. With failOnErrors false, every problem is
	 * collected and returned. With it true, the first problem throws and nothing is returned.
	 */
	public static List<String> verifyDatabaseConsistencyOracle(Connection connection, boolean failOnErrors) throws DatabaseConsistencyVerifierException {
		s_log.debug("Verifying database consistency (Oracle)");
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			List<String> errors = new ArrayList<String>();
			int schemaVersion = determineSchemaVersion(connection);

			pst = connection.prepareStatement("select CONSTRAINT_NAME, CONSTRAINT_TYPE, SEARCH_CONDITION, GENERATED" +
					" from ALL_CONSTRAINTS" +
					" where TABLE_NAME = ?");

			Map<String, Set<DatabaseConstraint>> constraintSets = createDatabaseConstraintsOracle(schemaVersion);
			for (Map.Entry<String, Set<DatabaseConstraint>> constraintSet : constraintSets.entrySet()) {
				String tableName = constraintSet.getKey();
				Set<DatabaseConstraint> expectedConstraints = constraintSet.getValue();
				Set<DatabaseConstraint> actualConstraints = new HashSet<DatabaseConstraint>();
				// One prepared statement is reused for every table in the expected map.
				pst.setString(1, tableName);
				rs = pst.executeQuery();
				while (rs.next()) {
					String name = rs.getString(1);
					String type = rs.getString(2);
					String searchCondition = rs.getString(3);
					// A null or any other GENERATED value makes the constraint count as
					// user-named.
					boolean generated = "GENERATED NAME".equals(rs.getString(4));
					actualConstraints.add(new OracleDatabaseConstraint(name, type, searchCondition, generated));
				}
				// The result set is closed before the shared statement runs again for the next
				// table. Nulling it keeps the finally block from closing it a second time.
				rs.close(); rs = null;
				verifyConstraints(tableName, expectedConstraints, actualConstraints, failOnErrors, errors);
			}

			verifyIndexesOracle(connection, schemaVersion, failOnErrors, errors);
			verifyProceduresOracle(connection, schemaVersion, failOnErrors, errors);
			verifyViewsOracle(connection, schemaVersion, failOnErrors, errors);
			verifyDBContent(connection, schemaVersion, failOnErrors, errors);
			return errors;
		} catch (SQLException e) {
			throw new DatabaseConsistencyVerifierException(
					DatabaseConsistencyVerifierException.FaultCode.INTERNAL_ERROR,
					"Database error while validating the database consistency: " + e.getMessage(), e);
		} finally {
			// No connection is passed, so the caller's connection stays open.
			ConnectionUtil.close(null, pst, rs);
		}
	}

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
	 * Same as the Oracle check, but without an index check.
	 */
	public static List<String> verifyDatabaseConsistencyMSSQL(Connection connection, boolean failOnErrors) throws DatabaseConsistencyVerifierException {
		s_log.debug("Verifying database consistency (MSSQL)");
		ResultSet rs = null;
		PreparedStatement pst = null;
		try {
			List<String> errors = new ArrayList<String>();
			int schemaVersion = determineSchemaVersion(connection);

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
					// sys constraint types are fixed two-character codes, so one-letter codes come
					// back space-padded and must be trimmed before comparing.
					String type = rs.getString(2).trim();
					boolean generatedName = rs.getBoolean(3);
					if (!generatedName) {
						// Any name with "__" after its first character counts as system-generated,
						// even when SQL Server reports it as user-named. GROUPS__GROUP_ID_FK1 is
						// the one name excluded from this rule and stays user-named.
						generatedName = !"GROUPS__GROUP_ID_FK1".equals(name) && name.indexOf("__") > 0;
					}
					String referencedObjectName = rs.getString(4);
					actualConstraints.add(new MSSQLDatabaseConstraint(name, type, generatedName, referencedObjectName));
				}
				rs.close(); rs = null;
				verifyConstraints(tableName, expectedConstraints, actualConstraints, failOnErrors, errors);
			}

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

	private static void verifyProceduresOracle(Connection connection, int schemaVersion, boolean failOnErrors, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		s_log.trace("Verifying procedures");
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// The STATUS column is selected but never read.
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
			// Procedures added from schema version 53 on, and again from 93 on.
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

				actualProcedureNames.add(procedureName);
			}
			rs.close(); rs = null;
			verifyProceduresOrViews(expectedProcedureNames, actualProcedureNames, failOnErrors, true, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	private static void verifyProceduresMSSQL(Connection connection, int schemaVersion, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {
		ResultSet rs = null;
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// Names are compared as exact, case-sensitive strings, so these mixed-case names must
			// match the server's spelling.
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
			verifyProceduresOrViews(expectedProcedureNames, actualProcedureNames, failOnError, true, errors);
		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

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
			// ROUTING_LABELS_SERVICES_VIEW is expected only for versions 113 to 190. From 191 on,
			// RESOURCE_POOLS_SERVICES_VIEW is expected instead.
			if ((schemaVersion >= 113)
					&& (schemaVersion < 191)) {
				expectedNames.add("ROUTING_LABELS_SERVICES_VIEW");
			}
			if ((schemaVersion >= 191)) {
				expectedNames.add("RESOURCE_POOLS_SERVICES_VIEW");
			}
			
			Set<String> actualNames = new HashSet<String>();
			while (rs.next()) {
				String viewName = rs.getString(1);
				// A null view name is kept as null rather than skipped.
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
					&& (schemaVersion < 191)) {
				expectedNames.add("ROUTING_LABELS_SERVICES_VIEW");
			}
			if ((schemaVersion >= 191)) {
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
	 * Reports expected names absent from actualNames. The procedures flag selects the wording and
	 * the fault code, PROCEDURE_INCONSISTENCY or VIEW_INCONSISTENCY.
	 */
	private static void verifyProceduresOrViews(Set<String> expectedNames, Set<String> actualNames, boolean failOnError, boolean procedures, List<String> errors) throws DatabaseConsistencyVerifierException {
		// The count check only fires when fewer names exist than expected. Extra routines or views
		// in the schema are never reported, so the name loop below is what finds a missing name
		// when the totals match.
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

		// With failOnError set, the first missing name throws. Otherwise every missing name gets
		// its own message after the count message.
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

}
