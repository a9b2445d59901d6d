package com.pelreren.jss.objects.users.roster;

/**
 * How a roster value is compared with a user value when roster users are matched to users.
 * The constant name is what gets stored and posted from the form (valueOf), the display is the
 * label shown for it.
 */
public enum RosterSearchOperator {
	/**
	 * The constant name is the stored and posted value read back by valueOf, so renaming a
	 * constant breaks saved data; only the display text can change freely.
	 */
	EQUALS("is"),
	STARTS_WITH("starts with"),
	ENDS_WITH("ends with"),
	CONTAINS("contains")
	;
	private final String display;

	RosterSearchOperator(String display) {
		this.display = display;
	}

	public String getDisplay() {
		return display;
	}
}
