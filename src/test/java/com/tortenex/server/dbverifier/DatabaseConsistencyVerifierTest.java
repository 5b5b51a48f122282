package com.tortenex.server.dbverifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.tortenex.server.dbverifier.DatabaseConsistencyVerifierException.FaultCode;
import com.tortenex.test.TestDatabase;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.Test;

/**
 * The schema version rules of the consistency check that the server runs at startup, on the stand-in
 * SQL Server database.
 */
public class DatabaseConsistencyVerifierTest {

	private static void assertRejected(String column, String value, String message) throws Exception {
		try (TestDatabase db = TestDatabase.start(); Connection con = db.connection()) {
			try (PreparedStatement pst = con.prepareStatement("update SN_VERSION set " + column + " = ?")) {
				pst.setString(1, value);
				pst.executeUpdate();
			}
			try {
				DatabaseConsistencyVerifier.verifyDatabaseConsistencyMSSQL(con, false);
				fail();
			} catch (DatabaseConsistencyVerifierException e) {
				assertEquals(FaultCode.INVALID_SCHEMA_VERSION, e.getFaultCode());
				assertEquals(message, e.getMessage());
			}
		}
	}

	@Test
	public void tooOldAndTooNewDatabasesAreRejected() throws Exception {
		assertRejected("TORTENEX_VERSION", "19.0", "Trying to connect to an old database.");
		assertRejected("SCHEMA_VERSION", "214", "Trying to connect to a too new database - supported versions are Tortenex Server 3.0 - 7.9.");
	}
}
