package com.pelreren.jss.database.schema;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * An abstract database change action that can be ordered by priority.
 */

public abstract class DatabaseChangeAction
{

	/** The priority used to order actions */
	public int			priority		= -1;
	private Map<String, Table> existingSchema;

	/** Comparator used to sort actions by their priority */
	public static Comparator<DatabaseChangeAction>	ComparePrority	= new Comparator<DatabaseChangeAction>(){
																		@Override
																		public int compare(DatabaseChangeAction first, DatabaseChangeAction second)
																		{
																			// Subtraction orders lower priorities first. It can
																			// overflow only for priorities near the int limits.
																			return first.priority - second.priority;
																		}
																	};


	/**
	 * Performs the assigned action
	 * 
	 * @return true if successful
	 */
	public abstract boolean process();


	/**
	 * Sorts a list of DatabaseChangeAction by priority
	 * 
	 * @param list
	 * @return sorted list
	 */
	public static List<DatabaseChangeAction> sortByPrority(List<DatabaseChangeAction> list)
	{
		// Sorts the list passed in, in place, and returns the same list rather than a copy.
		Collections.sort(list, ComparePrority);
		return list;
	}// end sortByPrority


	/**
	 * Checks to see if the specified table exists.
	 * 
	 * @param tableName The name of the table.
	 * @return true if the table exists.
	 */
	protected boolean tableExists(String tableName)
	{
		// Needs setExistingSchema to have been called first; otherwise existingSchema is null and
		// this throws.
		return this.existingSchema.containsKey(tableName);
	}// end tableExists
	
	protected boolean columnExists(String tableName, String columnName)
	{
		if (this.existingSchema.containsKey(tableName))
		{
			Table table = this.existingSchema.get(tableName);
			// Lookup is by exact key, so the table and column names must match the case used when
			// the map was built.
			return table.getColumnsHM().containsKey(columnName);
		}
		else
		{
			return false;
		}
	}// end columnExists
	
	protected int getColumnType(String tableName, String columnName) {
		if (existingSchema.containsKey(tableName)) {
			Table table = existingSchema.get(tableName);
			if (table.getColumnsHM().containsKey(columnName)) {
				Column column = table.getColumnsHM().get(columnName);
				return column.getType();
			} else { 
				// -1 matches the unset value of Column.type, so a missing table or column reads
				// like an unknown type.
				return -1; 
			}
		} else { 
			return -1; 
		}
	}

	/**
	 * Holds the caller's map, not a copy, so later changes to that map are seen here.
	 */
	public void setExistingSchema(Map<String, Table> existingTablesHM)
	{
		this.existingSchema = existingTablesHM;
	}



}
