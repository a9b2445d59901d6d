/*
 * Holds one attribute row that links an iOS configuration profile to an attribute type. An
 * instance can be built empty, from a profile ID and a type, or from a JDBC ResultSet row. The
 * nested enum maps each type to and from its integer code through a static lookup map that is
 * built once. The ResultSet constructor uses that map to turn the stored attribute_type column
 * back into an enum constant.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IOSConfigurationProfileAttribute
{
	private int id;
	private int iosConfigurationProfileID;
	 private IOSConfigProfileAttributeType type;
	 
	public IOSConfigurationProfileAttribute()
	{
		// -1 stands for an id not yet assigned; the profile id and the None type use the same -1
		// value.
		this.id = -1;
		this.iosConfigurationProfileID = -1;
		this.type = IOSConfigProfileAttributeType.None;
	}
	
	public IOSConfigurationProfileAttribute(int profileID, IOSConfigProfileAttributeType attributeType)
	{
		this.id = -1;
		this.iosConfigurationProfileID = profileID;
		this.type = attributeType;
	}
	
	/**
	 * Reads only the row the cursor is on, so the caller must have positioned it first. An
	 * attribute_type code with no matching constant leaves type null, because fromValue finds
	 * nothing in the map.
	 */
	public IOSConfigurationProfileAttribute(ResultSet rs) throws SQLException
	{
		this.id = rs.getInt("ios_configuration_profile_attribute_id");
		this.iosConfigurationProfileID = rs.getInt("mobile_device_configuration_profile_id");
		this.type = IOSConfigProfileAttributeType.fromValue(rs.getInt("attribute_type"));
	}
	
	public int getId() 
	{
		return id;
	}
	
	public void setId(int id) 
	{
		this.id = id;
	}
	
	public int getIosConfigurationProfileID() 
	{
		return iosConfigurationProfileID;
	}
	
	public void setIosConfigurationProfileID(int iosConfigurationProfileID) 
	{
		this.iosConfigurationProfileID = iosConfigurationProfileID;
	}
	
	public IOSConfigProfileAttributeType getType() 
	{
		return type;
	}
	
	public void setType(IOSConfigProfileAttributeType type) 
	{
		this.type = type;
	}
	
	public static enum IOSConfigProfileAttributeType
	{
		None (-1),
		PerAppVpn (1);
		
		/**
		 * Filled by getLookupMap during static initialisation, which runs after every constant
		 * exists, so 1 maps to PerAppVpn and -1 to None.
		 */
		private static final Map<Integer, IOSConfigProfileAttributeType> lookup = getLookupMap();

		private static Map<Integer, IOSConfigProfileAttributeType> getLookupMap() 
		{
			final Map<Integer, IOSConfigProfileAttributeType> tempLookup = new HashMap<Integer, IOSConfigProfileAttributeType>();

			for (final IOSConfigProfileAttributeType enumVal : EnumSet.allOf(IOSConfigProfileAttributeType.class))
			{
				tempLookup.put(enumVal.getValue(), enumVal);
			}

			return tempLookup;
		}

		private Integer value;

		IOSConfigProfileAttributeType(final Integer c)
		{
			value = c;
		}

		public static Set<Integer> getValues()
		{
			// Returns the map's live key view rather than a copy.
			return lookup.keySet();
		}

		public static Collection<IOSConfigProfileAttributeType> getTypes()
		{
			return lookup.values();
		}

		public Integer getValue() 
		{
			return value;
		}

		/**
		 * Returns null for any code without a constant, and for null input.
		 */
		public static IOSConfigProfileAttributeType fromValue(final Integer value) 
		{
			return lookup.get(value);
		}
	};
}
