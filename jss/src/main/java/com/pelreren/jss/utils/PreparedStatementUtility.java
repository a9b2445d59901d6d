/*
 * Builds parameterized SQL by handing out unique placeholder tokens that callers put into their
 * SQL text in place of values. appendParameter stores each value and its java.sql.Types code under
 * a new token. prepareStatment then scans the finished SQL and swaps each token for ? in the order
 * found. It gets a statement from DataSource for the chosen query type and binds the stored values
 * in that order. The counter and map live in one instance, so tokens resolve only against the
 * instance that issued them.
 */
package com.pelreren.jss.utils;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreparedStatementUtility
{
	protected static final String prefix = "JSS_PreparedStatementUtility_";
	protected static final String suffix = "_TOKEN";

	/**
	 * Entries are never removed, so a token stays bound to its value for the life of this
	 * instance.
	 */
	private final Map<String, PreparedStatementToken> parameters = new HashMap<String, PreparedStatementToken>();

	private int count = 0;
	private final StringBuilder sql = new StringBuilder();

	public void append(String str)
	{
		sql.append(str);
	}

	public String appendParameter(Object value, int type)
	{
		// Tokens look like JSS_PreparedStatementUtility_0_TOKEN, then _1_ and so on; the counter
		// keeps each one unique within this instance.
		String token = prefix + count++ + suffix;
		parameters.put(token, new PreparedStatementToken(value, type));
		return token;
	}

	public String appendParameter(String value)
	{
		return appendParameter((Object)value, Types.VARCHAR);
	}

	public String appendParameter(int value)
	{
		return appendParameter((Object)value, Types.INTEGER);
	}

	// only supports string/varchar datatype
	public String addParameter(Object value)
	{
		return appendParameter(value, Types.VARCHAR);
	}

	public PreparedStatement prepareStatementForExecuteQuery(String sql) throws SQLException
	{
		return prepareStatment(sql, QueryType.EXECUTE_QUERY);
	}

	public PreparedStatement prepareStatementForExecute(String sql) throws SQLException
	{
		return prepareStatment(sql, QueryType.EXECUTE);
	}

	public PreparedStatement prepareStatementForExecuteQueryLatencyNotAcceptable(String sql) throws SQLException
	{
		return prepareStatment(sql, QueryType.NO_LATENCY);
	}

	public PreparedStatement prepareStatementForAutoID(String sql) throws SQLException
	{
		return prepareStatment(sql, QueryType.AUTO_ID);
	}

	protected PreparedStatement prepareStatment(String sql, QueryType type) throws SQLException
	{
		List<String> orderedParameters = new ArrayList<String>();
		// orderedParameters is filled as a side effect, in the same order as the ? marks in the
		// returned SQL.
		String sqlParameters = orderParameters(orderedParameters, sql);

		PreparedStatement ps = null;
		switch(type)
		{
			case EXECUTE_QUERY:
				ps = DataSource.prepareStatementForExecuteQuery(sqlParameters);
				break;
			case EXECUTE:
				ps = DataSource.prepareStatementForExecute(sqlParameters);
				break;
			case AUTO_ID:
				ps = DataSource.prepareStatementForAutoID(sqlParameters);
				break;
			case NO_LATENCY:
				ps = DataSource.prepareStatementForExecuteQueryLatencyNotAcceptable(sqlParameters);
				break;
		}
		// Binding has to come after the switch, because ps only exists once DataSource has
		// prepared the rewritten SQL.
		setParameters(orderedParameters, ps);

		return ps;
	}


	protected static enum QueryType
	{
		EXECUTE_QUERY,
		EXECUTE,
		AUTO_ID,
		NO_LATENCY
	}

	protected void setParameters(List<String> orderedParameters, PreparedStatement ps) throws SQLException
	{
		for(int i = 0; i < orderedParameters.size(); i++)
		{
			// Position i in the list becomes parameter index i + 1, because JDBC parameter indexes
			// start at 1.
			PreparedStatementToken token = parameters.get(orderedParameters.get(i));

			switch(token.getType())
			{
				case Types.INTEGER:
					ps.setInt(i + 1, (Integer)token.getValue());
					break;
				// this type is nullable
				case Types.VARCHAR:
				// Any type code other than INTEGER, not just VARCHAR, is bound with setString.
				default:
					ps.setString(i + 1, (String)token.getValue());
					break;
			}
		}
	}

	protected String orderParameters(List<String> parameters, String sqlStatement)
	{
		int startLocation = -1;
		int endLocation = -1;
		do
		{
			// Start at beginning of string and iterate until we dont have any more tags
			startLocation = sqlStatement.indexOf(prefix, startLocation + 1);
			// For "a=T0 and b=T1", where T0 and T1 are two tokens, the first pass finds T0's
			// prefix and suffix, cuts out the whole token and replaces it with ?. The next pass
			// then searches for both markers from just after that ?, which reaches T1.
			endLocation = sqlStatement.indexOf(suffix, endLocation + 1);

			if(startLocation != -1 && endLocation != -1)
			{
				// Adding suffix.length() makes the cut include the whole suffix, so the token
				// matches the map key exactly.
				String token = sqlStatement.substring(startLocation, endLocation + suffix.length());
				parameters.add(token);

				// Replace the token with the var char symbol '?'
				sqlStatement = sqlStatement.replaceFirst(token, "?");
				// The string got shorter, so continue the suffix search right after the placeholder
				endLocation = startLocation;
			}
		}while(startLocation != -1);

		return sqlStatement;
	}

	private class PreparedStatementToken
	{
		private final Object value;
		private final int type;

		public PreparedStatementToken(Object value, int type)
		{
			this.value = value;
			this.type = type;
		}

		public int getType()
		{
			return type;
		}

		public Object getValue()
		{
			return value;
		}
	}
}
