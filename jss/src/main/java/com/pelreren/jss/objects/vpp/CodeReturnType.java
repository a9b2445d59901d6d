package com.pelreren.jss.objects.vpp;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple enum that contains valid options for the redeem code return type which can be "code" or "url".
 * 
 * 
 */
public enum CodeReturnType
{
	CODE("code"), URL("url");

	/**
	 * Built once when the enum class initializes; every constant's value must be unique or a later
	 * one replaces the earlier in the map.
	 */
	private static final Map<String, CodeReturnType> lookup = getLookupMap();

	private static Map<String, CodeReturnType> getLookupMap()
	{
		Map<String, CodeReturnType> tempLookup = new HashMap<String, CodeReturnType>();
		for (CodeReturnType enumVal : EnumSet.allOf(CodeReturnType.class))
		{
			tempLookup.put(enumVal.getValue(), enumVal);
		}

		return tempLookup;
	}

	private String value;

	CodeReturnType(String value)
	{
		this.value = value;
	}
	
	/**
	 * Returns a live view of the lookup keys, so callers must not modify it.
	 */
	public static Set<String> getValues()
	{
		return lookup.keySet();
	}

	/**
	 * @return all the types of redeem codes that can be returned.
	 */
	public static Collection<CodeReturnType> getTypes()
	{
		return lookup.values();
	}

	/**
	 * @return the value of the return type which can be "code" or "url".
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * @param value - can be "code" or "url".
	 * @return the {@link CodeReturnType} who's value is equal to the value 
	 * passed in.
	 */
	public static CodeReturnType fromValue(String value)
	{
		// Exact, case-sensitive match; any other string, including null, yields null rather than
		// an exception.
		return lookup.get(value);
	}
}
