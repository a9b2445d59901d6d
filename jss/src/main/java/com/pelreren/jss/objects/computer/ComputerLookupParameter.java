/*
 * Pairs one bound value with the SQL WHERE fragment it belongs to, so a caller can append the
 * clause and later bind the value in a PreparedStatement.
 */
package com.pelreren.jss.objects.computer;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class ComputerLookupParameter
{
	private Object queryParameter;
	private String whereClause;

	private ComputerLookupParameter()
	{
	}

	public ComputerLookupParameter(Object queryParameter, String whereClause)
	{
		this.queryParameter = queryParameter;
		setWhereClause(whereClause);
	}

	public void setPreparedStatementParameter(PreparedStatement ps, int parameterIndex) throws SQLException
	{
		// Binds through setObject, so the driver maps the Java type. parameterIndex is 1-based
		// under JDBC.
		ps.setObject(parameterIndex, queryParameter);
	}

	public String getWhereClause()
	{
		return whereClause;
	}

	private void setWhereClause(String whereClause)
	{
		this.whereClause = whereClause;
	}
}
