/*
 * Represents the single user migration record: its current status, an action plus a percent, and
 * whether users have already been migrated. It has no ID or name of its own, reading and updating
 * go through UserMigrationHelper, and create and delete do nothing but return false.
 */
package com.pelreren.jss.objects.users.migration;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper.UserMigrationStatus;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper.UserMigrationStatus.UserMigrationStatusAction;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserMigration extends CRUDObject
{
	UserMigrationStatus status;
	boolean migrated;
	
	public UserMigration()
	{
		super();
		init();
	}
	
	/**
	 * Needs status_id, status_percent and has_migrated columns in the row; only a has_migrated
	 * value of 1 counts as migrated.
	 */
	public UserMigration(ResultSet rs) throws SQLException
	{
		this();
		status = new UserMigrationStatus(UserMigrationStatusAction.get(rs.getInt("status_id")));
		status.percent = rs.getInt("status_percent");
		migrated = rs.getInt("has_migrated") == 1;
	}

	@Override
	protected void init()
	{
		privilegeCreate = "";
		privilegeRead = "";
		privilegeUpdate = "";
		privilegeDelete = "";
		siteAware = false;
		humanReadableName = "User Migration";
		humanReadableNamePlural = "User Migration";
	}

	@Override
	public int getID()
	{
		// Fixed at -1, the same ID that read passes to the helper.
		return -1;
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public void setID(int ID)
	{

	}

	@Override
	public void setName(String name)
	{
		
	}

	@Override
	public boolean create(Account currentUser)
	{
		return false;
	}

	@Override
	public CRUDObject read(Account currentUser)
	{
		// Returns a new object from the helper instead of filling this one, so callers must use
		// the result, as the page does when refreshing status.
		return new UserMigrationHelper().read(-1, currentUser);
	}

	@Override
	public boolean update(Account currentUser)
	{
		return new UserMigrationHelper().update(this, currentUser);
	}

	@Override
	public boolean delete(Account currentUser)
	{
		return false;
	}

	@Override
	public int getObjectID()
	{
		return ObjectConstants.TYPE_USER_MIGRATION;
	}

	@Override
	public String getObjectDescription(boolean html)
	{
		return null;
	}
	
	public UserMigrationStatus getStatus()
	{
		return status;
	}

	public boolean isMigrated()
	{
		return migrated;
	}

	public void setMigrated(boolean migrated)
	{
		this.migrated = migrated;
	}
}
