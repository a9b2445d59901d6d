/*
 * Configures how roster entries are paired with user objects: which roster column, which user
 * column or extension attribute, which comparison, and which side the roster value sits on. The
 * user column round-trips through a single form string that carries an extension attribute's id.
 */
package com.pelreren.jss.objects.users.roster;

import org.apache.commons.lang3.StringUtils;

public class RosterUserMatcher {
	private RosterColumn rosterColumn;
	private UserColumn userColumn;
	private RosterSearchOperator operation;
	/**
	 * When true the roster value is the right-hand operand, which matters for LIKE operators that
	 * wrap only the right side in wildcards.
	 */
	private boolean rosterRight;
	private int userExtensionAttributeId;

	/**
	 * The Integer id is unboxed, so passing null throws NullPointerException.
	 */
	public RosterUserMatcher(RosterColumn rosterColumn, UserColumn userColumn, RosterSearchOperator operation, boolean rosterRight, Integer userExtensionAttributeId) {
		this.rosterColumn = rosterColumn;
		this.userColumn = userColumn;
		this.operation = operation;
		this.rosterRight = rosterRight;
		this.userExtensionAttributeId = userExtensionAttributeId;
	}

	public RosterUserMatcher() {
		rosterColumn = RosterColumn.ManagedAppleId;
		userColumn = UserColumn.Email;
		operation = RosterSearchOperator.EQUALS;
		rosterRight = true;
	}

	public RosterColumn getRosterColumn() {
		return rosterColumn;
	}

	public void setRosterColumn(RosterColumn rosterColumn) {
		this.rosterColumn = rosterColumn;
	}

	public UserColumn getUserColumn() {
		return userColumn;
	}

	public String getUserColumnFormValue() {
		String display = userColumn.toString();
		if (userColumn == UserColumn.ExtensionAttribute) {
			display += "_" + getUserExtensionAttributeId();
		}

		return display;
	}

	public void setUserColumnFromFormValue(String formValue) {
		// Any underscore marks an extension attribute: "X_12" sets id 12, while "X_a" or "X_1_2"
		// throws IllegalArgumentException.
		if (formValue.contains("_")) {
			userColumn = UserColumn.ExtensionAttribute;
			String[] strings = formValue.split("_");
			if (strings.length != 2 || !StringUtils.isNumeric(strings[1])) {
				throw new IllegalArgumentException();
			}
			setUserExtensionAttributeId(Integer.parseInt(strings[1]));
		} else {
			// valueOf throws IllegalArgumentException for names that are not UserColumn constants.
			userColumn = UserColumn.valueOf(formValue);
		}
	}

	public void setUserColumn(UserColumn userColumn) {
		this.userColumn = userColumn;

		// Clearing the id to -1 keeps a stale attribute id from surviving a switch to a plain
		// column.
		if (userColumn != UserColumn.ExtensionAttribute) {
			setUserExtensionAttributeId(-1);
		}
	}

	public RosterSearchOperator getOperation() {
		return operation;
	}

	public void setOperation(RosterSearchOperator operation) {
		this.operation = operation;
	}

	public boolean isRosterRight() {
		return rosterRight;
	}

	public void setRosterRight(boolean rosterRight) {
		this.rosterRight = rosterRight;
	}

	public int getUserExtensionAttributeId() {
		return userExtensionAttributeId;
	}

	public void setUserExtensionAttributeId(int userExtensionAttributeId) {
		this.userExtensionAttributeId = userExtensionAttributeId;
	}
}
