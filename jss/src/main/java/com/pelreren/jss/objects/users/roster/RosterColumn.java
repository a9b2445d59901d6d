/*
 * Names the roster_user columns a matcher can compare, pairing each SQL column name, which query
 * building splices into SQL, with its display label.
 */
package com.pelreren.jss.objects.users.roster;

public enum RosterColumn {
	ManagedAppleId("roster_managed_apple_id", "Managed Apple ID"),
	SourceSystemId("roster_source_system_identifier", "Source System Identifier")
	;
	private final String column;
	private final String display;

	RosterColumn(String column, String display) {
		this.column = column;
		this.display = display;
	}

	public String getColumn() {
		return column;
	}

	public String getDisplay() {
		return display;
	}
}
