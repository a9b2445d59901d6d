package com.pelreren.jss.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Holds one pooled connection that every helper it creates shares until close is called.
 */
public class ConnectionHelper
{
	private static final Logger jamfLog = Logger.getLogger(ConnectionHelper.class);
	protected PreparedStatement dummyStatement;
	protected Connection connection;

	public ConnectionHelper()
		throws SQLException
	{
		try
		{
			// A throwaway statement is prepared only to obtain a connection from the data source.
			dummyStatement = DataSource.prepareStatementForExecute("SELECT 1");
			connection = dummyStatement.getConnection();
		}
		finally
		{
			if (dummyStatement != null)
			{
				// Only the statement is closed; the connection stays open and is released by
				// close().
				dummyStatement.close();
			}
		}
	}

	public PreparedStatement prepareStatement(String sql)
		throws SQLException
	{
		// The returned statement is not closed by this helper; the caller owns it.
		return prepareQuery(sql).getStatement();
	}

	/**
	 * Returns a {@link StatementHelper} on a prepared statement
	 * configured to return auto generated keys.
	 *
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public StatementHelper prepareStatementForAutoId(String sql)
		throws SQLException
	{
		return new StatementHelper(connection, sql, true);
	}


	/**
	 * Returns a {@link StatementHelper} on a prepared statement.
	 *
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public StatementHelper prepare(String sql)
		throws SQLException
	{
		return new StatementHelper(connection, sql);
	}
	/**
	 * Returns a {@link StatementHelper} on a prepared statement.
	 *
	 * @param sql
	 * @return
	 * @throws SQLException
	 */
	public StatementHelper prepareQuery(String sql)
		throws SQLException
	{
		return new StatementHelper(connection, sql);
	}

	/**
	 * The batch helper switches this shared connection to manual commit.
	 */
	public BatchHelper prepareBatch(String sql)
		throws SQLException
	{
		return new BatchHelper(connection, sql);
	}

	public int executeCount(String sql)
		throws SQLException
	{
		return prepareQuery(sql).executeCount();
	}

	/**
	 * Returns -1 when the query yields no row.
	 */
	public int selectInt(String sql)
		throws SQLException
	{
		return prepareQuery(sql).selectInt();
	}

	public void executeQuery(String sql, StatementHelper.ProcessRowCallback callback)
		throws SQLException
	{
		StatementHelper helper = null;

		try
		{
			helper = prepareQuery(sql);
			helper.executeQuery(callback);
		}
		finally
		{
			if (helper != null)
			{
				helper.close();
			}
		}
	}

	public void executeQuery(String sql, StatementHelper.PrepareAndProcessCallback callback)
		throws SQLException
	{
		StatementHelper helper = null;

		try
		{
			helper = prepareQuery(sql);
			// let the callback bind its parameters before the rows are processed
			callback.prepareStatement(helper);
			// PrepareAndProcessCallback extends ProcessRowCallback, so this resolves to the
			// row-processing overload.
			helper.executeQuery(callback);
		}
		finally
		{
			if (helper != null)
			{
				helper.close();
			}
		}
	}

	/**
	 * Executes a statement that has no parameters safely taking care to
	 * close the @{link PreparedStatement}.
	 *
	 * @param sql
	 * @throws SQLException
	 */
	public void execute(String sql)
		throws SQLException
	{
		PreparedStatement statement = null;

		try
		{
			// note this does *not* need a ResultSet so should not use DataSource.executeQuery
			statement = prepareStatement(sql);
			statement.execute();
		}
		finally
		{
			if (statement != null)
			{
				statement.close();
			}
		}
	}

	/**
	 * Parameters are bound in order; only Integer, Long and String are accepted, and anything else
	 * throws IllegalArgumentException.
	 */
	public void execute(String sql, Object... params)
		throws SQLException
	{
		StatementHelper statement = null;

		try
		{
			statement = prepare(sql);

			// A null varargs array runs the statement with no parameters bound.
			if (params != null)
			{
				for (int i = 0; i < params.length; i++)
				{
					statement.setObject(params[i]);
				}
			}
			statement.execute();
		}
		finally
		{
			close(statement);
		}
	}

	public void close()
	{
		try
		{
			connection.close();
		}
		catch (SQLException e)
		{
			jamfLog.error("Error closing ConnectionHelper", e);
		}
	}

	public void close(StatementHelper statement)
	{
		if(statement != null)
		{
			statement.close();
		}
	}
}
