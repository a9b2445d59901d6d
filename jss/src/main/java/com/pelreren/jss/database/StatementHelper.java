/*
 * Wraps one PreparedStatement with a column cursor, so parameters are bound in call order. The
 * statement is then run by one execute or query method, and every such method except
 * executeQuery() closes it, so the helper is single-use. Static helpers run a one-off statement on
 * a connection from DataSource and build integer IN lists.
 */
package com.pelreren.jss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StatementHelper
{
	protected PreparedStatement ps;
	/**
	 * This is the next 1-based parameter index; each set method binds at it and then advances it,
	 * so setInt, setString and setLong in turn fill parameters 1, 2 and 3.
	 */
	protected int column = 1;

	public interface ProcessRowCallback
	{
		void processRow(ResultSet rs) throws SQLException;
	}

	public interface PrepareAndProcessCallback extends ProcessRowCallback
	{
		void prepareStatement(StatementHelper sh) throws SQLException;
	}

	public static void execute(String sql) throws SQLException
	{
		ConnectionHelper conn = null;
		try
		{
			conn = DataSource.getConnectionHelper();
			conn.execute(sql);
		}
		finally
		{
			DataSource.close(conn);
		}

	}

	public static String prepareIntIn(Set<Integer> ints)
	{
		// A set {3, 7} gives "(3,7)" in the set's iteration order; an empty set gives "()".
		return "(" +
			StringUtils.join(ints, ",") +
			")";
	}

	public static String prepareIntIn(Set<Integer> ints, String query)
	{
		// Replaces every %IN% in the query; for example "id IN %IN%" with {3, 7} becomes "id IN
		// (3,7)".
		return query.replace("%IN%", prepareIntIn(ints));
	}

	public StatementHelper(Connection connection, String sql)
		throws SQLException
	{
		this(connection, sql, false);
	}

	public StatementHelper(Connection connection, String sql, boolean returnAutoGenIds)
		throws SQLException
	{
		if(returnAutoGenIds)
		{
			ps = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
		}
		else
		{
			ps = connection.prepareStatement(sql);
		}
	}

	public PreparedStatement getStatement()
	{
		return ps;
	}

	public Connection getConnection()
		throws SQLException
	{
		return ps.getConnection();
	}

	public int getColumn()
	{
		return column;
	}

	public void setColumn(int column)
	{
		this.column = column;
	}

	public void setInt(int value)
		throws SQLException
	{
		ps.setInt(column++, value);
	}

	public void setLong(long value)
		throws SQLException
	{
		ps.setLong(column++, value);
	}

	public void setString(String value)
		throws SQLException
	{
		ps.setString(column++, value);
	}

	/**
	 * Sets a parameter explicitly based on the type
	 * of the object passed in.
	 *
	 * @param obj
	 * @throws SQLException
	 */
	public void setObject(Object obj)
		throws SQLException
	{
		if (obj instanceof Integer)
		{
			setInt((Integer)obj);
		}
		else if (obj instanceof Long)
		{
			setLong((Long)obj);
		}
		else if (obj instanceof String)
		{
			setString((String)obj);
		}
		else
		{
			// Types other than Integer, Long and String, and null too, are rejected here rather
			// than passed to the driver.
			throw new IllegalArgumentException("don't know how to set " + obj);
		}
	}

	public void execute()
		throws SQLException
	{
		try
		{
			ps.execute();
			column = 0;
		}
		finally
		{
			close();
		}
	}


	public ResultSet executeQuery() throws SQLException
	{
		// Unlike the other run methods this leaves the statement open; the caller must close the
		// ResultSet and then call close.
		return ps.executeQuery();
	}

	public void executeQuery(ProcessRowCallback callback)
		throws SQLException
	{
		try
		{
			ResultSet rs = ps.executeQuery();
			while (rs.next())
			{
				callback.processRow(rs);
			}
		}
		finally
		{
			close();
		}
	}

	public int executeCount()
		throws SQLException
	{
		return selectInt();
	}

	public int selectInt()
		throws SQLException
	{
		try
		{
			ResultSet rs = ps.executeQuery();
			if (!rs.next())
			{
				// When the query yields no row, the method returns -1.
				return -1;
			}
			return rs.getInt(1);
		}
		finally
		{
			close();
		}
	}


	public Integer executeAndGetId()
		throws SQLException
	{
		try
		{
			ps.execute();
			// Reads the first generated key, which needs the statement to be built with
			// returnAutoGenIds set to true; an empty key set returns null.
			ResultSet rs = ps.getGeneratedKeys();
			if (!rs.next())
			{
				return null;
			}
			else
			{
				return rs.getInt(1);
			}
		}
        finally
		{
			ps.close();
		}
	}

	public void close()
	{
		DataSource.closeStatement(ps, false);
	}

}
