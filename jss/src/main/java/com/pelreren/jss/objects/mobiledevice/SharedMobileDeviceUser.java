/*
 * Holds one shared-device user's name, sync flag, and storage quota and usage. These are filled
 * either from a database row or from a parsed plist dictionary.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.plist.parsing.Dict;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SharedMobileDeviceUser {
	String userName; 
	boolean hasDataToSync;
	long dataQuota;
	long dataUsed;
	
	public SharedMobileDeviceUser() {
		
	}
	
	public SharedMobileDeviceUser(final ResultSet rs) throws SQLException {
		this.userName = rs.getString("managed_apple_id");
		// The column is an integer, and only the value 1 counts as true.
		this.hasDataToSync = rs.getInt("has_data_to_sync") == 1;
		this.dataQuota = rs.getLong("data_quota");
		this.dataUsed = rs.getLong("data_used");
	}

	public SharedMobileDeviceUser(Dict dict) {
		this.userName = dict.getString("UserName");
		// Absent plist keys default to false or 0 rather than null. Each getter runs twice: once
		// for the check and once for the value.
		this.hasDataToSync = dict.getBool("HasDataToSync") == null ? false : dict.getBool("HasDataToSync") ;
		this.dataQuota = dict.getInteger("DataQuota") == null ? 0 : dict.getInteger("DataQuota");
		this.dataUsed = dict.getInteger("DataUsed") == null ? 0 :  dict.getInteger("DataUsed");
	}

	public String getUserName()
	{
		return userName;
	}

	public boolean isHasDataToSync()
	{
		return hasDataToSync;
	}

	public long getDataQuota()
	{
		return dataQuota;
	}

	public long getDataUsed()
	{
		return dataUsed;
	}
}
