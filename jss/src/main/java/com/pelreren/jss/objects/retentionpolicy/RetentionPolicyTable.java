/*
 * Holds one row describing a database table under a retention policy: its key, date and qualifier
 * column names and its parent table's ID, with parent and children links that only setParent and
 * the returned child list fill in, so a caller can build a tree of tables. Equality rests on the
 * ID alone.
 */
package com.pelreren.jss.objects.retentionpolicy;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class RetentionPolicyTable {

	private int id;
	private String name, keyColumnName, dateColumnName;
	private int parentTableID;
	private String qualifierColumnName;
	private RetentionPolicyTable parent;
	private List<RetentionPolicyTable> children = new ArrayList<RetentionPolicyTable>();

	public RetentionPolicyTable() {

	}

	/**
	 * Reads only the scalar columns, so parent and children stay unset; a NULL parent_table_id
	 * reads as 0, as getInt does in JDBC.
	 */
	public RetentionPolicyTable(ResultSet rs) throws SQLException {
		setID(rs.getInt("retention_policy_table_id"));
		setName(rs.getString("table_name"));
		setKeyColumnName(rs.getString("key_column_name"));
		setDateColumnName(rs.getString("date_column_name"));
		setParentTableID(rs.getInt("parent_table_id"));
		setQualifierColumnName(rs.getString("qualifier_column_name"));
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getKeyColumnName() {
		return keyColumnName;
	}

	public void setKeyColumnName(String keyColumnName) {
		this.keyColumnName = keyColumnName;
	}

	public String getDateColumnName() {
		return dateColumnName;
	}

	public void setDateColumnName(String dateColumnName) {
		this.dateColumnName = dateColumnName;
	}

	public int getParentTableID() {
		return parentTableID;
	}

	public void setParentTableID(int parentTableID) {
		this.parentTableID = parentTableID;
	}

	public String getQualifierColumnName() {
		return qualifierColumnName;
	}

	public void setQualifierColumnName(String qualifierColumnName) {
		this.qualifierColumnName = qualifierColumnName;
	}

	public RetentionPolicyTable getParent() {
		return parent;
	}

	public void setParent(RetentionPolicyTable parent) {
		this.parent = parent;
	}

	/**
	 * Returns the live list, so callers add children to it directly.
	 */
	public List<RetentionPolicyTable> getChildren() {
		return children;
	}

	@Override
	public int hashCode() {
		// Hashes the ID alone to match equals; an ID of 5 gives 31 * 1 + 5 = 36.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && obj instanceof RetentionPolicyTable) {
			RetentionPolicyTable table = (RetentionPolicyTable) obj;
			return this.id == table.id;
		}
		return false;
	}

}
