package com.pelreren.jss.objects.privilege;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One named privilege, such as "Read Computers". Two privileges are equal when their names are
 * equal, so lists of privileges can be searched and pruned by name.
 */
public class Privilege {

	/**
	 * Starts empty for the no-argument constructor, but the other constructors and the setter may
	 * store null, which equals and hashCode both allow.
	 */
	private String privilege = "";

	public Privilege() {
	}

	public Privilege(String privilege) {
		this.privilege = privilege;
	}

	/**
	 * Reads the "privilege" column of a user_roles or user_group_roles row.
	 */
	public Privilege(ResultSet rs) throws SQLException {
		this.privilege = rs.getString("privilege");
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses instanceof, so a subclass instance equals a plain Privilege of the same name.
		if (!(obj instanceof Privilege)) {
			return false;
		}
		Privilege other = (Privilege) obj;
		return (privilege == null) ? other.privilege == null : privilege.equals(other.privilege);
	}

	@Override
	public int hashCode() {
		return (privilege == null) ? 0 : privilege.hashCode();
	}

	@Override
	public String toString() {
		return privilege;
	}
}
