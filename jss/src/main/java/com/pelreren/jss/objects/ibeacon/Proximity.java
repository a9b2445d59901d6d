package com.pelreren.jss.objects.ibeacon;

import java.util.Arrays;

public enum Proximity {
	IN("IN", true),
	NEAR("NEAR", true),
	IMMEDIATE("IMMEDIATE", true),
	/**
	 * OUT is the only value not in range.
	 */
	OUT("OUT", false);
	private String value;
	private boolean inRange;

	Proximity(String value, boolean inRange) {
		this.value = value;
		this.inRange = inRange;
	}

	public String getValue() {
		return value;
	}

	public boolean isInRange() {
		return inRange;
	}

	/**
	 * Returns the Proximity whose value matches <i><strong>value</strong></i> param. If none is found, then it
	 * returns
	 * null.
	 */
	public static Proximity getProximityForValue(String value) {

		// Matching is exact and case-sensitive; a null argument finds nothing and yields null.
		for (Proximity proximity : Arrays.asList(values())) {
			if (proximity.getValue().equals(value)) {
				return proximity;
			}
		}

		return null;
	}
}
