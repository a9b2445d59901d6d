/*
 * Converts a device integrity state between four forms: the integer stored in the database, a
 * display string, the comm-layer SystemIntegrity enum, and a Yes/No form used for iOS display. Two
 * static maps give reverse lookups by integer and by display string, and return null for unmatched
 * keys. The comm converter turns any non-null value other than UNKNOWN or COMPROMISED into NORMAL.
 * The iOS converter turns anything other than "Yes" or "No" into UNKNOWN.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.communication.beans.SystemIntegrity;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum MobileDeviceSystemIntegrity {
	UNKNOWN("Unknown", -1),
	NORMAL("Normal", 0),
	COMPROMISED("Compromised", 1);
	
	//lookup static initializer
	private static final Map<Integer, MobileDeviceSystemIntegrity> lookup = getLookupMap();
	/**
	 * Both maps are built during class initialization, after the enum constants exist, so
	 * EnumSet.allOf sees all three values.
	 */
	private static final Map<String, MobileDeviceSystemIntegrity> displayLookup = getDisplayLookupMap();
	
	/**
	 * Keys each constant by its integer, so -1 maps to UNKNOWN, 0 to NORMAL and 1 to COMPROMISED.
	 * The values are distinct, so no entry overwrites another.
	 */
	private static Map<Integer, MobileDeviceSystemIntegrity> getLookupMap(){
		final Map<Integer, MobileDeviceSystemIntegrity> tempLookup = new HashMap<Integer, MobileDeviceSystemIntegrity>();
		for(final MobileDeviceSystemIntegrity enumVal : EnumSet.allOf(MobileDeviceSystemIntegrity.class)) {
			tempLookup.put(enumVal.getValue(), enumVal);
		}
		return tempLookup;		
	}
	
	private static Map<String, MobileDeviceSystemIntegrity> getDisplayLookupMap(){
		final Map<String, MobileDeviceSystemIntegrity> tempLookup = new HashMap<String, MobileDeviceSystemIntegrity>();
		for(final MobileDeviceSystemIntegrity enumVal : EnumSet.allOf(MobileDeviceSystemIntegrity.class)) {
			tempLookup.put(enumVal.getDisplayValue(), enumVal);
		}
		return tempLookup;		
	}
	
	private Integer value;
	private String displayValue;
	
	MobileDeviceSystemIntegrity(final String display, final Integer value) {
		this.value = value;
		this.displayValue = display;
	}
	
	public static Set<Integer> getValues() {
		return lookup.keySet();
	}
	
	public static Collection<MobileDeviceSystemIntegrity> getTypes() {
		return lookup.values();
	}
	
	public Integer getValue() {
		return value;
	}
	
	public String getDisplayValue() {
		return displayValue;
	}
	
	/**
	 * Matches exactly and is case-sensitive: "Normal" returns NORMAL, but "normal" returns null.
	 */
	public static MobileDeviceSystemIntegrity fromDisplayValue(final String value) {
		return displayLookup.get(value);
	}
	
	/**
	 * Returns null for null or for any integer other than -1, 0 or 1.
	 */
	public static MobileDeviceSystemIntegrity fromValue(final Integer value) {
		return lookup.get(value);
	}
	
	/**
	 * Converts from the comm SystemIntegrity enum to the MobileDeviceSystemIntegrity DB value enum
	 */
	public static MobileDeviceSystemIntegrity fromCommValue(SystemIntegrity integrityValue) {
		// A null comm value is treated as UNKNOWN, so this converter never returns null.
		if(integrityValue == null || integrityValue == SystemIntegrity.UNKNOWN) {
			return MobileDeviceSystemIntegrity.UNKNOWN;
		}
		else if(integrityValue == SystemIntegrity.COMPROMISED) {
			return MobileDeviceSystemIntegrity.COMPROMISED;
		}
		// Every other comm value falls through to NORMAL.
		return MobileDeviceSystemIntegrity.NORMAL;
	}
	
	/**
	 * Converts from IOS UI display value to the MobileDeviceSystemIntegrity DB value enum
	 */
	public static MobileDeviceSystemIntegrity fromIOSDisplayValue(String value) {
		// Calling equals on the literal lets a null value reach UNKNOWN without throwing.
		// Lowercase "yes" also yields UNKNOWN.
		if("Yes".equals(value)) {
			return MobileDeviceSystemIntegrity.COMPROMISED;
		}
		if("No".equals(value)) {
			return MobileDeviceSystemIntegrity.NORMAL;
		}
		return MobileDeviceSystemIntegrity.UNKNOWN;
	}
	
	/**
	 * Gets a display value for an IOS device
	 */
	public static String getIOSDisplay(MobileDeviceSystemIntegrity mdsi) {
		// Inverse of fromIOSDisplayValue for COMPROMISED and NORMAL. UNKNOWN and null both give
		// "Not reported", which converts back to UNKNOWN.
		if(mdsi == MobileDeviceSystemIntegrity.COMPROMISED) {
			return "Yes";
		}
		if(mdsi == MobileDeviceSystemIntegrity.NORMAL) {
			return "No";
		}
		return "Not reported";
	}
}
