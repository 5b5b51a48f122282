package com.tortenex.server.dbverifier;

import com.tortenex.logging.LogManager;
import com.tortenex.server.dbverifier.DatabaseConsistencyVerifierException.FaultCode;
import com.tortenex.server.ldap.LdapDomainName;
import com.tortenex.server.util.sql.ConnectionUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

/**
 * Compares a database's constraints, indexes, built-in content and schema version against expected
 * values. Each check either throws on the first problem (failOnError) or appends a message to the
 * errors list and continues.
 */
public final class DatabaseConsistencyVerifier {
	private static Logger s_log = LogManager.getLogger(DatabaseConsistencyVerifier.class.getName());

	/**
	 * Checks both directions: actual constraints missing from the expected set are reported as
	 * unexpected, and expected ones missing from the actual set as missing. Lookup relies on the
	 * equals and hashCode of the constraint classes. In fail-fast mode unexpected constraints are
	 * checked first, and trace logging dumps the opposite set to help spot near-matches.
	 */
	private static void verifyConstraints(String table, Set<DatabaseConstraint> expectedConstraints, Set<DatabaseConstraint> actualConstraints, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException {

		for (DatabaseConstraint actualConstraint : actualConstraints) {
			if (!expectedConstraints.contains(actualConstraint)) {
				String msg = "Unexpected constraint for table " + table + ": " + actualConstraint;
				if (failOnError) {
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
	 * Content checks apply only from schema version 93 upward. Below that the method opens and
	 * closes a statement and reports nothing.
	 */
	private static void verifyDBContent(Connection connection, int schemaVersion, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException, SQLException {

		ResultSet rs = null;
		Statement stmt = null;

		try {
			stmt = connection.createStatement();

			if (schemaVersion >= 93) {
				rs = stmt.executeQuery("select GROUP_NAME, DOMAIN_NAME from GROUPS where GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215'");

				// An absent row is an error; a present row must have exactly the expected name and
				// domain.
				if (!rs.next()) {
					String msg = "The " + LdapDomainName.format("Everyone", "TORTENEX") + " group does not exist.";
					handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
				} else {
					String groupName = rs.getString(1);
					String domainName = rs.getString(2);

					if (!"Everyone".equals(groupName) || !"TORTENEX".equals(domainName)) {
						String msg = "Unexpected name (" + groupName + ") or domain name (" + domainName + ") for the group with ID '19e7e430-9997-11da-fbc4-0010ac110215' (should have been "
								+ LdapDomainName.format("Everyone", "TORTENEX") + ").";
						handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
					}
				}
				// Closed and nulled before the statement is reused, so the finally block does not
				// close it a second time.
				rs.close();
				rs = null;

				rs = stmt.executeQuery("select MEMBER_USER_ID, MEMBER_GROUP_ID from GROUP_MEMBERS where GROUP_ID = '19e7e430-9997-11da-fbc4-0010ac110215'");

				// The group must have exactly one membership row, and both member IDs in it must
				// be null. Zero rows, non-null IDs and extra rows are each reported separately.
				if (!rs.next()) {
					String msg = "No membership declaration found for the " + LdapDomainName.format("Everyone", "TORTENEX") + " group.";
					handleError(FaultCode.INCONSISTENT_DB_CONTENT, msg, failOnError, errors);
				} else {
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
				verifyExists("select 1 from USERS where USER_NAME = N'scheduledupdates' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: scheduledupdates.", failOnError, errors, stmt);

				verifyExists("select 1 from USERS where USER_NAME = N'sbdfcache' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: sbdfcache.", failOnError, errors, stmt);

				verifyExists("select 1 from USERS where USER_NAME = N'monitoring' and DOMAIN_NAME = N'SPOTFIRESYSTEM'",
						"Missing system account: monitoring.", failOnError, errors, stmt);

				// This account is only required from schema version 121.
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
	 * Runs on the caller's statement, so any result set still open on it is closed by the new
	 * query. Only this method's own result set is closed here; the statement stays with the
	 * caller.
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
	 * Fail-fast mode throws; otherwise the message is collected and checking continues.
	 */
	private static void handleError(FaultCode faultCode, String message, boolean failOnError, List<String> errors) throws DatabaseConsistencyVerifierException {
		if (failOnError) {
			throw new DatabaseConsistencyVerifierException(FaultCode.INCONSISTENT_DB_CONTENT, message);
		} else {
			errors.add(message);
		}
	}

	/**
	 * Same two-way comparison as verifyConstraints. Index equality is by name and uniqueness only.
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
			rs = stmt.executeQuery("select * from SN_VERSION");
			if (rs.next()) {
				String versionString = rs.getString("TORTENEX_VERSION");
				try {
					float versionFloat = Float.parseFloat(versionString);
					if (versionFloat < 20) {
						throw new DatabaseConsistencyVerifierException(FaultCode.INVALID_SCHEMA_VERSION, "Trying to connect to an old database.");
					} else if (versionFloat < 21) {
						int version = (int) versionFloat;
						s_log.debug("Database schema version '" + version + "' (taken from TORTENEX_VERSION)");
						return version;
					}
				} catch (NumberFormatException e) {
					throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
													String.format("Unable to parse value '%s' when verifying schema version.", versionString), e);
				}

				versionString = rs.getString("SCHEMA_VERSION");
				try {
					int version = Integer.parseInt(versionString);
					// Versions above 213 are rejected; there is no lower bound on this path.
					if (version > 213) {
						throw new DatabaseConsistencyVerifierException(FaultCode.INVALID_SCHEMA_VERSION,
								"Trying to connect to a too new database - supported versions are Tortenex Server 3.0 - 7.9.");
					}
					s_log.debug("Database schema version: '" + version + "'");
					return version;
				} catch (NumberFormatException e) {
					throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
													String.format("Unable to parse value '%s' when verifying schema version.", versionString));
				}

			} else {
				throw new DatabaseConsistencyVerifierException(FaultCode.INTERNAL_ERROR,
												"No product version present in the database. The database population scripts may not have been run.");
			}

		} finally {
			ConnectionUtil.close(null, stmt, rs);
		}
	}

	private static final Pattern QUOTE_PATTERN = Pattern.compile("\"+");
	private static final Pattern WHITE_SPACE_PATTERN = Pattern.compile("\\s+");

	/**
	 * Makes constraint conditions comparable despite formatting. Whitespace runs become one space,
	 * quotes are removed, then ends are trimmed: "\"NAME\"\n  IS NOT NULL" becomes "NAME IS NOT
	 * NULL". Null stays null.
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

	private static abstract class DatabaseConstraint {

	}

	/**
	 * Equality treats a null name and a generated name as matching, so an expected constraint with
	 * no fixed name can match one whose name the database generated.
	 */
	private static class MSSQLDatabaseConstraint extends DatabaseConstraint {
		private final String m_name;
		private final String m_type;
		private final boolean m_generatedName;
		private final String m_referencedObjectName;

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

		/**
		 * The name is left out of the hash because equal constraints may have different names
		 * (null versus generated); including it would put matching constraints in different
		 * buckets.
		 */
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
			// A null name matches only a generated name on the other side. A generated name
			// matches only a null name. Otherwise names must be equal. Unlike hashCode, equals
			// also compares the referenced object name.
			if (m_name == null) {
				if (!other.m_generatedName)
					return false;
			} else if (m_generatedName) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
			if (m_referencedObjectName == null) {
				if (other.m_referencedObjectName != null)
					return false;
			} else if (!m_referencedObjectName.equals(other.m_referencedObjectName))
				return false;
			// Dereferences m_type without a null check, so constructors are expected to pass a
			// non-null type.
			if (!m_type.equals(other.m_type))
				return false;
			return true;
		}
	}

	private static class OracleDatabaseConstraint extends DatabaseConstraint {
		private final String m_name;
		private final String m_type;
		private final String m_searchCondition;
		private final boolean m_generated;

		OracleDatabaseConstraint(String name, String type, String searchCondition, boolean generated) {
			super();
			this.m_name = name;
			this.m_type = type;
			// Normalised here so that equals and hashCode both see the formatting-independent
			// form.
			this.m_searchCondition = normalize(searchCondition);
			this.m_generated = generated;
		}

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

		/**
		 * As in the MSSQL class, the name is excluded so that null and generated names can hash
		 * alike.
		 */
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
			// Same null/generated name rule as the MSSQL class. In addition, the generated flags
			// must agree, so a null name matches only when both sides are marked generated.
			if (m_name == null) {
				if (!other.m_generated)
					return false;
			} else if (m_generated) {
				if (other.m_name != null)
					return false;
			} else if (!m_name.equals(other.m_name))
				return false;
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

	private static abstract class DatabaseIndex {

	}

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
