/*
 * Maps passcode types between their stored integer, the lowercase string used in Apple profiles,
 * and a display label.
 */
package com.pelreren.jss.objects.users.roster;

public enum RosterPasscodeType {
	FOUR      (0, "four", "Four"),
	SIX       (1, "six", "Six"),
	COMPLEX   (2, "complex", "Complex");

	private int dbValue;
	private String appleString;
	private String display;

	RosterPasscodeType(int value, String appleString, String display) {
		this.dbValue = value;
		this.appleString = appleString;
		this.display = display;
	}

	public String getAppleProfileStr() {
		return appleString;
	}

	public String getDisplay() {
		return display;
	}

	public int getValue() {
		return dbValue;
	}

	/**
	 * Unknown stored values fall back to COMPLEX, so 7 yields COMPLEX while 1 yields SIX.
	 */
	public static RosterPasscodeType from(int value) {
		RosterPasscodeType output = RosterPasscodeType.COMPLEX;

		for (RosterPasscodeType type : RosterPasscodeType.values()) {
			if (type.dbValue == value) {
				output = type;
			}
		}

		return output;
	}

	/**
	 * Matches ignoring case, so "SIX" yields SIX; null or unrecognised strings fall back to
	 * COMPLEX.
	 */
	public static RosterPasscodeType from(String appleString) {
		RosterPasscodeType output = RosterPasscodeType.COMPLEX;

		for (RosterPasscodeType type : RosterPasscodeType.values()) {
			if (type.appleString.equalsIgnoreCase(appleString)) {
				output = type;
			}
		}

		return output;
	}
}
