/*
 * Makes position-based column access skip the first m_offset columns of a wrapped JDBC result set.
 * Each getter or updater that takes a column index adds m_offset before delegating, and findColumn
 * subtracts it, so label lookup and index access agree. Row positions, fetch settings, warnings,
 * metadata and wrapper queries pass through unchanged. The view keeps no state besides the wrapped
 * reference and the offset. Its calls can therefore be freely interleaved with direct calls on the
 * wrapped result set.
 */
package com.tortenex.server.userdir;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLType;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A view of a result set whose columns are shifted by an offset: column 1 of this result set is
 * column 1 + offset of the wrapped one. Columns named by label and all other calls go to the wrapped
 * result set unchanged, so moving the cursor moves the wrapped cursor.
 */
class OffsetResultSet implements ResultSet {

	/**
	 * The wrapped result set. The constructor stores the reference as given, so this view and
	 * every other holder of the reference share one cursor, one set of warnings and one
	 * open-or-closed state.
	 */
	private final ResultSet m_rs;
	/**
	 * Number of wrapped columns that position-based access skips. With 0 the view behaves exactly
	 * like the wrapped result set; with 2, the view's column 1 reads wrapped column 3. It is added
	 * to column indexes only, never to row numbers, lengths, scales or fetch sizes.
	 */
	private final int m_offset;

	/**
	 * Neither argument is checked. A null rs fails with a NullPointerException on the first method
	 * call, and a negative offset is applied as is, shifting indexes down instead of up.
	 */
	OffsetResultSet(ResultSet rs, int offset) {
		m_rs = rs;
		m_offset = offset;
	}

	/**
	 * Row positioning is not shifted: absolute(1) moves the wrapped cursor to its first row,
	 * because the offset applies to columns only.
	 */
	@Override public boolean absolute(int row) throws SQLException { return m_rs.absolute(row); }
	@Override public void afterLast() throws SQLException { m_rs.afterLast(); }
	@Override public void beforeFirst() throws SQLException { m_rs.beforeFirst(); }
	/**
	 * Drops the pending updates on the wrapped row, including those made through this view by
	 * shifted index.
	 */
	@Override public void cancelRowUpdates() throws SQLException { m_rs.cancelRowUpdates(); }
	@Override public void clearWarnings() throws SQLException { m_rs.clearWarnings(); }
	/**
	 * Closing the view closes the wrapped result set itself, so callers close only one of the two;
	 * afterwards isClosed reports true through either.
	 */
	@Override public void close() throws SQLException { m_rs.close(); }
	@Override public void deleteRow() throws SQLException { m_rs.deleteRow(); }
	/**
	 * Inverse of the index mapping, so getX(findColumn(label)) reads the same column as
	 * getX(label). With m_offset 3 and a wrapped column NAME at position 5, the wrapped lookup
	 * gives 5 and this returns 2; getString(2) then adds 3 back and reads wrapped column 5. A
	 * label among the skipped leading columns yields 0 or a negative number, which index access
	 * maps back to that hidden column.
	 */
	@Override public int findColumn(String columnLabel) throws SQLException { return m_rs.findColumn(columnLabel) - m_offset; }
	@Override public boolean first() throws SQLException { return m_rs.first(); }
	/**
	 * Label-based calls such as this one bypass the offset and resolve names against all wrapped
	 * columns, including the skipped ones.
	 */
	@Override public Array getArray(String columnLabel) throws SQLException { return m_rs.getArray(columnLabel); }
	/**
	 * Index-based calls such as this one compute columnIndex + m_offset in int arithmetic and
	 * leave range checks to the wrapped result set. An out-of-range index is therefore judged on
	 * the shifted number: with offset 3 and 6 wrapped columns, index 4 becomes 7.
	 */
	@Override public Array getArray(int columnIndex) throws SQLException { return m_rs.getArray(columnIndex + m_offset); }
	@Override public InputStream getAsciiStream(String columnLabel) throws SQLException { return m_rs.getAsciiStream(columnLabel); }
	@Override public InputStream getAsciiStream(int columnIndex) throws SQLException { return m_rs.getAsciiStream(columnIndex + m_offset); }
	@Override public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException { return m_rs.getBigDecimal(columnLabel, scale); }
	@Override public BigDecimal getBigDecimal(String columnLabel) throws SQLException { return m_rs.getBigDecimal(columnLabel); }
	/**
	 * Only the column index is shifted; the scale argument passes through unchanged.
	 */
	@Override public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { return m_rs.getBigDecimal(columnIndex + m_offset, scale); }
	@Override public BigDecimal getBigDecimal(int columnIndex) throws SQLException { return m_rs.getBigDecimal(columnIndex + m_offset); }
	@Override public InputStream getBinaryStream(String columnLabel) throws SQLException { return m_rs.getBinaryStream(columnLabel); }
	@Override public InputStream getBinaryStream(int columnIndex) throws SQLException { return m_rs.getBinaryStream(columnIndex + m_offset); }
	@Override public Blob getBlob(String columnLabel) throws SQLException { return m_rs.getBlob(columnLabel); }
	@Override public Blob getBlob(int columnIndex) throws SQLException { return m_rs.getBlob(columnIndex + m_offset); }
	@Override public boolean getBoolean(String columnLabel) throws SQLException { return m_rs.getBoolean(columnLabel); }
	@Override public boolean getBoolean(int columnIndex) throws SQLException { return m_rs.getBoolean(columnIndex + m_offset); }
	@Override public byte getByte(String columnLabel) throws SQLException { return m_rs.getByte(columnLabel); }
	@Override public byte getByte(int columnIndex) throws SQLException { return m_rs.getByte(columnIndex + m_offset); }
	@Override public byte[] getBytes(String columnLabel) throws SQLException { return m_rs.getBytes(columnLabel); }
	/**
	 * The array is returned exactly as the wrapped result set returns it; the view only redirects
	 * the column and does not inspect the value.
	 */
	@Override public byte[] getBytes(int columnIndex) throws SQLException { return m_rs.getBytes(columnIndex + m_offset); }
	@Override public Reader getCharacterStream(String columnLabel) throws SQLException { return m_rs.getCharacterStream(columnLabel); }
	@Override public Reader getCharacterStream(int columnIndex) throws SQLException { return m_rs.getCharacterStream(columnIndex + m_offset); }
	@Override public Clob getClob(String columnLabel) throws SQLException { return m_rs.getClob(columnLabel); }
	@Override public Clob getClob(int columnIndex) throws SQLException { return m_rs.getClob(columnIndex + m_offset); }
	/**
	 * Concurrency, cursor name and holdability describe the wrapped result set and apply to the
	 * view as well, since the view adds no buffering of its own.
	 */
	@Override public int getConcurrency() throws SQLException { return m_rs.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return m_rs.getCursorName(); }
	@Override public Date getDate(String columnLabel, Calendar cal) throws SQLException { return m_rs.getDate(columnLabel, cal); }
	@Override public Date getDate(String columnLabel) throws SQLException { return m_rs.getDate(columnLabel); }
	/**
	 * The Calendar overloads pass cal through untouched; only the column moves.
	 */
	@Override public Date getDate(int columnIndex, Calendar cal) throws SQLException { return m_rs.getDate(columnIndex + m_offset, cal); }
	@Override public Date getDate(int columnIndex) throws SQLException { return m_rs.getDate(columnIndex + m_offset); }
	@Override public double getDouble(String columnLabel) throws SQLException { return m_rs.getDouble(columnLabel); }
	@Override public double getDouble(int columnIndex) throws SQLException { return m_rs.getDouble(columnIndex + m_offset); }
	@Override public int getFetchDirection() throws SQLException { return m_rs.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return m_rs.getFetchSize(); }
	@Override public float getFloat(String columnLabel) throws SQLException { return m_rs.getFloat(columnLabel); }
	@Override public float getFloat(int columnIndex) throws SQLException { return m_rs.getFloat(columnIndex + m_offset); }
	@Override public int getHoldability() throws SQLException { return m_rs.getHoldability(); }
	@Override public int getInt(String columnLabel) throws SQLException { return m_rs.getInt(columnLabel); }
	/**
	 * Primitive getters return whatever the wrapped result set gives for SQL NULL, which JDBC
	 * defines as 0. Call wasNull after the read to tell NULL apart from a real 0.
	 */
	@Override public int getInt(int columnIndex) throws SQLException { return m_rs.getInt(columnIndex + m_offset); }
	@Override public long getLong(String columnLabel) throws SQLException { return m_rs.getLong(columnLabel); }
	@Override public long getLong(int columnIndex) throws SQLException { return m_rs.getLong(columnIndex + m_offset); }
	/**
	 * Metadata comes back unshifted: its column count and column numbers follow the wrapped
	 * layout. With offset 2, the view's column 1 is metadata column 3, so callers that combine
	 * metadata with index access must add or subtract m_offset themselves.
	 */
	@Override public ResultSetMetaData getMetaData() throws SQLException { return m_rs.getMetaData(); }
	@Override public Reader getNCharacterStream(String columnLabel) throws SQLException { return m_rs.getNCharacterStream(columnLabel); }
	@Override public Reader getNCharacterStream(int columnIndex) throws SQLException { return m_rs.getNCharacterStream(columnIndex + m_offset); }
	@Override public NClob getNClob(String columnLabel) throws SQLException { return m_rs.getNClob(columnLabel); }
	@Override public NClob getNClob(int columnIndex) throws SQLException { return m_rs.getNClob(columnIndex + m_offset); }
	@Override public String getNString(String columnLabel) throws SQLException { return m_rs.getNString(columnLabel); }
	@Override public String getNString(int columnIndex) throws SQLException { return m_rs.getNString(columnIndex + m_offset); }
	@Override public <T> T getObject(String columnLabel, Class<T> type) throws SQLException { return m_rs.getObject(columnLabel, type); }
	@Override public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException { return m_rs.getObject(columnLabel, map); }
	@Override public Object getObject(String columnLabel) throws SQLException { return m_rs.getObject(columnLabel); }
	@Override public <T> T getObject(int columnIndex, Class<T> type) throws SQLException { return m_rs.getObject(columnIndex + m_offset, type); }
	@Override public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException { return m_rs.getObject(columnIndex + m_offset, map); }
	/**
	 * The returned object's type follows the wrapped column's SQL type, which getMetaData
	 * describes at columnIndex + m_offset, not at columnIndex.
	 */
	@Override public Object getObject(int columnIndex) throws SQLException { return m_rs.getObject(columnIndex + m_offset); }
	@Override public Ref getRef(String columnLabel) throws SQLException { return m_rs.getRef(columnLabel); }
	@Override public Ref getRef(int columnIndex) throws SQLException { return m_rs.getRef(columnIndex + m_offset); }
	/**
	 * Reports the wrapped row number; rows are never renumbered, only columns are.
	 */
	@Override public int getRow() throws SQLException { return m_rs.getRow(); }
	@Override public RowId getRowId(String columnLabel) throws SQLException { return m_rs.getRowId(columnLabel); }
	@Override public RowId getRowId(int columnIndex) throws SQLException { return m_rs.getRowId(columnIndex + m_offset); }
	@Override public SQLXML getSQLXML(String columnLabel) throws SQLException { return m_rs.getSQLXML(columnLabel); }
	@Override public SQLXML getSQLXML(int columnIndex) throws SQLException { return m_rs.getSQLXML(columnIndex + m_offset); }
	@Override public short getShort(String columnLabel) throws SQLException { return m_rs.getShort(columnLabel); }
	@Override public short getShort(int columnIndex) throws SQLException { return m_rs.getShort(columnIndex + m_offset); }
	/**
	 * Returns the statement that produced the wrapped result set. By JDBC rules, closing that
	 * statement also closes the wrapped result set behind this view.
	 */
	@Override public Statement getStatement() throws SQLException { return m_rs.getStatement(); }
	@Override public String getString(String columnLabel) throws SQLException { return m_rs.getString(columnLabel); }
	/**
	 * With m_offset 1 over a row (ID, NAME), getString(1) reads NAME, and getString(2) is already
	 * past the view's last column.
	 */
	@Override public String getString(int columnIndex) throws SQLException { return m_rs.getString(columnIndex + m_offset); }
	@Override public Time getTime(String columnLabel, Calendar cal) throws SQLException { return m_rs.getTime(columnLabel, cal); }
	@Override public Time getTime(String columnLabel) throws SQLException { return m_rs.getTime(columnLabel); }
	@Override public Time getTime(int columnIndex, Calendar cal) throws SQLException { return m_rs.getTime(columnIndex + m_offset, cal); }
	@Override public Time getTime(int columnIndex) throws SQLException { return m_rs.getTime(columnIndex + m_offset); }
	@Override public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException { return m_rs.getTimestamp(columnLabel, cal); }
	@Override public Timestamp getTimestamp(String columnLabel) throws SQLException { return m_rs.getTimestamp(columnLabel); }
	@Override public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException { return m_rs.getTimestamp(columnIndex + m_offset, cal); }
	@Override public Timestamp getTimestamp(int columnIndex) throws SQLException { return m_rs.getTimestamp(columnIndex + m_offset); }
	@Override public int getType() throws SQLException { return m_rs.getType(); }
	@Override public URL getURL(String columnLabel) throws SQLException { return m_rs.getURL(columnLabel); }
	@Override public URL getURL(int columnIndex) throws SQLException { return m_rs.getURL(columnIndex + m_offset); }
	@Override public InputStream getUnicodeStream(String columnLabel) throws SQLException { return m_rs.getUnicodeStream(columnLabel); }
	@Override public InputStream getUnicodeStream(int columnIndex) throws SQLException { return m_rs.getUnicodeStream(columnIndex + m_offset); }
	/**
	 * Warnings accumulate on the wrapped result set, so warnings from reads through this view and
	 * from direct reads are reported together; clearWarnings clears them for both.
	 */
	@Override public SQLWarning getWarnings() throws SQLException { return m_rs.getWarnings(); }
	@Override public void insertRow() throws SQLException { m_rs.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return m_rs.isAfterLast(); }
	/**
	 * Cursor state queries answer for the shared cursor. A view created after the wrapped result
	 * set was advanced starts at that row, not before the first row.
	 */
	@Override public boolean isBeforeFirst() throws SQLException { return m_rs.isBeforeFirst(); }
	@Override public boolean isClosed() throws SQLException { return m_rs.isClosed(); }
	@Override public boolean isFirst() throws SQLException { return m_rs.isFirst(); }
	@Override public boolean isLast() throws SQLException { return m_rs.isLast(); }
	/**
	 * Wrapper queries are answered by the wrapped result set, so isWrapperFor and unwrap are
	 * decided by it and unwrap never returns this view. Objects obtained through unwrap do not
	 * apply m_offset.
	 */
	@Override public boolean isWrapperFor(Class<?> iface) throws SQLException { return m_rs.isWrapperFor(iface); }
	@Override public boolean last() throws SQLException { return m_rs.last(); }
	@Override public void moveToCurrentRow() throws SQLException { m_rs.moveToCurrentRow(); }
	/**
	 * The insert row is the wrapped one. Columns set on it through this view use shifted indexes,
	 * and insertRow and moveToCurrentRow act on the wrapped cursor.
	 */
	@Override public void moveToInsertRow() throws SQLException { m_rs.moveToInsertRow(); }
	/**
	 * Advances the shared cursor; a column read afterwards, through either the view or the wrapped
	 * result set, sees the same row.
	 */
	@Override public boolean next() throws SQLException { return m_rs.next(); }
	@Override public boolean previous() throws SQLException { return m_rs.previous(); }
	@Override public void refreshRow() throws SQLException { m_rs.refreshRow(); }
	@Override public boolean relative(int rows) throws SQLException { return m_rs.relative(rows); }
	/**
	 * Row change flags come from the wrapped result set and reflect updates made through either
	 * the view or the wrapped one.
	 */
	@Override public boolean rowDeleted() throws SQLException { return m_rs.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return m_rs.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return m_rs.rowUpdated(); }
	/**
	 * Fetch direction and size are hints to the wrapped result set; the row count given to
	 * setFetchSize is not adjusted by m_offset.
	 */
	@Override public void setFetchDirection(int direction) throws SQLException { m_rs.setFetchDirection(direction); }
	@Override public void setFetchSize(int rows) throws SQLException { m_rs.setFetchSize(rows); }
	@Override public <T> T unwrap(Class<T> iface) throws SQLException { return m_rs.unwrap(iface); }
	@Override public void updateArray(String columnLabel, Array x) throws SQLException { m_rs.updateArray(columnLabel, x); }
	/**
	 * Updates by index write to the shifted column: updateArray(1, x) with offset 2 changes
	 * wrapped column 3. The change reaches the database only through updateRow or insertRow, which
	 * also go to the wrapped result set.
	 */
	@Override public void updateArray(int columnIndex, Array x) throws SQLException { m_rs.updateArray(columnIndex + m_offset, x); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { m_rs.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { m_rs.updateAsciiStream(columnLabel, x, length); }
	@Override public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { m_rs.updateAsciiStream(columnLabel, x); }
	/**
	 * The length argument passes through as is; only the column index gets m_offset added.
	 */
	@Override public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { m_rs.updateAsciiStream(columnIndex + m_offset, x, length); }
	@Override public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { m_rs.updateAsciiStream(columnIndex + m_offset, x, length); }
	/**
	 * Overloads without a length leave it to the wrapped result set to read the stream to its end.
	 */
	@Override public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { m_rs.updateAsciiStream(columnIndex + m_offset, x); }
	@Override public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { m_rs.updateBigDecimal(columnLabel, x); }
	@Override public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { m_rs.updateBigDecimal(columnIndex + m_offset, x); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { m_rs.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { m_rs.updateBinaryStream(columnLabel, x, length); }
	@Override public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { m_rs.updateBinaryStream(columnLabel, x); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { m_rs.updateBinaryStream(columnIndex + m_offset, x, length); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { m_rs.updateBinaryStream(columnIndex + m_offset, x, length); }
	@Override public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { m_rs.updateBinaryStream(columnIndex + m_offset, x); }
	/**
	 * Label-based updates, like label-based reads, can change the skipped leading columns.
	 * Index-based updates cannot reach those columns for index 1 and above when the offset is
	 * positive.
	 */
	@Override public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException { m_rs.updateBlob(columnLabel, inputStream, length); }
	@Override public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException { m_rs.updateBlob(columnLabel, inputStream); }
	@Override public void updateBlob(String columnLabel, Blob x) throws SQLException { m_rs.updateBlob(columnLabel, x); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException { m_rs.updateBlob(columnIndex + m_offset, inputStream, length); }
	@Override public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException { m_rs.updateBlob(columnIndex + m_offset, inputStream); }
	@Override public void updateBlob(int columnIndex, Blob x) throws SQLException { m_rs.updateBlob(columnIndex + m_offset, x); }
	@Override public void updateBoolean(String columnLabel, boolean x) throws SQLException { m_rs.updateBoolean(columnLabel, x); }
	@Override public void updateBoolean(int columnIndex, boolean x) throws SQLException { m_rs.updateBoolean(columnIndex + m_offset, x); }
	@Override public void updateByte(String columnLabel, byte x) throws SQLException { m_rs.updateByte(columnLabel, x); }
	@Override public void updateByte(int columnIndex, byte x) throws SQLException { m_rs.updateByte(columnIndex + m_offset, x); }
	@Override public void updateBytes(String columnLabel, byte[] x) throws SQLException { m_rs.updateBytes(columnLabel, x); }
	@Override public void updateBytes(int columnIndex, byte[] x) throws SQLException { m_rs.updateBytes(columnIndex + m_offset, x); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { m_rs.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { m_rs.updateCharacterStream(columnLabel, x, length); }
	@Override public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { m_rs.updateCharacterStream(columnLabel, x); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { m_rs.updateCharacterStream(columnIndex + m_offset, x, length); }
	@Override public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { m_rs.updateCharacterStream(columnIndex + m_offset, x, length); }
	@Override public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { m_rs.updateCharacterStream(columnIndex + m_offset, x); }
	@Override public void updateClob(String columnLabel, Reader reader, long length) throws SQLException { m_rs.updateClob(columnLabel, reader, length); }
	@Override public void updateClob(String columnLabel, Reader reader) throws SQLException { m_rs.updateClob(columnLabel, reader); }
	@Override public void updateClob(String columnLabel, Clob x) throws SQLException { m_rs.updateClob(columnLabel, x); }
	@Override public void updateClob(int columnIndex, Reader reader, long length) throws SQLException { m_rs.updateClob(columnIndex + m_offset, reader, length); }
	@Override public void updateClob(int columnIndex, Reader reader) throws SQLException { m_rs.updateClob(columnIndex + m_offset, reader); }
	@Override public void updateClob(int columnIndex, Clob x) throws SQLException { m_rs.updateClob(columnIndex + m_offset, x); }
	@Override public void updateDate(String columnLabel, Date x) throws SQLException { m_rs.updateDate(columnLabel, x); }
	@Override public void updateDate(int columnIndex, Date x) throws SQLException { m_rs.updateDate(columnIndex + m_offset, x); }
	@Override public void updateDouble(String columnLabel, double x) throws SQLException { m_rs.updateDouble(columnLabel, x); }
	@Override public void updateDouble(int columnIndex, double x) throws SQLException { m_rs.updateDouble(columnIndex + m_offset, x); }
	@Override public void updateFloat(String columnLabel, float x) throws SQLException { m_rs.updateFloat(columnLabel, x); }
	@Override public void updateFloat(int columnIndex, float x) throws SQLException { m_rs.updateFloat(columnIndex + m_offset, x); }
	@Override public void updateInt(String columnLabel, int x) throws SQLException { m_rs.updateInt(columnLabel, x); }
	/**
	 * With offset 1 over columns (ID, COUNT), updateInt(1, 5) sets COUNT to 5. ID, at wrapped
	 * column 1, is reachable only through updateInt("ID", 5) or through index 0.
	 */
	@Override public void updateInt(int columnIndex, int x) throws SQLException { m_rs.updateInt(columnIndex + m_offset, x); }
	@Override public void updateLong(String columnLabel, long x) throws SQLException { m_rs.updateLong(columnLabel, x); }
	@Override public void updateLong(int columnIndex, long x) throws SQLException { m_rs.updateLong(columnIndex + m_offset, x); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { m_rs.updateNCharacterStream(columnLabel, x, length); }
	@Override public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { m_rs.updateNCharacterStream(columnLabel, x); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { m_rs.updateNCharacterStream(columnIndex + m_offset, x, length); }
	@Override public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { m_rs.updateNCharacterStream(columnIndex + m_offset, x); }
	@Override public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException { m_rs.updateNClob(columnLabel, reader, length); }
	@Override public void updateNClob(String columnLabel, Reader reader) throws SQLException { m_rs.updateNClob(columnLabel, reader); }
	@Override public void updateNClob(String columnLabel, NClob x) throws SQLException { m_rs.updateNClob(columnLabel, x); }
	@Override public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException { m_rs.updateNClob(columnIndex + m_offset, reader, length); }
	@Override public void updateNClob(int columnIndex, Reader reader) throws SQLException { m_rs.updateNClob(columnIndex + m_offset, reader); }
	@Override public void updateNClob(int columnIndex, NClob x) throws SQLException { m_rs.updateNClob(columnIndex + m_offset, x); }
	@Override public void updateNString(String columnLabel, String x) throws SQLException { m_rs.updateNString(columnLabel, x); }
	@Override public void updateNString(int columnIndex, String x) throws SQLException { m_rs.updateNString(columnIndex + m_offset, x); }
	@Override public void updateNull(String columnLabel) throws SQLException { m_rs.updateNull(columnLabel); }
	/**
	 * Sets the shifted column to SQL NULL: with offset 2, updateNull(1) clears wrapped column 3
	 * and leaves the skipped columns untouched.
	 */
	@Override public void updateNull(int columnIndex) throws SQLException { m_rs.updateNull(columnIndex + m_offset); }
	@Override public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { m_rs.updateObject(columnLabel, x, scaleOrLength); }
	@Override public void updateObject(String columnLabel, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException { m_rs.updateObject(columnLabel, x, targetSqlType, scaleOrLength); }
	@Override public void updateObject(String columnLabel, Object x, SQLType targetSqlType) throws SQLException { m_rs.updateObject(columnLabel, x, targetSqlType); }
	@Override public void updateObject(String columnLabel, Object x) throws SQLException { m_rs.updateObject(columnLabel, x); }
	/**
	 * scaleOrLength passes through unchanged; the shifted index alone decides which wrapped column
	 * receives x.
	 */
	@Override public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { m_rs.updateObject(columnIndex + m_offset, x, scaleOrLength); }
	@Override public void updateObject(int columnIndex, Object x, SQLType targetSqlType, int scaleOrLength) throws SQLException { m_rs.updateObject(columnIndex + m_offset, x, targetSqlType, scaleOrLength); }
	@Override public void updateObject(int columnIndex, Object x, SQLType targetSqlType) throws SQLException { m_rs.updateObject(columnIndex + m_offset, x, targetSqlType); }
	@Override public void updateObject(int columnIndex, Object x) throws SQLException { m_rs.updateObject(columnIndex + m_offset, x); }
	@Override public void updateRef(String columnLabel, Ref x) throws SQLException { m_rs.updateRef(columnLabel, x); }
	@Override public void updateRef(int columnIndex, Ref x) throws SQLException { m_rs.updateRef(columnIndex + m_offset, x); }
	/**
	 * Writes the pending column updates of the current row through the wrapped result set. Updates
	 * made through this view and those made directly on the wrapped one land in the same pending
	 * row.
	 */
	@Override public void updateRow() throws SQLException { m_rs.updateRow(); }
	@Override public void updateRowId(String columnLabel, RowId x) throws SQLException { m_rs.updateRowId(columnLabel, x); }
	@Override public void updateRowId(int columnIndex, RowId x) throws SQLException { m_rs.updateRowId(columnIndex + m_offset, x); }
	@Override public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { m_rs.updateSQLXML(columnLabel, x); }
	@Override public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { m_rs.updateSQLXML(columnIndex + m_offset, x); }
	@Override public void updateShort(String columnLabel, short x) throws SQLException { m_rs.updateShort(columnLabel, x); }
	@Override public void updateShort(int columnIndex, short x) throws SQLException { m_rs.updateShort(columnIndex + m_offset, x); }
	@Override public void updateString(String columnLabel, String x) throws SQLException { m_rs.updateString(columnLabel, x); }
	@Override public void updateString(int columnIndex, String x) throws SQLException { m_rs.updateString(columnIndex + m_offset, x); }
	@Override public void updateTime(String columnLabel, Time x) throws SQLException { m_rs.updateTime(columnLabel, x); }
	@Override public void updateTime(int columnIndex, Time x) throws SQLException { m_rs.updateTime(columnIndex + m_offset, x); }
	@Override public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { m_rs.updateTimestamp(columnLabel, x); }
	/**
	 * Follows the same rule as the other index-based updaters: wrapped column columnIndex +
	 * m_offset receives x.
	 */
	@Override public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { m_rs.updateTimestamp(columnIndex + m_offset, x); }
	/**
	 * Reports on the most recent read from the wrapped result set, whether that read came through
	 * this view by index, by label, or directly. Call it right after the read it concerns.
	 */
	@Override public boolean wasNull() throws SQLException { return m_rs.wasNull(); }
}
