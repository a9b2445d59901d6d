/*
 * Holds the single record of mobile device inventory collection settings: a frequency string and
 * four flags. A result row is read with each integer flag column true only when it equals 1. Read
 * and update delegate to MobileDeviceInventoryCollectionHelper with the id fixed at 0. Create and
 * delete always return false, and the id and name setters do nothing, so the record is never
 * added, removed or renamed.
 */
package com.pelreren.jss.objects.mobiledeviceinventorycollection;

import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MobileDeviceInventoryCollection extends CRUDObject {

	public static final String FREQUENCY_ONCE_PER_DAY = "Every Day";
	public static final String FREQUENCY_ONCE_PER_WEEK = "Every Week";
	public static final String FREQUENCY_ONCE_PER_MONTH = "Every Month";
	/**
	 * These defaults stay in place when the object is built without a result row, for example when
	 * the table is empty.
	 */
	private String frequency = FREQUENCY_ONCE_PER_DAY;
	private boolean collectUnmanagedApps = true;
	private boolean acceptUnusedRedemptionCodesFromMdm = true;
	private boolean updateLDAPInfoOnMobileDeviceInventorySubmissions = false;
	private boolean monitorBeacons = false;

	@Override
	protected void init() {
		// Create and delete privileges are empty strings, matching create and delete, which always
		// return false.
		privilegeCreate = "";
		privilegeRead = "Read Mobile Device Inventory Collection";
		privilegeUpdate = "Update Mobile Device Inventory Collection";
		privilegeDelete = "";
		humanReadableName = "Mobile Device Inventory Collection";
		humanReadableNamePlural = "Mobile Device Inventory Collection";
	}

	public MobileDeviceInventoryCollection() {
		init();
	}

	public MobileDeviceInventoryCollection(ResultSet rs) throws SQLException {
		init();
		frequency = rs.getString("inventory_frequency");
		// Only 1 reads as true; 0, 2 or any other value reads as false.
		collectUnmanagedApps = rs.getInt("collect_unmanaged_apps") == 1;
		acceptUnusedRedemptionCodesFromMdm = rs.getInt("accept_unused_redemption_codes_from_mdm") == 1;
		updateLDAPInfoOnMobileDeviceInventorySubmissions = rs.getInt("update_ldap_info_on_mobile_device_inventory_submissions") == 1;
		monitorBeacons = rs.getInt("monitor_beacons") == 1;
	}

	@Override
	public boolean create(Account u) {
		return false;
	}

	@Override
	public CRUDObject read(Account u) {
		// Id 0 matches getID, since the record has no real id.
		return new MobileDeviceInventoryCollectionHelper().read(0, u);
	}

	@Override
	public boolean update(Account u) {
		return new MobileDeviceInventoryCollectionHelper().update(this, u);
	}

	//This method is disabled under all conditions.  It can never be deleted.

	@Override
	public boolean delete(Account u) {
		return false;
	}

	@Override
	public int getID() {
		return 0;
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_MOBILE_DEVICE_INVENTORY_COLLECTION;
	}

	@Override
	public String getName() {
		// The record has no name; callers get null.
		return null;
	}

	@Override
	public void setID(int i) {
	}

	@Override
	public void setName(String s) {
	}

	public String getFrequency() {
		return frequency;
	}

	public void setFrequency(String frequency) {
		this.frequency = frequency;
	}

	public boolean isCollectUnmanagedApps() {
		return collectUnmanagedApps;
	}

	public void setCollectUnmanagedApps(boolean collectUnmanagedApps) {
		this.collectUnmanagedApps = collectUnmanagedApps;
	}

	public boolean isUpdateLDAPInfoOnMobileDeviceInventorySubmissions() {
		return updateLDAPInfoOnMobileDeviceInventorySubmissions;
	}

	public void setUpdateLDAPInfoOnMobileDeviceInventorySubmissions(boolean updateLDAPInfoOnMobileDeviceInventorySubmissions) {
		this.updateLDAPInfoOnMobileDeviceInventorySubmissions = updateLDAPInfoOnMobileDeviceInventorySubmissions;
	}

	public boolean isMonitorBeacons() {
		return monitorBeacons;
	}

	public void setMonitorBeacons(boolean monitorBeacons) {
		this.monitorBeacons = monitorBeacons;
	}

	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		description.addAttribute("Collection Frequency", frequency, true);
		description.addAttribute("Collect Unmanaged Apps", collectUnmanagedApps);
		description.addAttribute("Accept Unused Redemption Codes From Mdm", acceptUnusedRedemptionCodesFromMdm);
		return description.toString();
	}

	public boolean isAcceptUnusedRedemptionCodesFromMdm() {
		return acceptUnusedRedemptionCodesFromMdm;
	}

	public void setAcceptUnusedRedemptionCodesFromMdm(boolean acceptUnusedRedemptionCodesFromMdm) {
		this.acceptUnusedRedemptionCodesFromMdm = acceptUnusedRedemptionCodesFromMdm;
	}
}
