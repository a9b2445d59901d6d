package com.pelreren.jss.knobs;

import com.pelreren.jss.database.DataSource;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class Knobs
{
	private static Logger jamfLog = Logger.getLogger(Knobs.class);
	/**
	 * This lazily created singleton is not synchronized, so concurrent calls to setupKnobs can
	 * each build a separate instance.
	 */
	protected static Knobs instance = null;
	protected Map<SettingsKeys, String> knobMap = new HashMap<>();

	private Knobs()
	{
		populateMap();
	}
	
	/*
	 * Get the populated hashmap from the database
	 */
	private void populateMap()
	{
		Map<SettingsKeys, String> tempMap = new HashMap<>();
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Rows whose keys are not recognised all map to Unknown, so the last such row read wins
		// under that one key.
		String sql = "SELECT * FROM jss_custom_settings";
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			rs = DataSource.executeQuery(ps);
			while(rs.next())
			{
				String key = rs.getString("settings_key");
				SettingsKeys sKey = SettingsKeys.getForKey(key);
				String value = rs.getString("value");
				tempMap.put(sKey, value);
			}
		}
		catch (Exception e)
		{
			jamfLog.error("",e);
			return;
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		// The new map is swapped in only after the read finishes, so readers never see a
		// half-filled map. On error, the old values are kept.
		knobMap = tempMap;
	}

	/*
	 * Internal use only, does not create if null
	 */
	private Map<SettingsKeys, String> getMap()
	{
		return knobMap;
	}

	/**
	 * Creates the Javabean if needed, stored in instance as a static 
	 * 
	 */
	public static void setupKnobs()
	{
		if(instance != null)
		{
			return;
		}
		else
		{
			instance = new Knobs();
		}
	}

	/**
	 * Optional key lookup into javabean
	 * 
	 */
	public static String getValue(SettingsKeys key)
	{
		// Before setupKnobs runs, every lookup returns null, so the typed getters fall back to
		// their defaults.
		if(instance != null && instance.getMap() != null)
			return instance.getMap().get(key);
		else
			return null;
	}

	/**
	 * Optional key lookup into javabean with default returned value
	 * 
	 */
	public static String getValue(SettingsKeys key, String defaultValue)
	{
		String value = getValue(key);
		if(value == null)
		{
			return defaultValue;
		}
		else
		{
			return value;
		}
	}

	/**
	 * Optional key lookup into javabean, convert to boolean
	 * 
	 */
	public static boolean getBooleanValue(SettingsKeys key)
	{
		// The value counts as true if it is "true" in any letter case or exactly "1"; anything
		// else, such as "yes", is false.
		return (getValue(key) != null && (Boolean.valueOf(getValue(key)) || getValue(key).equals("1")));
	}

	/**
	 * Optional key lookup into javabean, convert to boolean, with default
	 * 
	 */
	public static boolean getBooleanValue(SettingsKeys key, boolean defaultValue)
	{
		boolean result = defaultValue;
		if(getValue(key) != null)
		{
			result = getBooleanValue(key);
		} 
		
		return result;
	}

	/**
	 * Optional key lookup into javabean, convert to integer with default value
	 * 
	 */
	public static int getIntegerValue(SettingsKeys key, int defaultValue)
	{
		int result = defaultValue;
		String value = getValue(key);
		if(value != null)
		{
			try
			{
				// A value that does not parse as a number, such as "10s" or one that overflows,
				// falls back to the default silently.
				result = Integer.parseInt(value);
			}
			catch(NumberFormatException e)
			{
				// keep the default value
			}
		} 
		return result;
	}

	/**
	 * Optional key lookup into javabean, convert to a long with defaults
	 * 
	 */
	public static long getLongValue(SettingsKeys key, long defaultValue)
	{
		long result = defaultValue;
		String value = getValue(key);
		if(value != null)
		{
			try
			{
				result = Long.parseLong(value);
			}
			catch(NumberFormatException e)
			{
				// keep the default value
			}
		} 
		return result;
	}


	/*
	 * Reload the javabean with any changes from the jss_custom_settings table
	 */
	public static void reload()
	{
		if (instance == null)
			return;
		
		instance.populateMap();
	}

	
	public static void setValue(SettingsKeys key, String value)
	{
		if(key == null || key == SettingsKeys.Unknown)
		{
			jamfLog.error("Cannot set value for key " + key);
			return;
		}
		else
		{
			// The check and the write are separate statements, so two concurrent writers for the
			// same key can both insert.
			boolean exists = keyExists(key.getKey());
			
			if(exists)
			{
				// The insert and update return values are ignored; failures are only logged.
				updateValue(key.getKey(), value);
			}
			else
			{
				insertValue(key.getKey(), value);
			}
			
			// Reload only runs if an instance exists; without setupKnobs the value is stored but
			// never cached.
			reload();
		}
	}
	
	/**
	 * @param key
	 * @return True if an existing value found for key
	 */
	private static boolean keyExists(String key)
	{
		boolean exists = false;
		String sql = "SELECT `settings_key` FROM jss_custom_settings WHERE `settings_key`=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			ps = DataSource.prepareStatementForExecuteQuery(sql);
			ps.setString(1, key);
			rs = DataSource.executeQuery(ps);
			
			// if rs.next() is true then the key exists in the database
			if(rs.next())
			{
				exists = true;
			}
		}
		catch(Exception e)
		{
			jamfLog.error("Error checking existance of key " + key,e);
		}
		finally
		{
			DataSource.closeResultSet(ps, rs);
		}
		
		return exists;
	}
	
	private static boolean insertValue(String key, String value)
	{
		boolean success = true;
		String sql = "INSERT INTO jss_custom_settings (`settings_key`, `value`) VALUES(?,?)";
		PreparedStatement ps = null;
		
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, key);
			ps.setString(2, value);
			
			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			jamfLog.error("Error inserting value for key " + key,e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return success;
	}
	
	private static boolean updateValue(String key, String value)
	{
		boolean success = true;
		String sql = "UPDATE jss_custom_settings SET value=? WHERE `settings_key`=?";
		PreparedStatement ps = null;
		
		try
		{
			ps = DataSource.prepareStatementForExecute(sql);
			ps.setString(1, value);
			ps.setString(2, key);
			
			DataSource.execute(ps);
		}
		catch(Exception e)
		{
			jamfLog.error("Error updating value for key " + key,e);
			success = false;
		}
		finally
		{
			DataSource.closeStatement(ps);
		}
		
		return success;
	}
	
	/**
	 * @return Returns a copy of the key set, if the map doesnt exist returns null
	 */
	public static Set<SettingsKeys> getKeySet()
	{
		if(instance != null && instance.getMap() != null)
		{
			// The caller gets a copy, so changes to it do not touch the cache.
			return new HashSet<>(instance.getMap().keySet());
		}
		else
		{
			return null;
		}
	}
}
