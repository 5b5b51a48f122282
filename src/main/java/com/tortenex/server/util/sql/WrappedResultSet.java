/*
 * Implements the JDBC ResultSet interface by forwarding each call to a wrapped result set, paired
 * with the pooled connection it came from. Cursor position, fetch settings, warnings and staged
 * row changes all live in the wrapped object. This class keeps nothing of its own beyond its two
 * final references. Two behaviours go beyond plain forwarding. The getNString overloads ask the
 * connection whether national-character reads are supported and fall back to getString when they
 * are not. The wrapper-interface methods first answer for this object and only then delegate, and
 * unwrap adds a fallback for drivers that lack that method. Objects handed back by getters, such
 * as statements, metadata, blobs and streams, come straight from the wrapped result set and are
 * not wrapped here.
 */
package com.tortenex.server.util.sql;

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
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * Wraps a ResultSet.
 */
public class WrappedResultSet implements ResultSet {
	/**
	 * Read only by the two getNString overloads. No other method here touches it, including close.
	 */
	private final PooledConnection m_connection;
	/**
	 * The target of every forwarded call. It is never null after construction because the
	 * constructor rejects null, so no forwarding method needs a guard of its own.
	 */
	private final ResultSet m_resultSet;

	/**
	 * Package-private, so instances are created only from inside this package. A null result set
	 * is refused with an SQLException before either field is assigned, which keeps the non-null
	 * rule on m_resultSet that every method below relies on.
	 */
	WrappedResultSet(PooledConnection connection, ResultSet resultSet) throws SQLException {
		if (resultSet == null)
			throw new SQLException("Null ResultSet");
		m_connection = connection;
		m_resultSet = resultSet;
	}

	/**
	 * Cursor movement belongs entirely to the wrapped result set. The boolean result, and any
	 * SQLException such as one from an unsupported scroll type, pass through unchanged because
	 * nothing here catches them.
	 */
	public boolean absolute(int row) throws SQLException {
		return m_resultSet.absolute(row);
	}

	public void afterLast() throws SQLException {
		m_resultSet.afterLast();
	}

	public void beforeFirst() throws SQLException {
		m_resultSet.beforeFirst();
	}

	public void cancelRowUpdates() throws SQLException {
		m_resultSet.cancelRowUpdates();
	}

	public void clearWarnings() throws SQLException {
		m_resultSet.clearWarnings();
	}

	/**
	 * Closes only the wrapped result set. m_connection is left as it is, so this call does nothing
	 * to the connection.
	 */
	public void close() throws SQLException {
		m_resultSet.close();
	}

	public void deleteRow() throws SQLException {
		m_resultSet.deleteRow();
	}

	/**
	 * The label is resolved by the driver; this class keeps no name-to-index cache.
	 */
	public int findColumn(String columnLabel) throws SQLException {
		return m_resultSet.findColumn(columnLabel);
	}

	public boolean first() throws SQLException {
		return m_resultSet.first();
	}

	public Array getArray(int columnIndex) throws SQLException {
		return m_resultSet.getArray(columnIndex);
	}

	public Array getArray(String columnLabel) throws SQLException {
		return m_resultSet.getArray(columnLabel);
	}

	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return m_resultSet.getAsciiStream(columnIndex);
	}

	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return m_resultSet.getAsciiStream(columnLabel);
	}

	/**
	 * Marked deprecated to match the interface method it implements. The suppression silences the
	 * compiler warning raised by calling the deprecated method on the wrapped result set. The
	 * scale is passed through untouched.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException {
		return m_resultSet.getBigDecimal(columnIndex, scale);
	}

	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return m_resultSet.getBigDecimal(columnIndex);
	}

	/**
	 * Same arrangement as the index-based deprecated overload: the annotation mirrors the
	 * interface and the suppression covers the delegated call.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException {
		return m_resultSet.getBigDecimal(columnLabel, scale);
	}

	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return m_resultSet.getBigDecimal(columnLabel);
	}

	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return m_resultSet.getBinaryStream(columnIndex);
	}

	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return m_resultSet.getBinaryStream(columnLabel);
	}

	public Blob getBlob(int columnIndex) throws SQLException {
		return m_resultSet.getBlob(columnIndex);
	}

	public Blob getBlob(String columnLabel) throws SQLException {
		return m_resultSet.getBlob(columnLabel);
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		return m_resultSet.getBoolean(columnIndex);
	}

	public boolean getBoolean(String columnLabel) throws SQLException {
		return m_resultSet.getBoolean(columnLabel);
	}

	/**
	 * Primitive getters return whatever the driver returns for SQL NULL; callers must check
	 * wasNull to tell a stored zero from a null.
	 */
	public byte getByte(int columnIndex) throws SQLException {
		 return m_resultSet.getByte(columnIndex);
	}

	public byte getByte(String columnLabel) throws SQLException {
		 return m_resultSet.getByte(columnLabel);
	}

	public byte[] getBytes(int columnIndex) throws SQLException {
		return m_resultSet.getBytes(columnIndex);
	}

	public byte[] getBytes(String columnLabel) throws SQLException {
		return m_resultSet.getBytes(columnLabel);
	}

	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return m_resultSet.getCharacterStream(columnIndex);
	}

	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return m_resultSet.getCharacterStream(columnLabel);
	}

	public Clob getClob(int columnIndex) throws SQLException {
		return m_resultSet.getClob(columnIndex);
	}

	public Clob getClob(String columnLabel) throws SQLException {
		return m_resultSet.getClob(columnLabel);
	}

	public int getConcurrency() throws SQLException {
		return m_resultSet.getConcurrency();
	}

	public String getCursorName() throws SQLException {
		return m_resultSet.getCursorName();
	}

	/**
	 * The Calendar is handed to the driver as given; this wrapper does no time-zone adjustment of
	 * its own.
	 */
	public Date getDate(int columnIndex, Calendar cal) throws SQLException {
		return m_resultSet.getDate(columnIndex, cal);
	}

	public Date getDate(int columnIndex) throws SQLException {
		return m_resultSet.getDate(columnIndex);
	}

	public Date getDate(String columnLabel, Calendar cal) throws SQLException {
		return m_resultSet.getDate(columnLabel, cal);
	}

	public Date getDate(String columnLabel) throws SQLException {
		return m_resultSet.getDate(columnLabel);
	}

	public double getDouble(int columnIndex) throws SQLException {
		return m_resultSet.getDouble(columnIndex);
	}

	public double getDouble(String columnLabel) throws SQLException {
		return m_resultSet.getDouble(columnLabel);
	}

	public int getFetchDirection() throws SQLException {
		 return m_resultSet.getFetchDirection();
	}

	public int getFetchSize() throws SQLException {
		 return m_resultSet.getFetchSize();
	}

	public float getFloat(int columnIndex) throws SQLException {
		return m_resultSet.getFloat(columnIndex);
	}

	public float getFloat(String columnLabel) throws SQLException {
		return m_resultSet.getFloat(columnLabel);
	}

	public int getHoldability() throws SQLException {
		 return m_resultSet.getHoldability();
	}

	public int getInt(int columnIndex) throws SQLException {
		 return m_resultSet.getInt(columnIndex);
	}

	public int getInt(String columnLabel) throws SQLException {
		return m_resultSet.getInt(columnLabel);
	}

	public long getLong(int columnIndex) throws SQLException {
		 return m_resultSet.getLong(columnIndex);
	}

	public long getLong(String columnLabel) throws SQLException {
		return m_resultSet.getLong(columnLabel);
	}

	/**
	 * Returns the driver's metadata object directly rather than a wrapper around it.
	 */
	public ResultSetMetaData getMetaData() throws SQLException {
		return m_resultSet.getMetaData();
	}

	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return m_resultSet.getNCharacterStream(columnIndex);
	}

	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return m_resultSet.getNCharacterStream(columnLabel);
	}

	public NClob getNClob(int columnIndex) throws SQLException {
		return m_resultSet.getNClob(columnIndex);
	}

	public NClob getNClob(String columnLabel) throws SQLException {
		return m_resultSet.getNClob(columnLabel);
	}

	/**
	 * Picks the read path from the connection on every call rather than caching the answer. For
	 * example, getNString(2) on a connection whose supportsNString is false becomes getString(2),
	 * so the caller still gets the column's text as a String. Either way the value read is the
	 * same column, and wasNull then reports on whichever of the two calls actually ran.
	 */
	public String getNString(int columnIndex) throws SQLException {
		if (m_connection.supportsNString()) {
			return m_resultSet.getNString(columnIndex);
		}
		else {
			return m_resultSet.getString(columnIndex);
		}
	}

	/**
	 * Label-based twin of the method above. The same connection check decides between getNString
	 * and getString for the named column.
	 */
	public String getNString(String columnLabel) throws SQLException {
		if (m_connection.supportsNString()) {
			return m_resultSet.getNString(columnLabel);
		}
		else {
			return m_resultSet.getString(columnLabel);
		}
	}

	/**
	 * The type map is passed through as given; this class holds no map of its own.
	 */
	public Object getObject(int columnIndex, Map<String,Class<?>> map) throws SQLException {
		return m_resultSet.getObject(columnIndex, map);
	}

	public Object getObject(int columnIndex) throws SQLException {
		return m_resultSet.getObject(columnIndex);
	}

	public Object getObject(String columnLabel, Map<String,Class<?>> map) throws SQLException {
		return m_resultSet.getObject(columnLabel, map);
	}

	public Object getObject(String columnLabel) throws SQLException {
		return m_resultSet.getObject(columnLabel);
	}

	public Ref getRef(int columnIndex) throws SQLException {
		return m_resultSet.getRef(columnIndex);
	}

	public Ref getRef(String columnLabel) throws SQLException {
		return m_resultSet.getRef(columnLabel);
	}

	/**
	 * The row number comes from the wrapped cursor, so it reflects moves made through this wrapper
	 * and through the underlying object alike.
	 */
	public int getRow() throws SQLException {
		 return m_resultSet.getRow();
	}

	public RowId getRowId(int columnIndex) throws SQLException {
		return m_resultSet.getRowId(columnIndex);
	}

	public RowId getRowId(String columnLabel) throws SQLException {
		return m_resultSet.getRowId(columnLabel);
	}

	public short getShort(int columnIndex) throws SQLException {
		return m_resultSet.getShort(columnIndex);
	}

	public short getShort(String columnLabel) throws SQLException {
		return m_resultSet.getShort(columnLabel);
	}

	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return m_resultSet.getSQLXML(columnIndex);
	}

	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return m_resultSet.getSQLXML(columnLabel);
	}

	/**
	 * Returns whatever statement the wrapped result set reports. No wrapping is applied here.
	 */
	public Statement getStatement() throws SQLException {
		return m_resultSet.getStatement();
	}

	public String getString(int columnIndex) throws SQLException {
		 return m_resultSet.getString(columnIndex);
	}

	public String getString(String columnLabel) throws SQLException {
		return m_resultSet.getString(columnLabel);
	}

	public Time getTime(int columnIndex, Calendar cal) throws SQLException {
		return m_resultSet.getTime(columnIndex, cal);
	}

	public Time getTime(int columnIndex) throws SQLException {
		return m_resultSet.getTime(columnIndex);
	}

	public Time getTime(String columnLabel, Calendar cal) throws SQLException {
		return m_resultSet.getTime(columnLabel, cal);
	}

	public Time getTime(String columnLabel) throws SQLException {
		return m_resultSet.getTime(columnLabel);
	}

	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException {
		return m_resultSet.getTimestamp(columnIndex, cal);
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		return m_resultSet.getTimestamp(columnIndex);
	}

	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException {
		return m_resultSet.getTimestamp(columnLabel, cal);
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return m_resultSet.getTimestamp(columnLabel);
	}

	public int getType() throws SQLException {
		return m_resultSet.getType();
	}

	/**
	 * Deprecated to match the interface. The suppression covers the call to the wrapped result
	 * set's deprecated method.
	 */
	@Deprecated
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return m_resultSet.getUnicodeStream(columnIndex);
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return m_resultSet.getUnicodeStream(columnLabel);
	}

	public URL getURL(int columnIndex) throws SQLException {
		return m_resultSet.getURL(columnIndex);
	}

	public URL getURL(String columnLabel) throws SQLException {
		return m_resultSet.getURL(columnLabel);
	}

	/**
	 * Warnings accumulate on the wrapped result set; this class neither adds to them nor filters
	 * them.
	 */
	public SQLWarning getWarnings() throws SQLException {
		return m_resultSet.getWarnings();
	}

	public void insertRow() throws SQLException {
		m_resultSet.insertRow();
	}

	public boolean isAfterLast() throws SQLException {
		 return m_resultSet.isAfterLast();
	}

	public boolean isBeforeFirst() throws SQLException {
		return m_resultSet.isBeforeFirst();
	}

	/**
	 * Reflects the wrapped result set's state, so it turns true after close is called through this
	 * wrapper.
	 */
	public boolean isClosed() throws SQLException {
		return m_resultSet.isClosed();
	}

	public boolean isFirst() throws SQLException {
		return m_resultSet.isFirst();
	}

	public boolean isLast() throws SQLException {
		return m_resultSet.isLast();
	}

	/**
	 * Answers true for any interface this wrapper itself implements without asking the driver. For
	 * example, isWrapperFor(ResultSet.class) is true at once. Only other interfaces reach the
	 * wrapped result set's isWrapperFor.
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		if (iface.isInstance(this))
			return true;
		return m_resultSet.isWrapperFor(iface);
	}

	public boolean last() throws SQLException {
		 return m_resultSet.last();
	}

	public void moveToCurrentRow() throws SQLException {
		m_resultSet.moveToCurrentRow();
	}

	public void moveToInsertRow() throws SQLException {
		m_resultSet.moveToInsertRow();
	}

	public boolean next() throws SQLException {
		 return m_resultSet.next();
	}

	public boolean previous() throws SQLException {
		 return m_resultSet.previous();
	}

	public void refreshRow() throws SQLException {
		m_resultSet.refreshRow();
	}

	public boolean relative(int rows) throws SQLException {
		 return m_resultSet.relative(rows);
	}

	public boolean rowDeleted() throws SQLException {
		 return m_resultSet.rowDeleted();
	}

	public boolean rowInserted() throws SQLException {
		 return m_resultSet.rowInserted();
	}

	public boolean rowUpdated() throws SQLException {
		 return m_resultSet.rowUpdated();
	}

	public void setFetchDirection(int direction) throws SQLException {
		 m_resultSet.setFetchDirection(direction);
	}

	public void setFetchSize(int rows) throws SQLException {
		 m_resultSet.setFetchSize(rows);
	}

	/**
	 * Resolution runs in three steps, and the order decides which object is returned. First, an
	 * interface this wrapper implements yields the wrapper itself, so unwrap(ResultSet.class)
	 * returns this object, not the driver's. Second, any other interface is requested from the
	 * driver. Third, if the driver class lacks unwrap, the wrapped object is returned when it is
	 * an instance of the interface.
	 */
	@SuppressWarnings("unchecked")
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// An instance check on this object catches requests for ResultSet or for this class before
		// the driver is consulted.
		if (iface.isInstance(this)) {
            try {
                // A ClassCastException from the cast is turned into an SQLException so callers see
                // only the exception type the method declares.
                return (T)(iface.cast( this ));
            } catch (ClassCastException e) {
                throw new SQLException( "Error unwrapping", e );
            }
        }
        // The driver's own unwrap handles vendor interfaces, and any SQLException it throws for an
        // unknown interface passes straight through.
        try {
			return m_resultSet.unwrap(iface);
		} catch (AbstractMethodError ex) {
	        // The JVM throws AbstractMethodError when a driver class built against an older
	        // interface has no unwrap body. In that case the wrapped object is checked directly
	        // against the requested interface.
	        if (iface.isInstance(m_resultSet)) {
	            try {
                    return (T)(iface.cast( m_resultSet ));
                } catch (ClassCastException e) {
                    throw new SQLException( "Error unwrapping", e );
                }
	        }
            // Reached only when the driver lacks unwrap and the wrapped object does not implement
            // the interface. The message names the requested interface.
            throw new SQLException("Not an instance of interface " + iface);
		}
	}

	/**
	 * Update methods only stage values on the wrapped result set's current row. Changes reach the
	 * database when updateRow, or insertRow on the insert row, is called through this wrapper.
	 */
	public void updateArray(int columnIndex, Array x) throws SQLException {
		m_resultSet.updateArray(columnIndex, x);
	}

	public void updateArray(String columnLabel, Array x) throws SQLException {
		m_resultSet.updateArray(columnLabel, x);
	}

	/**
	 * The int length is forwarded as an int, not widened to the long overload, so the driver sees
	 * the same method the caller chose.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException {
		m_resultSet.updateAsciiStream(columnIndex, x, length);
	}

	/**
	 * The long-length variant is also forwarded as is; any limit on large lengths is the driver's
	 * to enforce.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		m_resultSet.updateAsciiStream(columnIndex, x, length);
	}

	/**
	 * With no length, how much of the stream is read is decided by the driver.
	 */
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		 m_resultSet.updateAsciiStream(columnIndex, x);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException {
		m_resultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		m_resultSet.updateAsciiStream(columnLabel, x, length);
	}

	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		 m_resultSet.updateAsciiStream(columnLabel, x);
	}

	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException {
		m_resultSet.updateBigDecimal(columnIndex, x);
	}

	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException {
		m_resultSet.updateBigDecimal(columnLabel, x);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException {
		m_resultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		m_resultSet.updateBinaryStream(columnIndex, x, length);
	}

	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		 m_resultSet.updateBinaryStream(columnIndex, x);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException {
		m_resultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		m_resultSet.updateBinaryStream(columnLabel, x, length);
	}

	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		 m_resultSet.updateBinaryStream(columnLabel, x);
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		m_resultSet.updateBlob(columnIndex, x);
	}

	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		m_resultSet.updateBlob(columnIndex, inputStream, length);
	}

	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		 m_resultSet.updateBlob(columnIndex, inputStream);
	}

	public void updateBlob(String columnLabel, Blob x) throws SQLException {
		m_resultSet.updateBlob(columnLabel, x);
	}

	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		m_resultSet.updateBlob(columnLabel, inputStream, length);
	}

	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		 m_resultSet.updateBlob(columnLabel, inputStream);
	}

	public void updateBoolean(int columnIndex, boolean x) throws SQLException {
		m_resultSet.updateBoolean(columnIndex, x);
	}

	public void updateBoolean(String columnLabel, boolean x) throws SQLException {
		m_resultSet.updateBoolean(columnLabel, x);
	}

	public void updateByte(int columnIndex, byte x) throws SQLException {
		m_resultSet.updateByte(columnIndex, x);
	}

	public void updateByte(String columnLabel, byte x) throws SQLException {
		m_resultSet.updateByte(columnLabel, x);
	}

	public void updateBytes(int columnIndex, byte[] x) throws SQLException {
		m_resultSet.updateBytes(columnIndex, x);
	}

	public void updateBytes(String columnLabel, byte[] x) throws SQLException {
		m_resultSet.updateBytes(columnLabel, x);
	}

	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException {
		m_resultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		m_resultSet.updateCharacterStream(columnIndex, x, length);
	}

	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		 m_resultSet.updateCharacterStream(columnIndex, x);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException {
		m_resultSet.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		m_resultSet.updateCharacterStream(columnLabel, reader, length);
	}

	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		 m_resultSet.updateCharacterStream(columnLabel, reader);
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		m_resultSet.updateClob(columnIndex, x);
	}

	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		m_resultSet.updateClob(columnIndex, reader, length);
	}

	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		 m_resultSet.updateClob(columnIndex, reader);
	}

	public void updateClob(String columnLabel, Clob x) throws SQLException {
		m_resultSet.updateClob(columnLabel, x);
	}

	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		m_resultSet.updateClob(columnLabel, reader, length);
	}

	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		 m_resultSet.updateClob(columnLabel, reader);
	}

	public void updateDate(int columnIndex, Date x) throws SQLException {
		m_resultSet.updateDate(columnIndex, x);
	}

	public void updateDate(String columnLabel, Date x) throws SQLException {
		m_resultSet.updateDate(columnLabel, x);
	}

	public void updateDouble(int columnIndex, double x) throws SQLException {
		m_resultSet.updateDouble(columnIndex, x);
	}

	public void updateDouble(String columnLabel, double x) throws SQLException {
		m_resultSet.updateDouble(columnLabel, x);
	}

	public void updateFloat(int columnIndex, float x) throws SQLException {
		m_resultSet.updateFloat(columnIndex, x);
	}

	public void updateFloat(String columnLabel, float x) throws SQLException {
		m_resultSet.updateFloat(columnLabel, x);
	}

	public void updateInt(int columnIndex, int x) throws SQLException {
		m_resultSet.updateInt(columnIndex, x);
	}

	public void updateInt(String columnLabel, int x) throws SQLException {
		m_resultSet.updateInt(columnLabel, x);
	}

	public void updateLong(int columnIndex, long x) throws SQLException {
		m_resultSet.updateLong(columnIndex, x);
	}

	public void updateLong(String columnLabel, long x) throws SQLException {
		m_resultSet.updateLong(columnLabel, x);
	}

	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		m_resultSet.updateNCharacterStream(columnIndex, x, length);
	}

	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		 m_resultSet.updateNCharacterStream(columnIndex, x);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		m_resultSet.updateNCharacterStream(columnLabel, reader, length);
	}

	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {
		 m_resultSet.updateNCharacterStream(columnLabel, reader);
	}

	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		m_resultSet.updateNClob(columnIndex, nClob);
	}

	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		m_resultSet.updateNClob(columnIndex, reader, length);
	}

	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		 m_resultSet.updateNClob(columnIndex, reader);
	}

	public void updateNClob(String columnLabel, NClob nClob) throws SQLException {
		m_resultSet.updateNClob(columnLabel, nClob);
	}

	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		m_resultSet.updateNClob(columnLabel, reader, length);
	}

	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		 m_resultSet.updateNClob(columnLabel, reader);
	}

	/**
	 * Unlike getNString, this write path does not consult the connection, so the driver's
	 * updateNString is always called.
	 */
	public void updateNString(int columnIndex, String nString) throws SQLException {
		m_resultSet.updateNString(columnIndex, nString);
	}

	public void updateNString(String columnLabel, String nString) throws SQLException {
		m_resultSet.updateNString(columnLabel, nString);
	}

	/**
	 * Sets the column to SQL NULL on the staged row; nothing here checks the column's nullability
	 * first.
	 */
	public void updateNull(int columnIndex) throws SQLException {
		m_resultSet.updateNull(columnIndex);
	}

	public void updateNull(String columnLabel) throws SQLException {
		m_resultSet.updateNull(columnLabel);
	}

	/**
	 * The meaning of scaleOrLength depends on the object's type, and the driver applies it; the
	 * value is forwarded unchanged.
	 */
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
		m_resultSet.updateObject(columnIndex, x, scaleOrLength);
	}

	public void updateObject(int columnIndex, Object x) throws SQLException {
		 m_resultSet.updateObject(columnIndex, x);
	}

	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException {
		m_resultSet.updateObject(columnLabel, x, scaleOrLength);
	}

	public void updateObject(String columnLabel, Object x) throws SQLException {
		 m_resultSet.updateObject(columnLabel, x);
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		m_resultSet.updateRef(columnIndex, x);
	}

	public void updateRef(String columnLabel, Ref x) throws SQLException {
		m_resultSet.updateRef(columnLabel, x);
	}

	/**
	 * Commits the staged changes of the current row through the wrapped result set; errors from
	 * the database propagate to the caller.
	 */
	public void updateRow() throws SQLException {
		m_resultSet.updateRow();
	}

	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		m_resultSet.updateRowId(columnIndex, x);
	}

	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		m_resultSet.updateRowId(columnLabel, x);
	}

	public void updateShort(int columnIndex, short x) throws SQLException {
		m_resultSet.updateShort(columnIndex, x);
	}

	public void updateShort(String columnLabel, short x) throws SQLException {
		m_resultSet.updateShort(columnLabel, x);
	}

	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		m_resultSet.updateSQLXML(columnIndex, xmlObject);
	}

	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		m_resultSet.updateSQLXML(columnLabel, xmlObject);
	}

	public void updateString(int columnIndex, String x) throws SQLException {
		m_resultSet.updateString(columnIndex, x);
	}

	public void updateString(String columnLabel, String x) throws SQLException {
		m_resultSet.updateString(columnLabel, x);
	}

	public void updateTime(int columnIndex, Time x) throws SQLException {
		m_resultSet.updateTime(columnIndex, x);
	}

	public void updateTime(String columnLabel, Time x) throws SQLException {
		m_resultSet.updateTime(columnLabel, x);
	}

	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException {
		m_resultSet.updateTimestamp(columnIndex, x);
	}

	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException {
		m_resultSet.updateTimestamp(columnLabel, x);
	}

	/**
	 * Reports on the last column read from the wrapped result set. After getNString falls back, it
	 * reflects that getString call.
	 */
	public boolean wasNull() throws SQLException {
		 return m_resultSet.wasNull();
	}

	/**
	 * Conversion to the requested class is done by the driver; unwrap's AbstractMethodError
	 * fallback is not applied here.
	 */
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		return m_resultSet.getObject(columnIndex, type);
	}

	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		return m_resultSet.getObject(columnLabel, type);
	}
}
