/*
 * Oracle table variant that builds and runs no SQL: statement builders return null, lookups and
 * drops do nothing, non-drop alters report success, and 4-byte UTF-8 support is false.
 */
package com.pelreren.jss.database.schema;

public class TableOracle extends Table
{

	@Override
	public String getCreateStatement()
	{
		return null;
	}

	@Override
	public void lookupExistingTableSchema()
	{

	}

	@Override
	public String getCreateIndexStatement(Column c)
	{
		return null;
	}

	@Override
	public String getDropIndexStatement(Column c)
	{
		return null;
	}

	@Override
	public boolean alterTablePerformNonDropAlters()
	{
		return true;
	}

	@Override
	public void alterTablePerformDrops()
	{
	}

	@Override
	public void lookupStatus()
	{
	}

	@Override
	public boolean isUTF84ByteCapable()
	{
		return false;
	}
}
