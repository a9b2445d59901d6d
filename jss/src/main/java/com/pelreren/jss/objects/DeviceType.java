/*
 * Lists device kinds, each with an integer code and an enrollment path that is null where none
 * applies. Codes map back to constants through a static table filled once when the class loads.
 */
package com.pelreren.jss.objects;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum DeviceType {
	UNKNOWN(-1, "/unknownenroll/"), COMPUTER(0, "/osxenroll/"), IOS(1,
			"/iosenroll/"), USER(2, null), FRAMEWORKSETTINGS(3, null), DISTRIBUTIONSERVER(
			4, null), DEP(5, "/cloudenroll/"), DEP_OXS(6, "/cloudenroll"), ANDROID(
			7, "/androidenroll"), IOS_USER(8, null);

	private static final Map<Integer, DeviceType> lookupValues = new HashMap<Integer, DeviceType>();
	static {
		for (DeviceType cpdt : EnumSet.allOf(DeviceType.class))
			lookupValues.put(cpdt.getValue(), cpdt);
	}

	int value;
	String enrollmentUrl;

	DeviceType(int value, String enrollmentURL) {
		this.value = value;
		enrollmentUrl = enrollmentURL;
	}

	public int getValue() {
		return value;
	}

	/**
	 * Returns null for any code outside -1 to 8.
	 */
	public static DeviceType getTypeForValue(int value) {
		return lookupValues.get(value);
	}

	public String getEnrollmentUrl() {
		return enrollmentUrl;
	}

	/**
	 * ios enrollment url: /iosenroll/ macos /osxenroll/
	 */
}
