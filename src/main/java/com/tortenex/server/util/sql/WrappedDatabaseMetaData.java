/*
 * Presents a driver's DatabaseMetaData behind the pooled connection type, so that metadata reached
 * through a PooledConnection names that pooled connection as its owner. Each query method except
 * getConnection forwards its arguments unchanged to the wrapped driver object and returns that
 * object's answer, including any ResultSet it builds and any SQLException it throws. getConnection
 * answers from local state, returning the PooledConnection given at construction. Both references
 * are set once by same-package code and no other state is kept, so the methods may be called in
 * any order.
 */
package com.tortenex.server.util.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;

/**
 * As a concrete DatabaseMetaData it must supply every interface method. Nothing is cached, so each
 * answer is fetched from the driver again on every call and changes only when the driver's own
 * answer changes.
 */
public class WrappedDatabaseMetaData implements DatabaseMetaData {

    /**
     * Stored only so getConnection can return it. This class never calls it, so it neither opens,
     * closes nor checks that connection.
     */
    private final PooledConnection m_connection;
    /**
     * Receives every forwarded call. It is not checked for null, so a null passed to the
     * constructor shows up as a NullPointerException on the first forwarded call, not at
     * construction.
     */
    private final DatabaseMetaData m_databaseMetaData;

    /**
     * Package-private, so only code in com.tortenex.server.util.sql can build one. Nothing checks
     * that the two arguments belong together, so getConnection reports whatever connection the
     * caller paired with the metadata.
     */
    WrappedDatabaseMetaData(PooledConnection connection, DatabaseMetaData metaData) {
        m_connection = connection;
        m_databaseMetaData = metaData;
    }

    /**
     * The forwarding methods add nothing of their own. The driver's return value, and any
     * SQLException it throws, reach the caller unchanged, with no wrapping, retry or logging.
     */
    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        return m_databaseMetaData.allProceduresAreCallable();
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return m_databaseMetaData.allTablesAreSelectable();
    }

    /**
     * Reports driver behaviour only. If true, a failure while auto-commit is on closes every open
     * ResultSet, including ones returned by the catalog methods of this class.
     */
    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return m_databaseMetaData.autoCommitFailureClosesAllResultSets();
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return m_databaseMetaData.dataDefinitionCausesTransactionCommit();
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return m_databaseMetaData.dataDefinitionIgnoredInTransactions();
    }

    /**
     * type is one of the ResultSet.TYPE_ constants, such as ResultSet.TYPE_SCROLL_INSENSITIVE. It
     * is passed through untouched, so only the driver judges an unsupported or invalid value.
     */
    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        return m_databaseMetaData.deletesAreDetected(type);
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return m_databaseMetaData.doesMaxRowSizeIncludeBlobs();
    }

    /**
     * Catalog queries like this one return the driver's own ResultSet, not a wrapped one, and the
     * caller must close it. Pattern arguments are handed over verbatim, so the SQL LIKE wildcards
     * % and _ keep their meaning.
     */
    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typePattern, String attributeNamePattern) throws SQLException {
        return m_databaseMetaData.getAttributes(catalog, schemaPattern, typePattern, attributeNamePattern);
    }

    /**
     * scope takes one of the bestRow constants declared on DatabaseMetaData, such as
     * bestRowSession. nullable chooses whether columns that may hold null are included.
     */
    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return m_databaseMetaData.getBestRowIdentifier(catalog, schema, table, scope, nullable);
    }

    /**
     * Lists catalog names one per row under the column TABLE_CAT. The result is the driver's and
     * must be closed by the caller.
     */
    @Override
    public ResultSet getCatalogs() throws SQLException {
        return m_databaseMetaData.getCatalogs();
    }

    /**
     * The separator and catalog term come straight from the driver. Code that builds qualified
     * names, such as catalog plus separator plus table, should read them here rather than assume a
     * dot.
     */
    @Override
    public String getCatalogSeparator() throws SQLException {
        return m_databaseMetaData.getCatalogSeparator();
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return m_databaseMetaData.getCatalogTerm();
    }

    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        return m_databaseMetaData.getClientInfoProperties();
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return m_databaseMetaData.getColumnPrivileges(catalog, schema, table, columnNamePattern);
    }

    /**
     * Example: catalog null, schemaPattern "APP", tableNamePattern "ORD%" and columnNamePattern
     * "%" ask for every column of every APP table whose name starts with ORD. A null catalog
     * leaves that criterion out of the search, while an empty catalog selects objects that have no
     * catalog.
     */
    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return m_databaseMetaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    // Hands out the pooled wrapper rather than the underlying driver connection.
    @Override
    public Connection getConnection() throws SQLException {
        return m_connection;
    }

    /**
     * The parent arguments name the table holding the referenced primary or unique key. The
     * foreign arguments name the table whose foreign key points at it, so swapping the two groups
     * asks about the opposite relationship.
     */
    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable)
            throws SQLException {
        return m_databaseMetaData.getCrossReference(parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    /**
     * The database version numbers describe the server product, while the getDriver ones further
     * down describe the JDBC driver. Both are queried live rather than stored here.
     */
    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        return m_databaseMetaData.getDatabaseMajorVersion();
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return m_databaseMetaData.getDatabaseMinorVersion();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return m_databaseMetaData.getDatabaseProductName();
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return m_databaseMetaData.getDatabaseProductVersion();
    }

    /**
     * Returns the database's default isolation as a Connection.TRANSACTION_ constant, for example
     * TRANSACTION_READ_COMMITTED. It says nothing about the level the pooled connection uses right
     * now, which must be read from the connection itself.
     */
    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        return m_databaseMetaData.getDefaultTransactionIsolation();
    }

    /**
     * Declared without throws SQLException, as in the interface, so a driver failure here can only
     * arrive as an unchecked exception.
     */
    @Override
    public int getDriverMajorVersion() {
        return m_databaseMetaData.getDriverMajorVersion();
    }

    @Override
    public int getDriverMinorVersion() {
        return m_databaseMetaData.getDriverMinorVersion();
    }

    @Override
    public String getDriverName() throws SQLException {
        return m_databaseMetaData.getDriverName();
    }

    @Override
    public String getDriverVersion() throws SQLException {
        return m_databaseMetaData.getDriverVersion();
    }

    /**
     * Exported keys are foreign keys in other tables that reference this table's primary key.
     * getImportedKeys below answers the reverse question.
     */
    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return m_databaseMetaData.getExportedKeys(catalog, schema, table);
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return m_databaseMetaData.getExtraNameCharacters();
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return m_databaseMetaData.getFunctionColumns(catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return m_databaseMetaData.getFunctions(catalog, schemaPattern, functionNamePattern);
    }

    /**
     * A single space means the driver does not support quoting identifiers. Check for it before
     * wrapping table or column names in the returned string.
     */
    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return m_databaseMetaData.getIdentifierQuoteString();
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return m_databaseMetaData.getImportedKeys(catalog, schema, table);
    }

    /**
     * unique true limits the rows to unique indexes. approximate true lets the driver return
     * cached or estimated statistics instead of exact ones.
     */
    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return m_databaseMetaData.getIndexInfo(catalog, schema, table, unique, approximate);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        return m_databaseMetaData.getJDBCMajorVersion();
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return m_databaseMetaData.getJDBCMinorVersion();
    }

    /**
     * For every getMax value, 0 means the limit is unknown or there is none. A check such as name
     * length greater than getMaxTableNameLength() must skip the comparison when the result is 0,
     * or every name would look too long.
     */
    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        return m_databaseMetaData.getMaxBinaryLiteralLength();
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return m_databaseMetaData.getMaxCatalogNameLength();
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return m_databaseMetaData.getMaxCharLiteralLength();
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return m_databaseMetaData.getMaxColumnNameLength();
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return m_databaseMetaData.getMaxColumnsInGroupBy();
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return m_databaseMetaData.getMaxColumnsInIndex();
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return m_databaseMetaData.getMaxColumnsInOrderBy();
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        return m_databaseMetaData.getMaxColumnsInSelect();
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return m_databaseMetaData.getMaxColumnsInTable();
    }

    /**
     * Reports the most connections the database itself allows at once, not the size of any pool. 0
     * again means unknown or unlimited.
     */
    @Override
    public int getMaxConnections() throws SQLException {
        return m_databaseMetaData.getMaxConnections();
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return m_databaseMetaData.getMaxCursorNameLength();
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        return m_databaseMetaData.getMaxIndexLength();
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return m_databaseMetaData.getMaxProcedureNameLength();
    }

    /**
     * Whether this byte count covers LONGVARBINARY and similar blob data is answered by
     * doesMaxRowSizeIncludeBlobs above.
     */
    @Override
    public int getMaxRowSize() throws SQLException {
        return m_databaseMetaData.getMaxRowSize();
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return m_databaseMetaData.getMaxSchemaNameLength();
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return m_databaseMetaData.getMaxStatementLength();
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return m_databaseMetaData.getMaxStatements();
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return m_databaseMetaData.getMaxTableNameLength();
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return m_databaseMetaData.getMaxTablesInSelect();
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return m_databaseMetaData.getMaxUserNameLength();
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return m_databaseMetaData.getNumericFunctions();
    }

    /**
     * Unlike the pattern methods, table here is an exact stored name, so a % inside it is not
     * treated as a wildcard.
     */
    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return m_databaseMetaData.getPrimaryKeys(catalog, schema, table);
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return m_databaseMetaData.getProcedureColumns(catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return m_databaseMetaData.getProcedures(catalog, schemaPattern, procedureNamePattern);
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return m_databaseMetaData.getProcedureTerm();
    }

    /**
     * Returns ResultSet.HOLD_CURSORS_OVER_COMMIT or ResultSet.CLOSE_CURSORS_AT_COMMIT.
     * supportsResultSetHoldability further down tests one value at a time.
     */
    @Override
    public int getResultSetHoldability() throws SQLException {
        return m_databaseMetaData.getResultSetHoldability();
    }

    /**
     * RowIdLifetime is an enum. ROWID_UNSUPPORTED means RowId values cannot be used with this
     * database at all.
     */
    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return m_databaseMetaData.getRowIdLifetime();
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        return m_databaseMetaData.getSchemas();
    }

    /**
     * This overload narrows the list by catalog and schema pattern. The no-argument form above
     * lists every schema the driver reports.
     */
    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return m_databaseMetaData.getSchemas(catalog, schemaPattern);
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return m_databaseMetaData.getSchemaTerm();
    }

    /**
     * Put the returned string before % or _ in a pattern argument when they must match literally.
     * For example, with a backslash escape, MY\_TABLE matches only MY_TABLE and not MYXTABLE.
     */
    @Override
    public String getSearchStringEscape() throws SQLException {
        return m_databaseMetaData.getSearchStringEscape();
    }

    /**
     * A comma-separated list of the database's own keywords that are not also SQL:2003 keywords,
     * as the driver reports them.
     */
    @Override
    public String getSQLKeywords() throws SQLException {
        return m_databaseMetaData.getSQLKeywords();
    }

    /**
     * Returns DatabaseMetaData.sqlStateXOpen or sqlStateSQL, which tells how to read the
     * SQLException.getSQLState values this driver produces.
     */
    @Override
    public int getSQLStateType() throws SQLException {
        return m_databaseMetaData.getSQLStateType();
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return m_databaseMetaData.getStringFunctions();
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return m_databaseMetaData.getSuperTables(catalog, schemaPattern, tableNamePattern);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return m_databaseMetaData.getSuperTypes(catalog, schemaPattern, typeNamePattern);
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return m_databaseMetaData.getSystemFunctions();
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return m_databaseMetaData.getTablePrivileges(catalog, schemaPattern, tableNamePattern);
    }

    /**
     * types filters by the table type strings that getTableTypes lists, for example TABLE and
     * VIEW. A null array returns every type, and the array goes to the driver as is.
     */
    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return m_databaseMetaData.getTables(catalog, schemaPattern, tableNamePattern, types);
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        return m_databaseMetaData.getTableTypes();
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return m_databaseMetaData.getTimeDateFunctions();
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        return m_databaseMetaData.getTypeInfo();
    }

    /**
     * types holds java.sql.Types codes such as Types.STRUCT or Types.DISTINCT. Null means all
     * user-defined types.
     */
    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return m_databaseMetaData.getUDTs(catalog, schemaPattern, typeNamePattern, types);
    }

    /**
     * Can be null when the driver cannot produce a URL, so callers should not assume a value.
     */
    @Override
    public String getURL() throws SQLException {
        return m_databaseMetaData.getURL();
    }

    @Override
    public String getUserName() throws SQLException {
        return m_databaseMetaData.getUserName();
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return m_databaseMetaData.getVersionColumns(catalog, schema, table);
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return m_databaseMetaData.insertsAreDetected(type);
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return m_databaseMetaData.isCatalogAtStart();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        return m_databaseMetaData.isReadOnly();
    }

    /**
     * Only the driver object answers this, so this wrapper's own type is never reported.
     * unwrap(DatabaseMetaData.class) hands back the driver's metadata, whose getConnection is the
     * driver's own and does not go through m_connection.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return m_databaseMetaData.isWrapperFor(iface);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        return m_databaseMetaData.locatorsUpdateCopy();
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        return m_databaseMetaData.nullPlusNonNullIsNull();
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        return m_databaseMetaData.nullsAreSortedAtEnd();
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return m_databaseMetaData.nullsAreSortedAtStart();
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return m_databaseMetaData.nullsAreSortedHigh();
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        return m_databaseMetaData.nullsAreSortedLow();
    }

    /**
     * Each visibility check takes a ResultSet.TYPE_ constant. The others methods concern changes
     * made by other transactions, and the own methods concern changes made through the same result
     * set.
     */
    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return m_databaseMetaData.othersDeletesAreVisible(type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return m_databaseMetaData.othersInsertsAreVisible(type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return m_databaseMetaData.othersUpdatesAreVisible(type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return m_databaseMetaData.ownDeletesAreVisible(type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return m_databaseMetaData.ownInsertsAreVisible(type);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return m_databaseMetaData.ownUpdatesAreVisible(type);
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return m_databaseMetaData.storesLowerCaseIdentifiers();
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return m_databaseMetaData.storesLowerCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return m_databaseMetaData.storesMixedCaseIdentifiers();
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return m_databaseMetaData.storesMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return m_databaseMetaData.storesUpperCaseIdentifiers();
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return m_databaseMetaData.storesUpperCaseQuotedIdentifiers();
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return m_databaseMetaData.supportsAlterTableWithAddColumn();
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return m_databaseMetaData.supportsAlterTableWithDropColumn();
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return m_databaseMetaData.supportsANSI92EntryLevelSQL();
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return m_databaseMetaData.supportsANSI92FullSQL();
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return m_databaseMetaData.supportsANSI92IntermediateSQL();
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        // Checking this before Statement.addBatch lets callers fall back to one executeUpdate per
        // statement on drivers without batch support.
        return m_databaseMetaData.supportsBatchUpdates();
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return m_databaseMetaData.supportsCatalogsInDataManipulation();
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return m_databaseMetaData.supportsCatalogsInIndexDefinitions();
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return m_databaseMetaData.supportsCatalogsInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return m_databaseMetaData.supportsCatalogsInProcedureCalls();
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return m_databaseMetaData.supportsCatalogsInTableDefinitions();
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        return m_databaseMetaData.supportsColumnAliasing();
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return m_databaseMetaData.supportsConvert();
    }

    /**
     * Both arguments are java.sql.Types codes. For example, supportsConvert(Types.INTEGER,
     * Types.VARCHAR) asks whether the CONVERT scalar function can turn an integer into text, while
     * the no-argument overload above asks about CONVERT in general.
     */
    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return m_databaseMetaData.supportsConvert(fromType, toType);
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return m_databaseMetaData.supportsCoreSQLGrammar();
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return m_databaseMetaData.supportsCorrelatedSubqueries();
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return m_databaseMetaData.supportsDataDefinitionAndDataManipulationTransactions();
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return m_databaseMetaData.supportsDataManipulationTransactionsOnly();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return m_databaseMetaData.supportsDifferentTableCorrelationNames();
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return m_databaseMetaData.supportsExpressionsInOrderBy();
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return m_databaseMetaData.supportsExtendedSQLGrammar();
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        return m_databaseMetaData.supportsFullOuterJoins();
    }

    /**
     * Check this before passing Statement.RETURN_GENERATED_KEYS to statements created on the
     * pooled connection.
     */
    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return m_databaseMetaData.supportsGetGeneratedKeys();
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        return m_databaseMetaData.supportsGroupBy();
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return m_databaseMetaData.supportsGroupByBeyondSelect();
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return m_databaseMetaData.supportsGroupByUnrelated();
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return m_databaseMetaData.supportsIntegrityEnhancementFacility();
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return m_databaseMetaData.supportsLikeEscapeClause();
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        return m_databaseMetaData.supportsLimitedOuterJoins();
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return m_databaseMetaData.supportsMinimumSQLGrammar();
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return m_databaseMetaData.supportsMixedCaseIdentifiers();
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return m_databaseMetaData.supportsMixedCaseQuotedIdentifiers();
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return m_databaseMetaData.supportsMultipleOpenResults();
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return m_databaseMetaData.supportsMultipleResultSets();
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return m_databaseMetaData.supportsMultipleTransactions();
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return m_databaseMetaData.supportsNamedParameters();
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return m_databaseMetaData.supportsNonNullableColumns();
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return m_databaseMetaData.supportsOpenCursorsAcrossCommit();
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return m_databaseMetaData.supportsOpenCursorsAcrossRollback();
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return m_databaseMetaData.supportsOpenStatementsAcrossCommit();
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return m_databaseMetaData.supportsOpenStatementsAcrossRollback();
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return m_databaseMetaData.supportsOrderByUnrelated();
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        return m_databaseMetaData.supportsOuterJoins();
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return m_databaseMetaData.supportsPositionedDelete();
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return m_databaseMetaData.supportsPositionedUpdate();
    }

    /**
     * type is a ResultSet.TYPE_ constant and concurrency a ResultSet.CONCUR_ constant, for example
     * TYPE_FORWARD_ONLY with CONCUR_UPDATABLE. The driver judges the pair together, not each value
     * alone.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        return m_databaseMetaData.supportsResultSetConcurrency(type, concurrency);
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return m_databaseMetaData.supportsResultSetHoldability(holdability);
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        return m_databaseMetaData.supportsResultSetType(type);
    }

    /**
     * If this is false, Connection.setSavepoint cannot be relied on for the pooled connection.
     */
    @Override
    public boolean supportsSavepoints() throws SQLException {
        return m_databaseMetaData.supportsSavepoints();
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return m_databaseMetaData.supportsSchemasInDataManipulation();
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return m_databaseMetaData.supportsSchemasInIndexDefinitions();
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return m_databaseMetaData.supportsSchemasInPrivilegeDefinitions();
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return m_databaseMetaData.supportsSchemasInProcedureCalls();
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return m_databaseMetaData.supportsSchemasInTableDefinitions();
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return m_databaseMetaData.supportsSelectForUpdate();
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return m_databaseMetaData.supportsStatementPooling();
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return m_databaseMetaData.supportsStoredFunctionsUsingCallSyntax();
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return m_databaseMetaData.supportsStoredProcedures();
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return m_databaseMetaData.supportsSubqueriesInComparisons();
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return m_databaseMetaData.supportsSubqueriesInExists();
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return m_databaseMetaData.supportsSubqueriesInIns();
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return m_databaseMetaData.supportsSubqueriesInQuantifieds();
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return m_databaseMetaData.supportsTableCorrelationNames();
    }

    /**
     * level takes a Connection.TRANSACTION_ constant such as TRANSACTION_SERIALIZABLE. The answer
     * covers the database, not whether the pooled connection is using that level now.
     */
    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        return m_databaseMetaData.supportsTransactionIsolationLevel(level);
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        return m_databaseMetaData.supportsTransactions();
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return m_databaseMetaData.supportsUnion();
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return m_databaseMetaData.supportsUnionAll();
    }

    /**
     * Whatever the driver returns is returned as is, so this wrapper is never a candidate result.
     * When the driver object neither is nor wraps iface, the driver's SQLException passes through.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return m_databaseMetaData.unwrap(iface);
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return m_databaseMetaData.updatesAreDetected(type);
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        return m_databaseMetaData.usesLocalFilePerTable();
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return m_databaseMetaData.usesLocalFiles();
    }

    /**
     * Pseudo columns are hidden columns, such as row identifiers, that do not appear in getColumns
     * results. The arguments follow the same pattern rules as getColumns.
     */
    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return m_databaseMetaData.getPseudoColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return m_databaseMetaData.generatedKeyAlwaysReturned();
    }
}
