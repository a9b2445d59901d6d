package com.pelreren.jss.database;

import com.pelreren.jss.utils.StringUtils;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * Wraps a PreparedStatement for tables whose character set holds at most 3 byte UTF-8
 * characters: every string parameter has its 4 byte characters (such as emoji) replaced before
 * it reaches the driver, which would otherwise fail the statement. Everything else is passed
 * through unchanged.
 */
public class ThreeByteUtf8CompatiblePreparedStatement implements PreparedStatement
{
    private final PreparedStatement ps;

    public ThreeByteUtf8CompatiblePreparedStatement(PreparedStatement ps)
    {
        this.ps = ps;
    }

    private static Object stripIfString(Object x)
    {
        return x instanceof String ? StringUtils.stripFourByteUTF8((String) x) : x;
    }

    @Override
    public void addBatch() throws SQLException
    {
        ps.addBatch();
    }

    @Override
    public void addBatch(String arg0) throws SQLException
    {
        ps.addBatch(arg0);
    }

    @Override
    public void cancel() throws SQLException
    {
        ps.cancel();
    }

    @Override
    public void clearBatch() throws SQLException
    {
        ps.clearBatch();
    }

    @Override
    public void clearParameters() throws SQLException
    {
        ps.clearParameters();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        ps.clearWarnings();
    }

    @Override
    public void close() throws SQLException
    {
        ps.close();
    }

    @Override
    public void closeOnCompletion() throws SQLException
    {
        ps.closeOnCompletion();
    }

    @Override
    public boolean execute() throws SQLException
    {
        return ps.execute();
    }

    @Override
    public boolean execute(String arg0, int[] arg1) throws SQLException
    {
        return ps.execute(arg0, arg1);
    }

    @Override
    public boolean execute(String arg0, String[] arg1) throws SQLException
    {
        return ps.execute(arg0, arg1);
    }

    @Override
    public boolean execute(String arg0, int arg1) throws SQLException
    {
        return ps.execute(arg0, arg1);
    }

    @Override
    public boolean execute(String arg0) throws SQLException
    {
        return ps.execute(arg0);
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        return ps.executeBatch();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        return ps.executeQuery();
    }

    @Override
    public ResultSet executeQuery(String arg0) throws SQLException
    {
        return ps.executeQuery(arg0);
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        return ps.executeUpdate();
    }

    @Override
    public int executeUpdate(String arg0, int[] arg1) throws SQLException
    {
        return ps.executeUpdate(arg0, arg1);
    }

    @Override
    public int executeUpdate(String arg0, String[] arg1) throws SQLException
    {
        return ps.executeUpdate(arg0, arg1);
    }

    @Override
    public int executeUpdate(String arg0, int arg1) throws SQLException
    {
        return ps.executeUpdate(arg0, arg1);
    }

    @Override
    public int executeUpdate(String arg0) throws SQLException
    {
        return ps.executeUpdate(arg0);
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return ps.getConnection();
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return ps.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return ps.getFetchSize();
    }

    @Override
    public ResultSet getGeneratedKeys() throws SQLException
    {
        return ps.getGeneratedKeys();
    }

    @Override
    public int getMaxFieldSize() throws SQLException
    {
        return ps.getMaxFieldSize();
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return ps.getMaxRows();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return ps.getMetaData();
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        return ps.getMoreResults();
    }

    @Override
    public boolean getMoreResults(int arg0) throws SQLException
    {
        return ps.getMoreResults(arg0);
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return ps.getParameterMetaData();
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return ps.getQueryTimeout();
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        return ps.getResultSet();
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        return ps.getResultSetConcurrency();
    }

    @Override
    public int getResultSetHoldability() throws SQLException
    {
        return ps.getResultSetHoldability();
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        return ps.getResultSetType();
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return ps.getUpdateCount();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return ps.getWarnings();
    }

    @Override
    public boolean isCloseOnCompletion() throws SQLException
    {
        return ps.isCloseOnCompletion();
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return ps.isClosed();
    }

    @Override
    public boolean isPoolable() throws SQLException
    {
        return ps.isPoolable();
    }

    @Override
    public boolean isWrapperFor(Class<?> arg0) throws SQLException
    {
        return ps.isWrapperFor(arg0);
    }

    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException
    {
        ps.setArray(parameterIndex, x);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int arg2) throws SQLException
    {
        ps.setAsciiStream(parameterIndex, x, arg2);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, long arg2) throws SQLException
    {
        ps.setAsciiStream(parameterIndex, x, arg2);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
    {
        ps.setAsciiStream(parameterIndex, x);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
    {
        ps.setBigDecimal(parameterIndex, x);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int arg2) throws SQLException
    {
        ps.setBinaryStream(parameterIndex, x, arg2);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, long arg2) throws SQLException
    {
        ps.setBinaryStream(parameterIndex, x, arg2);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
    {
        ps.setBinaryStream(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x, long arg2) throws SQLException
    {
        ps.setBlob(parameterIndex, x, arg2);
    }

    @Override
    public void setBlob(int parameterIndex, InputStream x) throws SQLException
    {
        ps.setBlob(parameterIndex, x);
    }

    @Override
    public void setBlob(int parameterIndex, Blob x) throws SQLException
    {
        ps.setBlob(parameterIndex, x);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException
    {
        ps.setBoolean(parameterIndex, x);
    }

    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException
    {
        ps.setByte(parameterIndex, x);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException
    {
        ps.setBytes(parameterIndex, x);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, int arg2) throws SQLException
    {
        ps.setCharacterStream(parameterIndex, x, arg2);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x, long arg2) throws SQLException
    {
        ps.setCharacterStream(parameterIndex, x, arg2);
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        ps.setCharacterStream(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Reader x, long arg2) throws SQLException
    {
        ps.setClob(parameterIndex, x, arg2);
    }

    @Override
    public void setClob(int parameterIndex, Reader x) throws SQLException
    {
        ps.setClob(parameterIndex, x);
    }

    @Override
    public void setClob(int parameterIndex, Clob x) throws SQLException
    {
        ps.setClob(parameterIndex, x);
    }

    @Override
    public void setCursorName(String arg0) throws SQLException
    {
        ps.setCursorName(arg0);
    }

    @Override
    public void setDate(int parameterIndex, Date x, Calendar arg2) throws SQLException
    {
        ps.setDate(parameterIndex, x, arg2);
    }

    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException
    {
        ps.setDate(parameterIndex, x);
    }

    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException
    {
        ps.setDouble(parameterIndex, x);
    }

    @Override
    public void setEscapeProcessing(boolean arg0) throws SQLException
    {
        ps.setEscapeProcessing(arg0);
    }

    @Override
    public void setFetchDirection(int parameterIndex) throws SQLException
    {
        ps.setFetchDirection(parameterIndex);
    }

    @Override
    public void setFetchSize(int parameterIndex) throws SQLException
    {
        ps.setFetchSize(parameterIndex);
    }

    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException
    {
        ps.setFloat(parameterIndex, x);
    }

    @Override
    public void setInt(int parameterIndex, int x) throws SQLException
    {
        ps.setInt(parameterIndex, x);
    }

    @Override
    public void setLong(int parameterIndex, long x) throws SQLException
    {
        ps.setLong(parameterIndex, x);
    }

    @Override
    public void setMaxFieldSize(int parameterIndex) throws SQLException
    {
        ps.setMaxFieldSize(parameterIndex);
    }

    @Override
    public void setMaxRows(int parameterIndex) throws SQLException
    {
        ps.setMaxRows(parameterIndex);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x, long arg2) throws SQLException
    {
        ps.setNCharacterStream(parameterIndex, x, arg2);
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader x) throws SQLException
    {
        ps.setNCharacterStream(parameterIndex, x);
    }

    @Override
    public void setNClob(int parameterIndex, Reader x, long arg2) throws SQLException
    {
        ps.setNClob(parameterIndex, x, arg2);
    }

    @Override
    public void setNClob(int parameterIndex, Reader x) throws SQLException
    {
        ps.setNClob(parameterIndex, x);
    }

    @Override
    public void setNClob(int parameterIndex, NClob x) throws SQLException
    {
        ps.setNClob(parameterIndex, x);
    }

    @Override
    public void setNString(int parameterIndex, String x) throws SQLException
    {
        ps.setNString(parameterIndex, StringUtils.stripFourByteUTF8(x));
    }

    @Override
    public void setNull(int parameterIndex, int x, String arg2) throws SQLException
    {
        ps.setNull(parameterIndex, x, arg2);
    }

    @Override
    public void setNull(int parameterIndex, int x) throws SQLException
    {
        ps.setNull(parameterIndex, x);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int arg2, int arg3) throws SQLException
    {
        ps.setObject(parameterIndex, stripIfString(x), arg2, arg3);
    }

    @Override
    public void setObject(int parameterIndex, Object x, int arg2) throws SQLException
    {
        ps.setObject(parameterIndex, stripIfString(x), arg2);
    }

    @Override
    public void setObject(int parameterIndex, Object x) throws SQLException
    {
        ps.setObject(parameterIndex, stripIfString(x));
    }

    @Override
    public void setPoolable(boolean arg0) throws SQLException
    {
        ps.setPoolable(arg0);
    }

    @Override
    public void setQueryTimeout(int parameterIndex) throws SQLException
    {
        ps.setQueryTimeout(parameterIndex);
    }

    @Override
    public void setRef(int parameterIndex, Ref x) throws SQLException
    {
        ps.setRef(parameterIndex, x);
    }

    @Override
    public void setRowId(int parameterIndex, RowId x) throws SQLException
    {
        ps.setRowId(parameterIndex, x);
    }

    @Override
    public void setSQLXML(int parameterIndex, SQLXML x) throws SQLException
    {
        ps.setSQLXML(parameterIndex, x);
    }

    @Override
    public void setShort(int parameterIndex, short x) throws SQLException
    {
        ps.setShort(parameterIndex, x);
    }

    @Override
    public void setString(int parameterIndex, String x) throws SQLException
    {
        ps.setString(parameterIndex, StringUtils.stripFourByteUTF8(x));
    }

    @Override
    public void setTime(int parameterIndex, Time x, Calendar arg2) throws SQLException
    {
        ps.setTime(parameterIndex, x, arg2);
    }

    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException
    {
        ps.setTime(parameterIndex, x);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x, Calendar arg2) throws SQLException
    {
        ps.setTimestamp(parameterIndex, x, arg2);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
    {
        ps.setTimestamp(parameterIndex, x);
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException
    {
        ps.setURL(parameterIndex, x);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int arg2) throws SQLException
    {
        ps.setUnicodeStream(parameterIndex, x, arg2);
    }

    @Override
    public <T> T unwrap(Class<T> arg0) throws SQLException
    {
        return ps.unwrap(arg0);
    }
}
