/*
 * Checks the startup consistency verifier against a freshly started test database: an untouched
 * schema yields an empty error list, altered constraints yield one message each, and a version row
 * moved out of range raises an invalid-schema-version fault.
 */
package com.tortenex.server.dbverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tortenex.server.dbverifier.DatabaseConsistencyVerifierException.FaultCode;
import com.tortenex.test.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The consistency check that the server runs at startup (constraints, schema version), on the stand-in
 * SQL Server database.
 */
public class DatabaseConsistencyVerifierTest {

	/**
	 * Starts its own database, overwrites the given column in every SN_VERSION row with value, and
	 * expects the verifier to throw INVALID_SCHEMA_VERSION with exactly message. The column name
	 * is concatenated into the SQL, so it must name a real column, while the value is bound as a
	 * parameter.
	 */
	private static void assertRejected(String column, String value, String message) throws Exception {
		try (TestDatabase db = TestDatabase.start(); Connection con = db.connection()) {
			try (PreparedStatement pst = con.prepareStatement("update SN_VERSION set " + column + " = ?")) {
				pst.setString(1, value);
				pst.executeUpdate();
			}
			try {
				DatabaseConsistencyVerifier.verifyDatabaseConsistencyMSSQL(con, false);
				// Reached only if the verifier returned normally, which counts as a failure.
				fail();
			} catch (DatabaseConsistencyVerifierException e) {
				assertEquals(FaultCode.INVALID_SCHEMA_VERSION, e.getFaultCode());
				assertEquals(message, e.getMessage());
			}
		}
	}

	@Test
	public void schemaOfTheStandInPassesTheCheck() throws Exception {
		// as LifecycleManager runs it at every start
		try (TestDatabase db = TestDatabase.start(); Connection con = db.connection()) {
			// An empty result list prints as [], so this asserts that no errors were found.
			assertEquals("[]", DatabaseConsistencyVerifier.verifyDatabaseConsistencyMSSQL(con, false).toString());
		}
	}

	@Test
	public void droppedAndAddedConstraintsAreReported() throws Exception {
		try (TestDatabase db = TestDatabase.start(); Connection con = db.connection(); Statement stmt = con.createStatement()) {
			stmt.execute("alter table GROUP_MEMBERS drop constraint GROUP_MEMBERS_XOR");
			stmt.execute("alter table GROUPS add constraint GROUPS_EMAIL_UC unique (EMAIL)");
			List<String> errors = DatabaseConsistencyVerifier.verifyDatabaseConsistencyMSSQL(con, false);
			// Sorted so the assertion does not depend on the order the errors are reported in;
			// after sorting, Missing comes before Unexpected.
			Collections.sort(errors);
			assertEquals(Arrays.asList(
					"Missing constraint for table GROUP_MEMBERS: MSSQLDatabaseConstraint[\n  name: GROUP_MEMBERS_XOR\n  type: C\n  generatedName: false\n  referencedObjectName: null\n]",
					"Unexpected constraint for table GROUPS: MSSQLDatabaseConstraint[\n  name: GROUPS_EMAIL_UC\n  type: UQ\n  generatedName: false\n  referencedObjectName: null\n]"),
					errors);
		}
	}

	@Test
	public void tooOldAndTooNewDatabasesAreRejected() throws Exception {
		assertRejected("TORTENEX_VERSION", "19.0", "Trying to connect to an old database.");
		assertRejected("SCHEMA_VERSION", "214", "Trying to connect to a too new database - supported versions are Tortenex Server 3.0 - 7.9.");
	}
}
