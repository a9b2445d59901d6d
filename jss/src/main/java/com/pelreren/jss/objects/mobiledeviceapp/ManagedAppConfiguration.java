/*
 * Represents one managed app configuration, a plist string bound to a mobile device app ID.
 * Create, read, update and delete each hand off to a new ManagedAppConfigurationHelper. init sets
 * the privilege names and display names the CRUDObject base uses. The id stays -1 until it is read
 * from a database row or assigned by the helper after insert.
 */
package com.pelreren.jss.objects.mobiledeviceapp;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ManagedAppConfiguration extends CRUDObject {
	/**
	 * -1 marks an object not yet saved; the helper's create replaces it with the generated key.
	 */
	private int id = -1;
	private int mobileDeviceAppID = -1;
	private String configurationPlist = "";
	private boolean changed = false;
	
	public ManagedAppConfiguration() {
		init();
	}
	
	public ManagedAppConfiguration(ResultSet rs) throws SQLException {
		// Columns are read by name, and configuration_plist becomes null when the column holds SQL
		// NULL.
		init();
		this.id = rs.getInt("mobile_device_managed_app_configuration_id");
		this.mobileDeviceAppID = rs.getInt("mobile_device_app_id");
		this.configurationPlist = rs.getString("configuration_plist");
	}
	
	@Override
	protected void init() {
		this.privilegeCreate = "Create Mobile Device Managed App Configurations";
		this.privilegeRead = "Read Mobile Device Managed App Configurations";
		this.privilegeUpdate = "Update Mobile Device Managed App Configurations";
		this.privilegeDelete = "Delete Mobile Device Managed App Configurations";
		this.siteAware = true;
		this.humanReadableName = "Mobile Device Managed App Configuration";
		this.humanReadableNamePlural = "Mobile Device Managed App Configurations";
	}

	@Override
	public int getID() {
		return id;
	}

	@Override
	public String getName() {
		// Configurations have no name of their own, and setName below ignores its argument to
		// match.
		return null;
	}
	
	@Override
	public void setID(int id) {
		this.id = id;		
	}

	@Override
	public void setName(String name) {
		// no-op 
	}

	@Override
	public boolean create(Account user) {
		return new ManagedAppConfigurationHelper().create(this, user);
	}

	@Override
	public CRUDObject read(Account user) {
		// Looks up by this object's id and returns the result rather than updating this instance.
		return new ManagedAppConfigurationHelper().read(id, user);
	}

	@Override
	public boolean update(Account user) {
		return new ManagedAppConfigurationHelper().update(this, user);
	}

	@Override
	public boolean delete(Account user) {
		return new ManagedAppConfigurationHelper().delete(this, user);
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_MOBILE_DEVICE_MANAGED_APP_CONFIGURATION;
	}

	@Override
	public String getObjectDescription(boolean html) {
		// The description lists only the id and the plist; the app ID is not included.
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("ID", this.id);
		description.addAttribute("Preference Plist", this.configurationPlist, false);
		return description.toString();
	}

	public String getConfigurationPlist() {
		return configurationPlist;
	}

	public void setConfigurationPlist(String configurationPlist) {
		this.configurationPlist = configurationPlist;
	}

	public int getMobileDeviceAppID() {
		return mobileDeviceAppID;
	}

	public void setMobileDeviceAppID(int mobileDeviceAppID) {
		this.mobileDeviceAppID = mobileDeviceAppID;
	}

	public boolean isChanged() {
		return changed;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}
	
}
