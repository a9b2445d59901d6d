/*
 * Lists the command statuses a device can report and maps them from their plist strings or from an
 * Android status. The string lookup is an exact, case-sensitive map built once when the class
 * loads. Android statuses that have no match are logged and reported as CommandFormatError.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.communication.beans.AndroidStatus;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public enum MDMStatus
{
	Acknowledged("Acknowledged"), Error("Error"), CommandFormatError("CommandFormatError"),

	Idle("Idle"),
	NotNow("NotNow");

	private String value;
	/**
	 * This initializer must appear above the static block, because static initializers run in
	 * source order and the block writes into this map.
	 */
	private static Map<String, MDMStatus> lookupValues = new HashMap<String, MDMStatus>();

	private static Logger jamfLog = Logger.getLogger(MDMStatus.class);

	private MDMStatus(String stringValue)
	{
		value = stringValue;
	}

	static {
		for (MDMStatus cpdt : EnumSet.allOf(MDMStatus.class))
		{
			lookupValues.put(cpdt.getValue(), cpdt);
		}
	}

	public String getValue()
	{
		return value;
	}

	public static MDMStatus getTypeForValue(String s)
	{
		// Returns null for an unknown string or null, so callers must handle a missing status.
		return (lookupValues.get(s));
	}

	public static MDMStatus getTypeForValue(AndroidStatus status)
	{
		if (status == AndroidStatus.ACKNOWLEDGED)
		{
			return Acknowledged;
		}
		else if (status == AndroidStatus.ERROR)
		{
			return Error;
		}
		else if (status == AndroidStatus.IDLE)
		{
			return Idle;	
		}
		// Every Android status other than the three mapped ones, including null, reaches this
		// line.
		jamfLog.error("Unable to map android status \"" + status + "\" to a known MDM status.");
		return CommandFormatError;
	}
}
