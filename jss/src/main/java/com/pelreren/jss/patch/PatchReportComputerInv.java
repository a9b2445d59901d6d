/*
 * Carries one device's patch status for a software title: the patch id and version it has
 * installed, next to the newest patch id and version. A null installed version is stored as the
 * text Unknown Version, so getHaveVersion never returns null.
 */
package com.pelreren.jss.patch;

public class PatchReportComputerInv 
{	
	private int deviceid;
	private int havePatchId;
	private int maxPatchId;
	private String haveVersion;
	private String maxVersion;
	private String softwareTitleName;
	private int softwareTitleId;
	
	public PatchReportComputerInv(int deviceid, int havePatchId, int maxPatchId, String haveVersion, String maxVersion, String softwareTitleName, int softwareTitleId)
	{
		this.deviceid = deviceid;
		this.havePatchId = havePatchId;
		this.maxPatchId = maxPatchId;
		this.haveVersion = haveVersion != null ? haveVersion : "Unknown Version";
		this.maxVersion = maxVersion;
		this.softwareTitleName = softwareTitleName;
		this.softwareTitleId = softwareTitleId;
	}

	public int getDeviceid() {
		return deviceid;
	}
	
	public int getHavePatchId()
	{
		return havePatchId;
	}

	public int getMaxPatchId()
	{
		return maxPatchId;
	}
	
	public String getHaveVersion() {
		return haveVersion;
	}

	public String getMaxVersion() {
		return maxVersion;
	}
	
	public String getSoftwareTitleName() {
		return softwareTitleName;
	}

	public int getSoftwareTitleId() {
		return softwareTitleId;
	}

	/**
	 * Compares patch ids only and ignores the version strings, so equal ids count as current.
	 */
	public boolean getIsUpToDate()
	{
		return this.havePatchId == this.maxPatchId;
	}
}
