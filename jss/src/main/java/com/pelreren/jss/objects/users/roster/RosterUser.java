/*
 * Carries one roster entry between the roster_user table and application code. An entry either
 * starts fresh, with source MDM, random identifiers and a COMPLEX passcode, or is filled from the
 * current row of a result set. getCopy gives an independent copy for editing. userObjectId ties
 * the entry to a user object, and -1 there marks an entry not yet linked, which is what the
 * matching queries look for.
 */
package com.pelreren.jss.objects.users.roster;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import javax.annotation.Nullable;

public class RosterUser implements Cloneable {

	/**
	 * Stays -1 until a stored id is set, for entries built with the no-arg constructor.
	 */
	private int id = -1;
	private String managedAppleId;
	private String name;
	private String source;
	private String sourceSystemIdentifier;
	private String uniqueIdentifier;
	private RosterPasscodeType passcodeType;
	/**
	 * -1 means linked to no user object; the matcher queries select only roster rows whose
	 * user_object_id is -1.
	 */
	private int userObjectId = -1;
	private String grade;
	private int depId;

	public RosterUser() {
		setSource("MDM");
		setSourceSystemIdentifier(UUID.randomUUID().toString());
		setUniqueIdentifier(UUID.randomUUID().toString());
		setPasscodeType(RosterPasscodeType.COMPLEX);
	}

	/**
	 * Reads the cursor's current row, so the caller must have positioned it, and every listed
	 * column must exist in the result. JDBC getInt yields 0 for SQL NULL, so a null user_object_id
	 * becomes 0 rather than -1, and an unknown passcode number becomes COMPLEX.
	 */
	public RosterUser(ResultSet rs) throws SQLException {
		setId(rs.getInt("roster_user_id"));
		setManagedAppleId(rs.getString("roster_managed_apple_id"));
		setName(rs.getString("roster_name"));
		setSource(rs.getString("roster_source"));
		setSourceSystemIdentifier(rs.getString("roster_source_system_identifier"));
		setUniqueIdentifier(rs.getString("roster_unique_identifier"));
		setPasscodeType(RosterPasscodeType.from(rs.getInt("roster_passcode_type")));
		setGrade(rs.getString("roster_grade"));
		setUserObjectId(rs.getInt("user_object_id"));
		setDepId(rs.getInt("dep_id"));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getManagedAppleId() {
		return managedAppleId;
	}

	public void setManagedAppleId(String managedAppleId) {
		this.managedAppleId = managedAppleId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	@Nullable
	public String getSourceSystemIdentifier() {
		return sourceSystemIdentifier;
	}

	public void setSourceSystemIdentifier(String sourceSystemIdentifier) {
		this.sourceSystemIdentifier = sourceSystemIdentifier;
	}

	public String getUniqueIdentifier() {
		return uniqueIdentifier;
	}

	public void setUniqueIdentifier(String uniqueIdentifier) {
		this.uniqueIdentifier = uniqueIdentifier;
	}

	public RosterPasscodeType getPasscodeType() {
		return passcodeType;
	}

	public void setPasscodeType(RosterPasscodeType passcodeType) {
		this.passcodeType = passcodeType;
	}

	public int getUserObjectId() {
		return userObjectId;
	}

	public void setUserObjectId(int userObjectId) {
		this.userObjectId = userObjectId;
	}

	/**
	 * Compares id, both identifiers, Apple ID, name, source and passcode type; grade, userObjectId
	 * and depId are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		RosterUser that = (RosterUser) o;

		if (id != that.id) return false;
		if (managedAppleId != null ? !managedAppleId.equals(that.managedAppleId) : that.managedAppleId != null)
			return false;
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (source != null ? !source.equals(that.source) : that.source != null) return false;
		if (sourceSystemIdentifier != null ? !sourceSystemIdentifier.equals(that.sourceSystemIdentifier) : that.sourceSystemIdentifier != null)
			return false;
		if (passcodeType != null ? !passcodeType.equals(that.passcodeType) : that.passcodeType != null)
			return false;
		return uniqueIdentifier != null ? uniqueIdentifier.equals(that.uniqueIdentifier) : that.uniqueIdentifier == null;
	}

	/**
	 * Hashes a subset of the fields equals compares, leaving out passcodeType, so equal objects
	 * still get equal hashes.
	 */
	@Override
	public int hashCode() {
		int result = id;
		result = 31 * result + (managedAppleId != null ? managedAppleId.hashCode() : 0);
		result = 31 * result + (name != null ? name.hashCode() : 0);
		result = 31 * result + (source != null ? source.hashCode() : 0);
		result = 31 * result + (sourceSystemIdentifier != null ? sourceSystemIdentifier.hashCode() : 0);
		result = 31 * result + (uniqueIdentifier != null ? uniqueIdentifier.hashCode() : 0);
		return result;
	}

	/**
	 * Object.clone copies each field; since they are all ints, strings or an enum, setters on the
	 * copy leave the original unchanged.
	 */
	public RosterUser getCopy() {
		RosterUser ru = null;
		try {
			ru = (RosterUser) clone();
		} catch (CloneNotSupportedException ex) {
			// We implement cloneable so this should never happen
		}
		return ru;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	@Nullable
	public String getGrade() {
		return grade;
	}

	public void setDepId(int depId) {
		this.depId = depId;
	}

	public int getDepId() {
		return depId;
	}
}
