/*
 * Wraps a driver CallableStatement that was opened on a PooledConnection. Almost every method
 * hands its arguments straight to the driver statement and returns the driver's result unchanged.
 * Two groups of methods differ. The long-length setBinaryStream checks the connection's JDBC major
 * version before choosing an overload, and the NString methods ask the connection whether NString
 * is supported, using the plain string methods when it is not. The same driver statement is also
 * given to WrappedPreparedStatement, so both layers act on one underlying statement.
 */
package com.tortenex.server.util.sql;

import com.tortenex.logging.LogManager;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Adds the CallableStatement surface to WrappedPreparedStatement. That surface covers
 * OUT-parameter registration and reads, and binding by parameter name. Anything this class does
 * not override is inherited unchanged from the parent.
 */
public class WrappedCallableStatement extends WrappedPreparedStatement implements CallableStatement
{
    /**
     * Used only when the long-length setBinaryStream falls back for an older driver.
     */
    private static final Logger s_log = LogManager.getLogger(WrappedCallableStatement.class.getName());
    
    /**
     * Kept here because setBinaryStream reads its metadata and the NString methods call
     * supportsNString on it. Every such call is made again on each method call.
     */
    private final PooledConnection m_connection;
    /**
     * This is the same object that was passed to the parent constructor, held here under its
     * CallableStatement type. The callable-only methods use it directly, so no cast of the
     * parent's reference is needed.
     */
    private final CallableStatement m_callableStatement;

    /**
     * Package-private, so only code in this package can build the wrapper. The caller passes the
     * pooled connection together with a statement that connection produced.
     */
    WrappedCallableStatement(PooledConnection connection, CallableStatement statement)
    {
        // Both arguments go to the parent first, because Java requires that. This gives the parent
        // its own reference to the same driver statement for inherited methods.
        super(connection, statement);
        m_connection = connection;
        m_callableStatement = statement;
    }

    @Override
    public Array getArray(int parameterIndex) throws SQLException
    {
        // The index-based getters read OUT or INOUT parameters. Those must have been registered
        // through registerOutParameter and the statement executed. The returned object comes
        // straight from the driver and is not wrapped.
        return m_callableStatement.getArray(parameterIndex);
    }

    @Override
    public Array getArray(String parameterName) throws SQLException
    {
        return m_callableStatement.getArray(parameterName);
    }

    @Override
    public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getBigDecimal(parameterIndex);
    }

    /**
     * The deprecated scale overload is still forwarded as is. The scale argument is passed
     * unchanged, so any rounding comes from the driver.
     */
    @Override @Deprecated
    public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
    {
        return m_callableStatement.getBigDecimal(parameterIndex, scale);
    }

    @Override
    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
        return m_callableStatement.getBigDecimal(parameterName);
    }

    @Override
    public Blob getBlob(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getBlob(parameterIndex);
    }

    @Override
    public Blob getBlob(String parameterName) throws SQLException
    {
        return m_callableStatement.getBlob(parameterName);
    }

    @Override
    public boolean getBoolean(int parameterIndex) throws SQLException
    {
        // Primitive getters such as this one return false or 0 for an SQL NULL. A caller has to
        // ask wasNull right after the read to tell a real false from a NULL.
        return m_callableStatement.getBoolean(parameterIndex);
    }

    @Override
    public boolean getBoolean(String parameterName) throws SQLException
    {
        return m_callableStatement.getBoolean(parameterName);
    }

    @Override
    public byte getByte(int parameterIndex) throws SQLException
    {
        // As with other primitive getters, a NULL parameter comes back as 0. The driver decides
        // what happens when the value does not fit in a byte.
        return m_callableStatement.getByte(parameterIndex);
    }

    @Override
    public byte getByte(String parameterName) throws SQLException
    {
        return m_callableStatement.getByte(parameterName);
    }

    @Override
    public byte[] getBytes(int parameterIndex) throws SQLException
    {
        // The driver's array is returned as given. Whether it is a copy depends on the driver, not
        // on this wrapper.
        return m_callableStatement.getBytes(parameterIndex);
    }

    @Override
    public byte[] getBytes(String parameterName) throws SQLException
    {
        return m_callableStatement.getBytes(parameterName);
    }

    @Override
    public Clob getClob(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getClob(parameterIndex);
    }

    @Override
    public Clob getClob(String parameterName) throws SQLException
    {
        return m_callableStatement.getClob(parameterName);
    }

    @Override
    public Date getDate(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getDate(parameterIndex);
    }

    @Override
    public Date getDate(int parameterIndex, Calendar cal) throws SQLException
    {
        // The Calendar only tells the driver which time zone to use when it builds the Date. A
        // null Calendar is passed on to the driver unchanged.
        return m_callableStatement.getDate(parameterIndex, cal);
    }

    @Override
    public Date getDate(String parameterName) throws SQLException
    {
        return m_callableStatement.getDate(parameterName);
    }

    @Override
    public Date getDate(String parameterName, Calendar cal) throws SQLException
    {
        return m_callableStatement.getDate(parameterName, cal);
    }

    @Override
    public double getDouble(int parameterIndex) throws SQLException
    {
        // Returns 0.0 for an SQL NULL, so callers check wasNull to tell NULL from a real zero.
        return m_callableStatement.getDouble(parameterIndex);
    }

    @Override
    public double getDouble(String parameterName) throws SQLException
    {
        return m_callableStatement.getDouble(parameterName);
    }

    @Override
    public float getFloat(String parameterName) throws SQLException
    {
        return m_callableStatement.getFloat(parameterName);
    }

    @Override
    public float getFloat(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getFloat(parameterIndex);
    }

    @Override
    public int getInt(String parameterName) throws SQLException
    {
        return m_callableStatement.getInt(parameterName);
    }

    @Override
    public int getInt(int parameterIndex) throws SQLException
    {
        // Returns 0 for an SQL NULL. A parameter registered under one SQL type but read as int is
        // converted, or rejected, by the driver.
        return m_callableStatement.getInt(parameterIndex);
    }

    @Override
    public long getLong(String parameterName) throws SQLException
    {
        return m_callableStatement.getLong(parameterName);
    }

    @Override
    public long getLong(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getLong(parameterIndex);
    }

    @Override
    public Object getObject(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getObject(parameterIndex);
    }

    @Override
    public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
    {
        // The type map is passed through as given, so custom mappings for user-defined types are
        // applied by the driver.
        return m_callableStatement.getObject(parameterIndex, map);
    }

    @Override
    public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
    {
        return m_callableStatement.getObject(parameterName, map);
    }

    @Override
    public Object getObject(String parameterName) throws SQLException
    {
        return m_callableStatement.getObject(parameterName);
    }

    @Override
    public Ref getRef(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getRef(parameterIndex);
    }

    @Override
    public Ref getRef(String parameterName) throws SQLException
    {
        return m_callableStatement.getRef(parameterName);
    }

    @Override
    public short getShort(String parameterName) throws SQLException
    {
        return m_callableStatement.getShort(parameterName);
    }

    @Override
    public short getShort(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getShort(parameterIndex);
    }

    @Override
    public String getString(int parameterIndex) throws SQLException
    {
        // Is also the fallback read used by getNString(int) when the connection does not report
        // NString support.
        return m_callableStatement.getString(parameterIndex);
    }

    @Override
    public String getString(String parameterName) throws SQLException
    {
        return m_callableStatement.getString(parameterName);
    }

    @Override
    public Time getTime(String parameterName, Calendar cal) throws SQLException
    {
        return m_callableStatement.getTime(parameterName, cal);
    }

    @Override
    public Time getTime(int parameterIndex, Calendar cal) throws SQLException
    {
        return m_callableStatement.getTime(parameterIndex, cal);
    }

    @Override
    public Time getTime(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getTime(parameterIndex);
    }

    @Override
    public Time getTime(String parameterName) throws SQLException
    {
        return m_callableStatement.getTime(parameterName);
    }

    @Override
    public Timestamp getTimestamp(String parameterName) throws SQLException
    {
        return m_callableStatement.getTimestamp(parameterName);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
    {
        // The Calendar supplies the time zone the driver uses to build the Timestamp. Without it
        // the driver uses its default zone.
        return m_callableStatement.getTimestamp(parameterIndex, cal);
    }

    @Override
    public Timestamp getTimestamp(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getTimestamp(parameterIndex);
    }

    @Override
    public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
    {
        return m_callableStatement.getTimestamp(parameterName, cal);
    }

    @Override
    public URL getURL(String parameterName) throws SQLException
    {
        return m_callableStatement.getURL(parameterName);
    }

    @Override
    public URL getURL(int parameterIndex) throws SQLException
    {
        // The driver builds the URL. A value it cannot turn into a URL ends as an SQLException
        // from the driver.
        return m_callableStatement.getURL(parameterIndex);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
    {
        // Must be called before the statement runs for each OUT or INOUT parameter that a getter
        // will read later. sqlType holds a java.sql.Types constant.
        m_callableStatement.registerOutParameter(parameterIndex, sqlType);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
    {
        // The scale form applies to numeric types such as DECIMAL and NUMERIC. For example, a
        // scale of 2 asks for two digits after the decimal point.
        m_callableStatement.registerOutParameter(parameterIndex, sqlType, scale);
    }

    @Override
    public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
    {
        // typeName names a user-defined or REF type. The driver matches it against the database
        // schema.
        m_callableStatement.registerOutParameter(parameterIndex, sqlType, typeName);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType) throws SQLException
    {
        // This is the name-based form of registration. The driver decides whether names can be
        // mixed with indexes on one statement.
        m_callableStatement.registerOutParameter(parameterName, sqlType);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
    {
        m_callableStatement.registerOutParameter(parameterName, sqlType, scale);
    }

    @Override
    public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
    {
        m_callableStatement.registerOutParameter(parameterName, sqlType, typeName);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
    {
        // This int-length overload goes straight to the driver. Unlike the long-length
        // setBinaryStream, it has no version check.
        m_callableStatement.setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
    {
        m_callableStatement.setBigDecimal(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
    {
        m_callableStatement.setBinaryStream(parameterName, x, length);
    }

    @Override
    public void setBoolean(String parameterName, boolean x) throws SQLException
    {
        m_callableStatement.setBoolean(parameterName, x);
    }

    @Override
    public void setByte(String parameterName, byte x) throws SQLException
    {
        m_callableStatement.setByte(parameterName, x);
    }

    @Override
    public void setBytes(String parameterName, byte[] x) throws SQLException
    {
        // The array reference is handed to the driver as is. Changing it after this call and
        // before execution leaves the outcome to the driver.
        m_callableStatement.setBytes(parameterName, x);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, int length) throws SQLException
    {
        m_callableStatement.setCharacterStream(parameterName, x, length);
    }

    @Override
    public void setDate(String parameterName, Date x) throws SQLException
    {
        m_callableStatement.setDate(parameterName, x);
    }

    @Override
    public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
    {
        m_callableStatement.setDate(parameterName, x, cal);
    }

    @Override
    public void setDouble(String parameterName, double x) throws SQLException
    {
        m_callableStatement.setDouble(parameterName, x);
    }

    @Override
    public void setFloat(String parameterName, float x) throws SQLException
    {
        m_callableStatement.setFloat(parameterName, x);
    }

    @Override
    public void setInt(String parameterName, int x) throws SQLException
    {
        m_callableStatement.setInt(parameterName, x);
    }

    @Override
    public void setLong(String parameterName, long x) throws SQLException
    {
        m_callableStatement.setLong(parameterName, x);
    }

    @Override
    public void setNull(String parameterName, int sqlType) throws SQLException
    {
        // sqlType tells the driver which SQL type the NULL stands for. An example is a
        // java.sql.Types VARCHAR value for a text parameter.
        m_callableStatement.setNull(parameterName, sqlType);
    }

    @Override
    public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
    {
        // The typeName form is for user-defined and REF types, where the SQL type code alone does
        // not name the type.
        m_callableStatement.setNull(parameterName, sqlType, typeName);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
    {
        m_callableStatement.setObject(parameterName, x, targetSqlType);
    }

    @Override
    public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
    {
        // scale is passed unchanged and matters for DECIMAL and NUMERIC targets. It sets the
        // number of digits kept after the decimal point.
        m_callableStatement.setObject(parameterName, x, targetSqlType, scale);
    }

    @Override
    public void setObject(String parameterName, Object x) throws SQLException
    {
        // With no target type given, the driver maps the Java class of x to an SQL type by itself.
        m_callableStatement.setObject(parameterName, x);
    }

    @Override
    public void setShort(String parameterName, short x) throws SQLException
    {
        m_callableStatement.setShort(parameterName, x);
    }

    @Override
    public void setString(String parameterName, String x) throws SQLException
    {
        // Is also the fallback bind used by setNString when the connection reports no NString
        // support.
        m_callableStatement.setString(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x) throws SQLException
    {
        m_callableStatement.setTime(parameterName, x);
    }

    @Override
    public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
    {
        m_callableStatement.setTime(parameterName, x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
    {
        m_callableStatement.setTimestamp(parameterName, x, cal);
    }

    @Override
    public void setTimestamp(String parameterName, Timestamp x) throws SQLException
    {
        m_callableStatement.setTimestamp(parameterName, x);
    }

    @Override
    public void setURL(String parameterName, URL x) throws SQLException
    {
        m_callableStatement.setURL(parameterName, x);
    }

    @Override
    public boolean wasNull() throws SQLException
    {
        // Reports on the most recent OUT-parameter read made on the driver statement. Every getter
        // here, including the getNString fallbacks, reads that same statement, so the answer
        // matches whichever getter ran last.
        return m_callableStatement.wasNull();
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x) throws SQLException
    {
        // The length-free overload leaves the driver to read the stream until it ends.
        m_callableStatement.setAsciiStream(parameterName, x);
    }

    @Override
    public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
    {
        // The long length is forwarded as is. This overload has no version check, unlike
        // setBinaryStream.
        m_callableStatement.setAsciiStream(parameterName, x, length);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x) throws SQLException
    {
        m_callableStatement.setBinaryStream(parameterName, x);
    }

    @Override
    public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
    {
        // Only a driver reporting a JDBC major version of 4 or above gets the long-length overload as
        // is. An older driver falls through to the int-based branches below, so this
        // branch is the one place in the class where the driver's version changes how a value is
        // bound. The metadata lookup runs on every call, and any SQLException it throws surfaces
        // before the parameter is bound.
        if (m_connection.getMetaData().getJDBCMajorVersion()>=4)
        {
            // Length and stream are handed over unchanged, so sizes above Integer.MAX_VALUE reach
            // the driver intact.
            m_callableStatement.setBinaryStream(parameterName, x, length);
        }
        else if (length > Integer.MAX_VALUE)
        {
             // A length above Integer.MAX_VALUE cannot go through the int overload, because the
             // cast would wrap. For example, 3,000,000,000 would become -1,294,967,296. So the
             // length is dropped and the driver reads the stream to its end instead.
             s_log.debug("Uploading a large stream using an old database driver. Falling back to setBinaryStream(String parameterName, InputStream x)."+
                  "Consider switching to a JDBC 4.0 compliant driver.");
             m_callableStatement.setBinaryStream(parameterName, x);
        }
        else
        {
            // The cast loses nothing here, because length is at most Integer.MAX_VALUE. For
            // example, 1,048,576 stays 1,048,576. A negative length is also not above the limit,
            // so it arrives at the driver still negative.
            m_callableStatement.setBinaryStream(parameterName, x, (int)length);
        }
    }

    @Override
    public void setBlob(String parameterName, Blob blob) throws SQLException
    {
        // The Blob object is forwarded as is. A null blob is left for the driver to accept or
        // reject.
        m_callableStatement.setBlob(parameterName, blob);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream) throws SQLException
    {
        m_callableStatement.setBlob(parameterName, inputStream);
    }

    @Override
    public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
    {
        // This long-length overload goes straight to the driver with no version check, unlike
        // setBinaryStream.
        m_callableStatement.setBlob(parameterName, inputStream, length);
    }

    @Override
    public Reader getCharacterStream(int parameterIndex) throws SQLException
    {
        // The driver's Reader is returned as given. The caller reads it while the statement is
        // still open.
        return m_callableStatement.getCharacterStream(parameterIndex);
    }

    @Override
    public Reader getCharacterStream(String parameterName) throws SQLException
    {
        return m_callableStatement.getCharacterStream(parameterName);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x) throws SQLException
    {
        m_callableStatement.setCharacterStream(parameterName, x);
    }

    @Override
    public void setCharacterStream(String parameterName, Reader x, long length) throws SQLException
    {
        // The long length is forwarded without the version branching used in setBinaryStream.
        m_callableStatement.setCharacterStream(parameterName, x, length);
    }

    @Override
    public void setClob(String parameterName, Clob clob) throws SQLException
    {
        m_callableStatement.setClob(parameterName, clob);
    }

    @Override
    public void setClob(String parameterName, Reader reader) throws SQLException
    {
        // With no length, the driver reads the Reader to its end to build the CLOB value.
        m_callableStatement.setClob(parameterName, reader);
    }

    @Override
    public void setClob(String parameterName, Reader reader, long length) throws SQLException
    {
        m_callableStatement.setClob(parameterName, reader, length);
    }

    @Override
    public Reader getNCharacterStream(int parameterIndex) throws SQLException
    {
        // Unlike getNString, this has no supportsNString check and always asks the driver for the
        // national-character stream.
        return m_callableStatement.getNCharacterStream(parameterIndex);
    }

    @Override
    public Reader getNCharacterStream(String parameterName) throws SQLException
    {
       return m_callableStatement.getNCharacterStream(parameterName);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x) throws SQLException
    {
        m_callableStatement.setNCharacterStream(parameterName, x);
    }

    @Override
    public void setNCharacterStream(String parameterName, Reader x, long length) throws SQLException
    {
        // The length is forwarded as given, with no check on the connection's NString support or
        // JDBC version.
        m_callableStatement.setNCharacterStream(parameterName, x, length);
    }

    @Override
    public NClob getNClob(int parameterIndex) throws SQLException
    {
        return m_callableStatement.getNClob(parameterIndex);
    }

    @Override
    public NClob getNClob(String parameterName) throws SQLException
    {
        return m_callableStatement.getNClob(parameterName);
    }

    @Override
    public void setNClob(String parameterName, NClob value) throws SQLException
    {
        // The NClob is passed straight through. There is no supportsNString fallback here, unlike
        // setNString.
        m_callableStatement.setNClob(parameterName, value);
    }

    @Override
    public void setNClob(String parameterName, Reader reader) throws SQLException
    {
        m_callableStatement.setNClob(parameterName, reader);
    }

    @Override
    public void setNClob(String parameterName, Reader reader, long length) throws SQLException
    {
        m_callableStatement.setNClob(parameterName, reader, length);
    }

    @Override
    public String getNString(int parameterIndex) throws SQLException
    {
        // The connection is asked on every call. A result of false sends the read through plain
        // getString on the same index, so callers get a String either way.
        if(m_connection.supportsNString())
        {
            return m_callableStatement.getNString(parameterIndex);
        }

        // This is reached only when NString support is absent. The value is read as an ordinary
        // character parameter, and the driver does its own conversion.
        return m_callableStatement.getString(parameterIndex);
    }

    @Override
    public String getNString(String parameterName) throws SQLException
    {
        // This uses the same support check as the index form. A negative answer sends the read
        // through plain getString(parameterName).
        if(m_connection.supportsNString())
        {
            return m_callableStatement.getNString(parameterName);
        }

        // This fallback read reads the named parameter as a regular string.
        return m_callableStatement.getString(parameterName);
    }

    @Override
    public void setNString(String parameterName, String value) throws SQLException
    {
        // Binding follows the same rule as reading. With support the value goes in through
        // setNString, and without it through setString, so callers never need to check support
        // themselves.
        if(m_connection.supportsNString())
        {
            m_callableStatement.setNString(parameterName, value);
        }
        else
        {
            // A null value is passed to setString unchanged, and the driver decides how to bind
            // it.
            m_callableStatement.setString(parameterName, value);
        }
    }

    @Override
    public RowId getRowId(int parameterIndex) throws SQLException
    {
        // The RowId comes back straight from the driver. Whether it stays usable after the
        // statement closes depends on the driver.
        return m_callableStatement.getRowId(parameterIndex);
    }

    @Override
    public RowId getRowId(String parameterName) throws SQLException
    {
        return m_callableStatement.getRowId(parameterName);
    }

    @Override
    public void setRowId(String parameterName, RowId x) throws SQLException
    {
        m_callableStatement.setRowId(parameterName, x);
    }

    @Override
    public SQLXML getSQLXML(int parameterIndex) throws SQLException
    {
        // The SQLXML object belongs to the driver's statement and is returned without wrapping.
        return m_callableStatement.getSQLXML(parameterIndex);
    }

    @Override
    public SQLXML getSQLXML(String parameterName) throws SQLException
    {
        return m_callableStatement.getSQLXML(parameterName);
    }

    @Override
    public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
    {
        // The xmlObject is handed to the driver as is.
        m_callableStatement.setSQLXML(parameterName, xmlObject);
    }

    @Override
    public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
    {
        // The typed getObject lets the driver convert the parameter into the requested class. If
        // the driver cannot convert it, it throws SQLException.
        return m_callableStatement.getObject(parameterIndex, type);
    }

    @Override
    public <T> T getObject(String parameterName, Class<T> type) throws SQLException
    {
        // This name-based typed read is forwarded the same way, and any conversion failure comes
        // back as the driver's SQLException.
        return m_callableStatement.getObject(parameterName, type);
    }
}
