/*
 * Holds one device's row for a patch title: the IDs and names of the device, building, department
 * and site, the user, OS version, last check-in and installed version. All values come in through
 * the constructor, and only the device ID and installed version can be read back.
 */
package com.pelreren.jss.core.objects.patch;

import java.util.GregorianCalendar;

/**
 * The patch state of one device for an active patch title: the device, where it stands and the
 * version it has installed.
 */
public class ActivePatchHistory {
	private int patchHistoryId;
	private int patchId;
	private int deviceId;
	private String deviceName;
	private int buildingId;
	private String buildingName;
	private int departmentId;
	private String departmentName;
	private int siteId;
	private String siteName;
	private String username;
	private String osVersion;
	/**
	 * The Calendar passed in is kept as is, so later changes to it by the caller show through
	 * here.
	 */
	private GregorianCalendar lastCheckIn;
	private String installedVersion;

	public ActivePatchHistory(int patchHistoryId, int patchId, int deviceId, String deviceName, int buildingId,
			String buildingName, int departmentId, String departmentName, int siteId, String siteName,
			String username, String osVersion, GregorianCalendar lastCheckIn, String installedVersion) {
		this.patchHistoryId = patchHistoryId;
		this.patchId = patchId;
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.buildingId = buildingId;
		this.buildingName = buildingName;
		this.departmentId = departmentId;
		this.departmentName = departmentName;
		this.siteId = siteId;
		this.siteName = siteName;
		this.username = username;
		this.osVersion = osVersion;
		this.lastCheckIn = lastCheckIn;
		this.installedVersion = installedVersion;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public String getInstalledVersion() {
		return installedVersion;
	}
}
