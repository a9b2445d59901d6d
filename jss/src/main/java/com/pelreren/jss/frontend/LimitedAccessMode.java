package com.pelreren.jss.frontend;

/**
 * What a web application node serves. FULL serves the web interface and every device; the other
 * modes serve devices only (computers, mobile devices or both) and turn the web interface off on
 * that node. The value is what limited_access_mode_settings.access_mode stores.
 */
public enum LimitedAccessMode
{
	/**
	 * These numbers are stored, so a constant must keep its value.
	 */
	FULL(0),
	COMPUTER(1),
	MOBILE(2),
	BOTH(3);

	private final int value;

	LimitedAccessMode(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return value;
	}

	/**
	 * An unknown value means full access.
	 */
	public static LimitedAccessMode typeForValue(int value)
	{
		for (LimitedAccessMode mode : values())
		{
			if (mode.value == value)
			{
				return mode;
			}
		}
		// For example, a stored 7 gives FULL, which keeps the web interface on for that node.
		return FULL;
	}
}
