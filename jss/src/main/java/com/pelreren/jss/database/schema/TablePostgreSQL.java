/*
 * PostgreSQL variant of the table model. It writes CREATE TABLE followed by separate CREATE INDEX
 * statements, reads a live table back from information_schema and the pg_catalog tables, and runs
 * column and index changes as one multi-statement script. Column drops and status checks do
 * nothing, and 4-byte UTF-8 support is reported as false.
 */
package com.pelreren.jss.database.schema;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class TablePostgreSQL extends Table
{
	private static Logger jamfLog = Logger.getLogger(TablePostgreSQL.class);

	/**
	 * Indexes cannot be declared inside a PostgreSQL CREATE TABLE, so each auto-increment or
	 * indexed column gets its own CREATE INDEX after the closing ");".
	 */
	public String getCreateStatement()
	{
		StringBuffer create = new StringBuffer();
		create.append("CREATE TABLE " + getName() + " (");

		// columns - no index, primary keys
		for(Column c : getColumns())
		{
			create.append("\n  " + c.getCreateStatement() + ",");
		}

		create.deleteCharAt(create.length() - 1);
		create.append("\n");
		create.append(");");

		// primary keys and indexes
		for(Column c : this.getColumns())
		{
			if(c.isAutoIncrement() || c.isIndex())
			{
				create.append("\n" + getCreateIndexStatement(c));
			}
		}

		return create.toString();
	}

	public void lookupExistingTableSchema()
	{
		ResultSet rs = null;
		PreparedStatement ps = null;
		// first lets get the columns and check their existence
		try
		{
			// Column and index queries share one try block, so a failure in the column query also
			// skips the index query.
			String sqlString = "SELECT * FROM information_schema.columns WHERE table_name =?";
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setString(1, getName());

			rs = DataSource.executeQuery(ps);
			while (rs.next())
			{
				Column c = new ColumnPostgreSQL();
				c.setName(rs.getString("column_name"));
				c.setType(rs.getString("data_type"));

				if(rs.getString("column_default") != null)
				{
					// A nextval(...) default marks a serial column; it is recorded as
					// auto-increment with default "-1".
					if (rs.getString("column_default").contains("nextval"))
					{ // it is an auto increment
						c.setAutoIncrement(true);
						c.setDefaultValue("-1");
					}
					else
					{
						String defaultValue = rs.getString("column_default");
						// Strips the type cast, then one pair of parentheses, then one pair of
						// quotes: "'abc'::character varying" becomes abc, and "(0)" becomes 0.
						if(defaultValue.contains("::"))
						{
							defaultValue = defaultValue.substring(0, defaultValue.indexOf("::"));
						}
						if(defaultValue.startsWith("(") && defaultValue.endsWith(")"))
						{
							defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
						}
						if(defaultValue.startsWith("'") && defaultValue.endsWith("'"))
						{
							defaultValue = defaultValue.substring(1, defaultValue.length() - 1);
						}
						c.setDefaultValue(defaultValue);
					}
				}
				// Only character types report a maximum length; other columns keep the Column's
				// initial size.
				if(rs.getString("character_maximum_length") != null)
				{
					c.setSize(rs.getInt("character_maximum_length"));
				}
				addColumn(c);
			}
			
			DataSource.closeResultSet(ps, rs);
			
			sqlString = "SELECT i.relname as index_name, a.attname as column_name " + 
							"FROM pg_class t, " +
									"pg_class i, " +
									"pg_index ix, " +
									"pg_attribute a " +
							"WHERE " +
									"t.oid = ix.indrelid " +
									"and i.oid = ix.indexrelid " +
									"and a.attrelid = t.oid " +
									"and a.attnum = ANY(ix.indkey) " +
									"and t.relkind = 'r' " +
									"and t.relname = ?";
			// Joins each index on an ordinary table (relkind 'r') of this name to the columns it
			// covers. Every index, the primary key's included, marks its columns indexed, and a
			// column in several indexes keeps the last index name returned.
			ps = DataSource.prepareStatementForExecuteQuery(sqlString);
			ps.setString(1, getName());
			rs =  DataSource.executeQuery(ps);
			while (rs.next()) 
			{
				if (this.getColumnsHM().containsKey(rs.getString("column_name"))) 
				{
					this.getColumnsHM().get(rs.getString("column_name")).setIndex(true);
					this.getColumnsHM().get(rs.getString("column_name")).setUniqueIndexName(rs.getString("index_name"));
				}
			}
			
			DataSource.closeResultSet(ps, rs);


		}
		catch (Exception e)
		{
			jamfLog.error("Describe: " + e.toString());
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
	}

	/**
	 * Names the index "table.column". Past 63 characters, PostgreSQL's identifier limit, a table
	 * name with underscores is cut to the first letter of each segment:
	 * computer_application_usage_history_details with column last_reported_application_version is
	 * 76 characters and becomes cauhd.last_reported_application_version.
	 */
	public String getCreateIndexStatement(Column c)
	{
		String uniqueName = getName() + "." + c.getName();
		if (uniqueName.length()>63 && getName().contains("_"))
		{
			String temp = getName();
			String firstLetters = "";
			while (temp.contains("_"))
			{
				firstLetters += temp.charAt(0);
				temp = temp.substring(temp.indexOf("_")+1);
			}
			firstLetters += temp.charAt(0);
			uniqueName = firstLetters + "." + c.getName();
		}
		return "CREATE INDEX \"" + uniqueName + "\" ON " + this.getName() + " (" + c.getName() + ");";
	}

	/**
	 * Drops by the index name recorded during lookupExistingTableSchema, not the name
	 * getCreateIndexStatement would build.
	 */
	public String getDropIndexStatement(Column c)
	{
		return " DROP INDEX \"" + c.getUniqueIndexName() + "\";";
	}

	/**
	 * Column changes and additions form one ALTER TABLE ending in ";", written only when either
	 * queue has entries. Index creates and drops follow, each already ending in ";", and the whole
	 * script runs in one execute call. Returns false if it throws.
	 */
	public boolean alterTablePerformNonDropAlters()
	{
		boolean success = true;
		jamfLog.info("Altering table " + getName() + "...");
		StringBuffer sb = new StringBuffer();

		if (!alterColumnStatementQueue.isEmpty() || !addColumnStatementQueue.isEmpty())
		{
			sb.append("ALTER TABLE " + getName() + " ");

			for (String command : alterColumnStatementQueue)
			{
				sb.append(command + ",");
			}
			for (String command : addColumnStatementQueue)
			{
				sb.append(command + ",");
			}
			
			sb.deleteCharAt(sb.length() - 1);
			sb.append(";");
		}

		for (String command : createIndexStatementQueue)
		{
			sb.append(command);
		}
		for (String command : dropIndexStatementQueue)
		{
			sb.append(command);
		}

		jamfLog.debug(sb.toString());
		PreparedStatement ps = null;
		try
		{
			String sqlString = sb.toString();
			
			ps = DataSource.prepareStatementForExecute(sqlString);
			DataSource.execute(ps);

		}
		catch (Exception e)
		{
			jamfLog.error("ALTER TABLE CHANGE: " + e.toString() + ":" + sb.toString());
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return success;
	}

	public void alterTablePerformDrops()
	{
		// completely unsupported
	}

	public void lookupStatus()
	{
		// completely unsupported
	}

	public boolean isUTF84ByteCapable()
	{
		return false;
	}

}
