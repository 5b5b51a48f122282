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

	private final ResultSet m_rs;
	private final int m_offset;

	OffsetResultSet(ResultSet rs, int offset) {
		m_rs = rs;
		m_offset = offset;
	}

	@Override public boolean absolute(int p0) throws SQLException { return m_rs.absolute(p0); }
	@Override public void afterLast() throws SQLException { m_rs.afterLast(); }
	@Override public void beforeFirst() throws SQLException { m_rs.beforeFirst(); }
	@Override public void cancelRowUpdates() throws SQLException { m_rs.cancelRowUpdates(); }
	@Override public void clearWarnings() throws SQLException { m_rs.clearWarnings(); }
	@Override public void close() throws SQLException { m_rs.close(); }
	@Override public void deleteRow() throws SQLException { m_rs.deleteRow(); }
	@Override public int findColumn(String p0) throws SQLException { return m_rs.findColumn(p0) - m_offset; }
	@Override public boolean first() throws SQLException { return m_rs.first(); }
	@Override public Array getArray(String p0) throws SQLException { return m_rs.getArray(p0); }
	@Override public Array getArray(int p0) throws SQLException { return m_rs.getArray(p0 + m_offset); }
	@Override public InputStream getAsciiStream(String p0) throws SQLException { return m_rs.getAsciiStream(p0); }
	@Override public InputStream getAsciiStream(int p0) throws SQLException { return m_rs.getAsciiStream(p0 + m_offset); }
	@Override public BigDecimal getBigDecimal(String p0, int p1) throws SQLException { return m_rs.getBigDecimal(p0, p1); }
	@Override public BigDecimal getBigDecimal(String p0) throws SQLException { return m_rs.getBigDecimal(p0); }
	@Override public BigDecimal getBigDecimal(int p0, int p1) throws SQLException { return m_rs.getBigDecimal(p0 + m_offset, p1); }
	@Override public BigDecimal getBigDecimal(int p0) throws SQLException { return m_rs.getBigDecimal(p0 + m_offset); }
	@Override public InputStream getBinaryStream(String p0) throws SQLException { return m_rs.getBinaryStream(p0); }
	@Override public InputStream getBinaryStream(int p0) throws SQLException { return m_rs.getBinaryStream(p0 + m_offset); }
	@Override public Blob getBlob(String p0) throws SQLException { return m_rs.getBlob(p0); }
	@Override public Blob getBlob(int p0) throws SQLException { return m_rs.getBlob(p0 + m_offset); }
	@Override public boolean getBoolean(String p0) throws SQLException { return m_rs.getBoolean(p0); }
	@Override public boolean getBoolean(int p0) throws SQLException { return m_rs.getBoolean(p0 + m_offset); }
	@Override public byte getByte(String p0) throws SQLException { return m_rs.getByte(p0); }
	@Override public byte getByte(int p0) throws SQLException { return m_rs.getByte(p0 + m_offset); }
	@Override public byte[] getBytes(String p0) throws SQLException { return m_rs.getBytes(p0); }
	@Override public byte[] getBytes(int p0) throws SQLException { return m_rs.getBytes(p0 + m_offset); }
	@Override public Reader getCharacterStream(String p0) throws SQLException { return m_rs.getCharacterStream(p0); }
	@Override public Reader getCharacterStream(int p0) throws SQLException { return m_rs.getCharacterStream(p0 + m_offset); }
	@Override public Clob getClob(String p0) throws SQLException { return m_rs.getClob(p0); }
	@Override public Clob getClob(int p0) throws SQLException { return m_rs.getClob(p0 + m_offset); }
	@Override public int getConcurrency() throws SQLException { return m_rs.getConcurrency(); }
	@Override public String getCursorName() throws SQLException { return m_rs.getCursorName(); }
	@Override public Date getDate(String p0, Calendar p1) throws SQLException { return m_rs.getDate(p0, p1); }
	@Override public Date getDate(String p0) throws SQLException { return m_rs.getDate(p0); }
	@Override public Date getDate(int p0, Calendar p1) throws SQLException { return m_rs.getDate(p0 + m_offset, p1); }
	@Override public Date getDate(int p0) throws SQLException { return m_rs.getDate(p0 + m_offset); }
	@Override public double getDouble(String p0) throws SQLException { return m_rs.getDouble(p0); }
	@Override public double getDouble(int p0) throws SQLException { return m_rs.getDouble(p0 + m_offset); }
	@Override public int getFetchDirection() throws SQLException { return m_rs.getFetchDirection(); }
	@Override public int getFetchSize() throws SQLException { return m_rs.getFetchSize(); }
	@Override public float getFloat(String p0) throws SQLException { return m_rs.getFloat(p0); }
	@Override public float getFloat(int p0) throws SQLException { return m_rs.getFloat(p0 + m_offset); }
	@Override public int getHoldability() throws SQLException { return m_rs.getHoldability(); }
	@Override public int getInt(String p0) throws SQLException { return m_rs.getInt(p0); }
	@Override public int getInt(int p0) throws SQLException { return m_rs.getInt(p0 + m_offset); }
	@Override public long getLong(String p0) throws SQLException { return m_rs.getLong(p0); }
	@Override public long getLong(int p0) throws SQLException { return m_rs.getLong(p0 + m_offset); }
	@Override public ResultSetMetaData getMetaData() throws SQLException { return m_rs.getMetaData(); }
	@Override public Reader getNCharacterStream(String p0) throws SQLException { return m_rs.getNCharacterStream(p0); }
	@Override public Reader getNCharacterStream(int p0) throws SQLException { return m_rs.getNCharacterStream(p0 + m_offset); }
	@Override public NClob getNClob(String p0) throws SQLException { return m_rs.getNClob(p0); }
	@Override public NClob getNClob(int p0) throws SQLException { return m_rs.getNClob(p0 + m_offset); }
	@Override public String getNString(String p0) throws SQLException { return m_rs.getNString(p0); }
	@Override public String getNString(int p0) throws SQLException { return m_rs.getNString(p0 + m_offset); }
	@Override public <T> T getObject(String p0, Class<T> p1) throws SQLException { return m_rs.getObject(p0, p1); }
	@Override public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException { return m_rs.getObject(p0, p1); }
	@Override public Object getObject(String p0) throws SQLException { return m_rs.getObject(p0); }
	@Override public <T> T getObject(int p0, Class<T> p1) throws SQLException { return m_rs.getObject(p0 + m_offset, p1); }
	@Override public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException { return m_rs.getObject(p0 + m_offset, p1); }
	@Override public Object getObject(int p0) throws SQLException { return m_rs.getObject(p0 + m_offset); }
	@Override public Ref getRef(String p0) throws SQLException { return m_rs.getRef(p0); }
	@Override public Ref getRef(int p0) throws SQLException { return m_rs.getRef(p0 + m_offset); }
	@Override public int getRow() throws SQLException { return m_rs.getRow(); }
	@Override public RowId getRowId(String p0) throws SQLException { return m_rs.getRowId(p0); }
	@Override public RowId getRowId(int p0) throws SQLException { return m_rs.getRowId(p0 + m_offset); }
	@Override public SQLXML getSQLXML(String p0) throws SQLException { return m_rs.getSQLXML(p0); }
	@Override public SQLXML getSQLXML(int p0) throws SQLException { return m_rs.getSQLXML(p0 + m_offset); }
	@Override public short getShort(String p0) throws SQLException { return m_rs.getShort(p0); }
	@Override public short getShort(int p0) throws SQLException { return m_rs.getShort(p0 + m_offset); }
	@Override public Statement getStatement() throws SQLException { return m_rs.getStatement(); }
	@Override public String getString(String p0) throws SQLException { return m_rs.getString(p0); }
	@Override public String getString(int p0) throws SQLException { return m_rs.getString(p0 + m_offset); }
	@Override public Time getTime(String p0, Calendar p1) throws SQLException { return m_rs.getTime(p0, p1); }
	@Override public Time getTime(String p0) throws SQLException { return m_rs.getTime(p0); }
	@Override public Time getTime(int p0, Calendar p1) throws SQLException { return m_rs.getTime(p0 + m_offset, p1); }
	@Override public Time getTime(int p0) throws SQLException { return m_rs.getTime(p0 + m_offset); }
	@Override public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException { return m_rs.getTimestamp(p0, p1); }
	@Override public Timestamp getTimestamp(String p0) throws SQLException { return m_rs.getTimestamp(p0); }
	@Override public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException { return m_rs.getTimestamp(p0 + m_offset, p1); }
	@Override public Timestamp getTimestamp(int p0) throws SQLException { return m_rs.getTimestamp(p0 + m_offset); }
	@Override public int getType() throws SQLException { return m_rs.getType(); }
	@Override public URL getURL(String p0) throws SQLException { return m_rs.getURL(p0); }
	@Override public URL getURL(int p0) throws SQLException { return m_rs.getURL(p0 + m_offset); }
	@Override public InputStream getUnicodeStream(String p0) throws SQLException { return m_rs.getUnicodeStream(p0); }
	@Override public InputStream getUnicodeStream(int p0) throws SQLException { return m_rs.getUnicodeStream(p0 + m_offset); }
	@Override public SQLWarning getWarnings() throws SQLException { return m_rs.getWarnings(); }
	@Override public void insertRow() throws SQLException { m_rs.insertRow(); }
	@Override public boolean isAfterLast() throws SQLException { return m_rs.isAfterLast(); }
	@Override public boolean isBeforeFirst() throws SQLException { return m_rs.isBeforeFirst(); }
	@Override public boolean isClosed() throws SQLException { return m_rs.isClosed(); }
	@Override public boolean isFirst() throws SQLException { return m_rs.isFirst(); }
	@Override public boolean isLast() throws SQLException { return m_rs.isLast(); }
	@Override public boolean isWrapperFor(Class<?> p0) throws SQLException { return m_rs.isWrapperFor(p0); }
	@Override public boolean last() throws SQLException { return m_rs.last(); }
	@Override public void moveToCurrentRow() throws SQLException { m_rs.moveToCurrentRow(); }
	@Override public void moveToInsertRow() throws SQLException { m_rs.moveToInsertRow(); }
	@Override public boolean next() throws SQLException { return m_rs.next(); }
	@Override public boolean previous() throws SQLException { return m_rs.previous(); }
	@Override public void refreshRow() throws SQLException { m_rs.refreshRow(); }
	@Override public boolean relative(int p0) throws SQLException { return m_rs.relative(p0); }
	@Override public boolean rowDeleted() throws SQLException { return m_rs.rowDeleted(); }
	@Override public boolean rowInserted() throws SQLException { return m_rs.rowInserted(); }
	@Override public boolean rowUpdated() throws SQLException { return m_rs.rowUpdated(); }
	@Override public void setFetchDirection(int p0) throws SQLException { m_rs.setFetchDirection(p0); }
	@Override public void setFetchSize(int p0) throws SQLException { m_rs.setFetchSize(p0); }
	@Override public <T> T unwrap(Class<T> p0) throws SQLException { return m_rs.unwrap(p0); }
	@Override public void updateArray(String p0, Array p1) throws SQLException { m_rs.updateArray(p0, p1); }
	@Override public void updateArray(int p0, Array p1) throws SQLException { m_rs.updateArray(p0 + m_offset, p1); }
	@Override public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException { m_rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException { m_rs.updateAsciiStream(p0, p1, p2); }
	@Override public void updateAsciiStream(String p0, InputStream p1) throws SQLException { m_rs.updateAsciiStream(p0, p1); }
	@Override public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException { m_rs.updateAsciiStream(p0 + m_offset, p1, p2); }
	@Override public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException { m_rs.updateAsciiStream(p0 + m_offset, p1, p2); }
	@Override public void updateAsciiStream(int p0, InputStream p1) throws SQLException { m_rs.updateAsciiStream(p0 + m_offset, p1); }
	@Override public void updateBigDecimal(String p0, BigDecimal p1) throws SQLException { m_rs.updateBigDecimal(p0, p1); }
	@Override public void updateBigDecimal(int p0, BigDecimal p1) throws SQLException { m_rs.updateBigDecimal(p0 + m_offset, p1); }
	@Override public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException { m_rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException { m_rs.updateBinaryStream(p0, p1, p2); }
	@Override public void updateBinaryStream(String p0, InputStream p1) throws SQLException { m_rs.updateBinaryStream(p0, p1); }
	@Override public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException { m_rs.updateBinaryStream(p0 + m_offset, p1, p2); }
	@Override public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException { m_rs.updateBinaryStream(p0 + m_offset, p1, p2); }
	@Override public void updateBinaryStream(int p0, InputStream p1) throws SQLException { m_rs.updateBinaryStream(p0 + m_offset, p1); }
	@Override public void updateBlob(String p0, InputStream p1, long p2) throws SQLException { m_rs.updateBlob(p0, p1, p2); }
	@Override public void updateBlob(String p0, InputStream p1) throws SQLException { m_rs.updateBlob(p0, p1); }
	@Override public void updateBlob(String p0, Blob p1) throws SQLException { m_rs.updateBlob(p0, p1); }
	@Override public void updateBlob(int p0, InputStream p1, long p2) throws SQLException { m_rs.updateBlob(p0 + m_offset, p1, p2); }
	@Override public void updateBlob(int p0, InputStream p1) throws SQLException { m_rs.updateBlob(p0 + m_offset, p1); }
	@Override public void updateBlob(int p0, Blob p1) throws SQLException { m_rs.updateBlob(p0 + m_offset, p1); }
	@Override public void updateBoolean(String p0, boolean p1) throws SQLException { m_rs.updateBoolean(p0, p1); }
	@Override public void updateBoolean(int p0, boolean p1) throws SQLException { m_rs.updateBoolean(p0 + m_offset, p1); }
	@Override public void updateByte(String p0, byte p1) throws SQLException { m_rs.updateByte(p0, p1); }
	@Override public void updateByte(int p0, byte p1) throws SQLException { m_rs.updateByte(p0 + m_offset, p1); }
	@Override public void updateBytes(String p0, byte[] p1) throws SQLException { m_rs.updateBytes(p0, p1); }
	@Override public void updateBytes(int p0, byte[] p1) throws SQLException { m_rs.updateBytes(p0 + m_offset, p1); }
	@Override public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException { m_rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException { m_rs.updateCharacterStream(p0, p1, p2); }
	@Override public void updateCharacterStream(String p0, Reader p1) throws SQLException { m_rs.updateCharacterStream(p0, p1); }
	@Override public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException { m_rs.updateCharacterStream(p0 + m_offset, p1, p2); }
	@Override public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException { m_rs.updateCharacterStream(p0 + m_offset, p1, p2); }
	@Override public void updateCharacterStream(int p0, Reader p1) throws SQLException { m_rs.updateCharacterStream(p0 + m_offset, p1); }
	@Override public void updateClob(String p0, Reader p1, long p2) throws SQLException { m_rs.updateClob(p0, p1, p2); }
	@Override public void updateClob(String p0, Reader p1) throws SQLException { m_rs.updateClob(p0, p1); }
	@Override public void updateClob(String p0, Clob p1) throws SQLException { m_rs.updateClob(p0, p1); }
	@Override public void updateClob(int p0, Reader p1, long p2) throws SQLException { m_rs.updateClob(p0 + m_offset, p1, p2); }
	@Override public void updateClob(int p0, Reader p1) throws SQLException { m_rs.updateClob(p0 + m_offset, p1); }
	@Override public void updateClob(int p0, Clob p1) throws SQLException { m_rs.updateClob(p0 + m_offset, p1); }
	@Override public void updateDate(String p0, Date p1) throws SQLException { m_rs.updateDate(p0, p1); }
	@Override public void updateDate(int p0, Date p1) throws SQLException { m_rs.updateDate(p0 + m_offset, p1); }
	@Override public void updateDouble(String p0, double p1) throws SQLException { m_rs.updateDouble(p0, p1); }
	@Override public void updateDouble(int p0, double p1) throws SQLException { m_rs.updateDouble(p0 + m_offset, p1); }
	@Override public void updateFloat(String p0, float p1) throws SQLException { m_rs.updateFloat(p0, p1); }
	@Override public void updateFloat(int p0, float p1) throws SQLException { m_rs.updateFloat(p0 + m_offset, p1); }
	@Override public void updateInt(String p0, int p1) throws SQLException { m_rs.updateInt(p0, p1); }
	@Override public void updateInt(int p0, int p1) throws SQLException { m_rs.updateInt(p0 + m_offset, p1); }
	@Override public void updateLong(String p0, long p1) throws SQLException { m_rs.updateLong(p0, p1); }
	@Override public void updateLong(int p0, long p1) throws SQLException { m_rs.updateLong(p0 + m_offset, p1); }
	@Override public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException { m_rs.updateNCharacterStream(p0, p1, p2); }
	@Override public void updateNCharacterStream(String p0, Reader p1) throws SQLException { m_rs.updateNCharacterStream(p0, p1); }
	@Override public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException { m_rs.updateNCharacterStream(p0 + m_offset, p1, p2); }
	@Override public void updateNCharacterStream(int p0, Reader p1) throws SQLException { m_rs.updateNCharacterStream(p0 + m_offset, p1); }
	@Override public void updateNClob(String p0, Reader p1, long p2) throws SQLException { m_rs.updateNClob(p0, p1, p2); }
	@Override public void updateNClob(String p0, Reader p1) throws SQLException { m_rs.updateNClob(p0, p1); }
	@Override public void updateNClob(String p0, NClob p1) throws SQLException { m_rs.updateNClob(p0, p1); }
	@Override public void updateNClob(int p0, Reader p1, long p2) throws SQLException { m_rs.updateNClob(p0 + m_offset, p1, p2); }
	@Override public void updateNClob(int p0, Reader p1) throws SQLException { m_rs.updateNClob(p0 + m_offset, p1); }
	@Override public void updateNClob(int p0, NClob p1) throws SQLException { m_rs.updateNClob(p0 + m_offset, p1); }
	@Override public void updateNString(String p0, String p1) throws SQLException { m_rs.updateNString(p0, p1); }
	@Override public void updateNString(int p0, String p1) throws SQLException { m_rs.updateNString(p0 + m_offset, p1); }
	@Override public void updateNull(String p0) throws SQLException { m_rs.updateNull(p0); }
	@Override public void updateNull(int p0) throws SQLException { m_rs.updateNull(p0 + m_offset); }
	@Override public void updateObject(String p0, Object p1, int p2) throws SQLException { m_rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(String p0, Object p1, SQLType p2, int p3) throws SQLException { m_rs.updateObject(p0, p1, p2, p3); }
	@Override public void updateObject(String p0, Object p1, SQLType p2) throws SQLException { m_rs.updateObject(p0, p1, p2); }
	@Override public void updateObject(String p0, Object p1) throws SQLException { m_rs.updateObject(p0, p1); }
	@Override public void updateObject(int p0, Object p1, int p2) throws SQLException { m_rs.updateObject(p0 + m_offset, p1, p2); }
	@Override public void updateObject(int p0, Object p1, SQLType p2, int p3) throws SQLException { m_rs.updateObject(p0 + m_offset, p1, p2, p3); }
	@Override public void updateObject(int p0, Object p1, SQLType p2) throws SQLException { m_rs.updateObject(p0 + m_offset, p1, p2); }
	@Override public void updateObject(int p0, Object p1) throws SQLException { m_rs.updateObject(p0 + m_offset, p1); }
	@Override public void updateRef(String p0, Ref p1) throws SQLException { m_rs.updateRef(p0, p1); }
	@Override public void updateRef(int p0, Ref p1) throws SQLException { m_rs.updateRef(p0 + m_offset, p1); }
	@Override public void updateRow() throws SQLException { m_rs.updateRow(); }
	@Override public void updateRowId(String p0, RowId p1) throws SQLException { m_rs.updateRowId(p0, p1); }
	@Override public void updateRowId(int p0, RowId p1) throws SQLException { m_rs.updateRowId(p0 + m_offset, p1); }
	@Override public void updateSQLXML(String p0, SQLXML p1) throws SQLException { m_rs.updateSQLXML(p0, p1); }
	@Override public void updateSQLXML(int p0, SQLXML p1) throws SQLException { m_rs.updateSQLXML(p0 + m_offset, p1); }
	@Override public void updateShort(String p0, short p1) throws SQLException { m_rs.updateShort(p0, p1); }
	@Override public void updateShort(int p0, short p1) throws SQLException { m_rs.updateShort(p0 + m_offset, p1); }
	@Override public void updateString(String p0, String p1) throws SQLException { m_rs.updateString(p0, p1); }
	@Override public void updateString(int p0, String p1) throws SQLException { m_rs.updateString(p0 + m_offset, p1); }
	@Override public void updateTime(String p0, Time p1) throws SQLException { m_rs.updateTime(p0, p1); }
	@Override public void updateTime(int p0, Time p1) throws SQLException { m_rs.updateTime(p0 + m_offset, p1); }
	@Override public void updateTimestamp(String p0, Timestamp p1) throws SQLException { m_rs.updateTimestamp(p0, p1); }
	@Override public void updateTimestamp(int p0, Timestamp p1) throws SQLException { m_rs.updateTimestamp(p0 + m_offset, p1); }
	@Override public boolean wasNull() throws SQLException { return m_rs.wasNull(); }
}
