/*
 * Holds one patch title's summary: its id, title, latest version, release date, counts of
 * up-to-date and out-of-date entries, and whether it is shown on a dashboard. Values come in
 * through either constructor and are then read or changed through plain getters and setters, with
 * no validation or derived values.
 */
package com.pelreren.jss.core.objects.patch;

import java.util.GregorianCalendar;

/**
 * Summary of an active patch title.
 */
public class ActivePatchSummary {
	private int patchId;
	private String title;
	private String latestVersion;
	private GregorianCalendar releaseDate;
	private int upToDate;
	private int outOfDate;
	private boolean onDashboard;

	

	/**
	 * Leaves onDashboard at its Java default of false; call setOnDashboard afterwards to change
	 * it.
	 */
	public ActivePatchSummary(int patchId, String title, String latestVersion, GregorianCalendar releaseDate, int upToDate,
			int outOfDate) {
		this.patchId = patchId;
		this.title = title;
		this.latestVersion = latestVersion;
		this.releaseDate = releaseDate;
		this.upToDate = upToDate;
		this.outOfDate = outOfDate;
	}
	
	/**
	 * Fills every field with a placeholder: -1 for the id and both counts, empty strings for the
	 * text fields, and a calendar holding the moment of construction. No getter returns null
	 * unless a setter later stores null.
	 */
	public ActivePatchSummary() {
		this.patchId = -1;
		this.title = "";
		this.latestVersion = "";
		this.releaseDate = new GregorianCalendar();
		this.upToDate = -1;
		this.outOfDate = -1;
		this.onDashboard = false;
	}

	public int getPatchId() {
		return patchId;
	}
	
	public void setPatchId(int patchId) {
		this.patchId = patchId;
	}
	

	public String getTitle() {
		return title;
	}
	
	
	public void setTitle(String title) {
		this.title = title;
	}
	

	public String getLatestVersion() {
		return latestVersion;
	}

	public void setLatestVersion(String latestVersion) {
		this.latestVersion = latestVersion;
	}

	/**
	 * Returns the stored calendar itself, not a copy, so changing the returned object changes this
	 * summary's release date too.
	 */
	public GregorianCalendar getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(GregorianCalendar releaseDate) {
		this.releaseDate = releaseDate;
	}

	public boolean isOnDashboard() {
		return onDashboard;
	}

	public void setOnDashboard(boolean onDashboard) {
		this.onDashboard = onDashboard;
	}

	public int getUpToDate() {
		return upToDate;
	}

	public void setUpToDate(int upToDate) {
		this.upToDate = upToDate;
	}

	public int getOutOfDate() {
		return outOfDate;
	}

	public void setOutOfDate(int outOfDate) {
		this.outOfDate = outOfDate;
	}

}
