/*
 * Declares app update settings: whether every app's description and icon stay current, a sync time
 * as an int or a calendar, and a default region.
 */
package com.pelreren.jss.appmaintenance.updater.settings;

import java.util.GregorianCalendar;

public interface AppUpdateSettings {

	boolean keepAllAppsDescIconUpToDate();

	void setKeepAllAppsDescIconUpToDate(boolean keepAllAppsDescIconUpToDate);

	GregorianCalendar getITunesSyncTimeCalendar();

	int getITunesSyncTime();

	void setITunesSyncTime(int iTunesSyncTime);

	String getITunesDefaultRegion();

	void setITunesDefaultRegion(String iTunesDefaultRegion);

}
