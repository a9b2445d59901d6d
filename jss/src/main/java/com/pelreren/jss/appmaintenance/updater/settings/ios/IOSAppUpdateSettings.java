/*
 * Holds iOS app update settings in memory, either at their defaults or loaded from one database
 * row by the ResultSet constructor. The getters and setters only read and write the three fields
 * and never validate input or touch the database. A changed value is stored only when the object
 * is passed to a helper's update.
 */
package com.pelreren.jss.appmaintenance.updater.settings.ios;

import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings;
import com.pelreren.jss.utils.DateUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class IOSAppUpdateSettings implements AppUpdateSettings {

	/**
	 * These defaults stand unless the ResultSet constructor overwrites all three fields.
	 */
	private boolean	keepAllAppsDescIconUpToDate	= false;
	private int		iTunesSyncTime				= 0;
	private String	iTunesDefaultRegion			= "US";
	
	public IOSAppUpdateSettings() {
	}

	public IOSAppUpdateSettings(ResultSet rs) throws SQLException {
		// The flag is stored as an integer and is true only when it is exactly 1, so 2 or -1 read
		// as false; a SQL NULL region column leaves the region null rather than US.
		keepAllAppsDescIconUpToDate = rs.getInt("keep_all_apps_desc_icon_up_to_date") == 1;
		iTunesSyncTime = rs.getInt("itunes_sync_time");
		iTunesDefaultRegion = rs.getString("itunes_default_region");
	}
	
	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#keepAllAppsDescIconUpToDate()
	 */
	@Override
	public boolean keepAllAppsDescIconUpToDate() {
		return keepAllAppsDescIconUpToDate;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#setKeepAllAppsDescIconUpToDate(boolean)
	 */
	@Override
	public void setKeepAllAppsDescIconUpToDate(boolean keepAllAppsDescIconUpToDate) {
		this.keepAllAppsDescIconUpToDate = keepAllAppsDescIconUpToDate;
	}
	
	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#getITunesSyncTimeCalendar()
	 */
	@Override
	public GregorianCalendar getITunesSyncTimeCalendar() {
		// Unlike the Mac settings, the calendar is built by DateUtils.getGregorianCalendarFromInt,
		// which decides how the int is read.
		return DateUtils.getGregorianCalendarFromInt(iTunesSyncTime);
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#getITunesSyncTime()
	 */
	@Override
	public int getITunesSyncTime() {
		return iTunesSyncTime;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#setITunesSyncTime(int)
	 */
	@Override
	public void setITunesSyncTime(int iTunesSyncTime) {
		this.iTunesSyncTime = iTunesSyncTime;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#getITunesDefaultRegion()
	 */
	@Override
	public String getITunesDefaultRegion() {
		return iTunesDefaultRegion;
	}

	/* (non-Javadoc)
	 * @see com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings#setITunesDefaultRegion(java.lang.String)
	 */
	@Override
	public void setITunesDefaultRegion(String iTunesDefaultRegion) {
		this.iTunesDefaultRegion = iTunesDefaultRegion;
	}	
}
