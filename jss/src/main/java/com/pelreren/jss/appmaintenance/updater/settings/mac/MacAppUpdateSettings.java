/*
 * Holds Mac app update settings both as a CRUDObject, read and updated on behalf of an Account,
 * and as AppUpdateSettings for the updater. Reading and updating delegate to a new
 * MacAppUpdateSettingsHelper, which keeps the values in a single table row. The object has no real
 * id or name, and create and delete return false. The ResultSet constructor first runs the
 * no-argument one so that init sets the privilege strings and display names before the columns are
 * copied.
 */
package com.pelreren.jss.appmaintenance.updater.settings.mac;

import com.pelreren.jss.appmaintenance.updater.settings.AppUpdateSettings;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.ObjectDescriptionWriter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class MacAppUpdateSettings extends CRUDObject implements AppUpdateSettings {

	private boolean	keepAllAppsDescIconUpToDate	= false;
	private int		iTunesSyncTime				= 0;
	private String	iTunesDefaultRegion			= "US";
	
	public MacAppUpdateSettings() {
		init();
	}
	
	public MacAppUpdateSettings(ResultSet rs) throws SQLException {
		// Running this() calls init; without it, a loaded object would lack its privileges and
		// names.
		this();
		// Only the value 1 reads as true, and a SQL NULL region leaves the region null.
		keepAllAppsDescIconUpToDate = rs.getInt("keep_all_apps_desc_icon_up_to_date") == 1;
		iTunesSyncTime = rs.getInt("itunes_sync_time");
		iTunesDefaultRegion = rs.getString("itunes_default_region");
	}

	@Override
	protected void init() {
		privilegeCreate = "";
		privilegeRead = "Read Automatic Mac App Updates Settings";
		privilegeUpdate = "Update Automatic Mac App Updates Settings";
		privilegeDelete = "";
		humanReadableName = "Computer Automatic Mac App Store App Updates";
		humanReadableNamePlural = "Computer Automatic Mac App Store App Updates";
	}

	@Override
	public CRUDObject read(Account user) {
		// This object's fields are left unchanged; the caller gets whatever object the helper
		// returns.
		return new MacAppUpdateSettingsHelper().read(0, user);
	}

	@Override
	public boolean update(Account user) {
		return new MacAppUpdateSettingsHelper().update(this, user);
	}

	@Override
	public int getObjectID() {
		return ObjectConstants.TYPE_MAC_APP_SETTINGS;
	}

	@Override
	public int getID() {
		// Always 0, the same id passed to the helper's read, because the table holds one settings
		// row.
		return 0;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void setID(int id) {}

	@Override
	public void setName(String name) {}

	@Override
	public boolean create(Account user) {
		return false;
	}

	@Override
	public boolean delete(Account user) {
		return false;
	}

	@Override
	public String getObjectDescription(boolean html) {
		ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
		// Reports the raw sync time in seconds, not the hour and minute that the calendar form
		// derives from it.
		description.addAttribute("Keep All Apps' Description, Icon, Version Up-To-Date", keepAllAppsDescIconUpToDate);
		description.addAttribute("Description, Icon, Version Update Time", iTunesSyncTime);
		description.addAttribute("Default iTunes App Store Region", iTunesDefaultRegion, true);
		return description.toString();
	}
	
	/**
	 * @return the keepAllAppsDescIconUpToDate
	 */
	@Override
	public boolean keepAllAppsDescIconUpToDate() {
		return keepAllAppsDescIconUpToDate;
	}

	/**
	 * @param keepAllAppsDescIconUpToDate
	 *            the keepAllAppsDescIconUpToDate to set
	 */
	@Override
	public void setKeepAllAppsDescIconUpToDate(boolean keepAllAppsDescIconUpToDate) {
		this.keepAllAppsDescIconUpToDate = keepAllAppsDescIconUpToDate;
	}

	/**
	 * @return a calendar for the current day with hour and minute set from the iTunesSyncTime (seconds)
	 */
	@Override
	public GregorianCalendar getITunesSyncTimeCalendar() {
		// The stored value is seconds after midnight: 52200 gives 870 minutes, so hour 14 and
		// minute 30. Leftover seconds are dropped, and the calendar keeps today's date plus the
		// current second and millisecond.
		int syncTimeInMinutes = iTunesSyncTime / 60;

		java.util.Calendar gc = GregorianCalendar.getInstance();
		gc.set(Calendar.HOUR_OF_DAY, syncTimeInMinutes / 60);
		gc.set(Calendar.MINUTE, syncTimeInMinutes % 60);

		return (GregorianCalendar) gc;
	}

	/**
	 * @return the iTunesSyncTime
	 */
	@Override
	public int getITunesSyncTime() {
		return iTunesSyncTime;
	}

	/**
	 * @param iTunesSyncTime
	 *            the iTunesSyncTime to set
	 */
	@Override
	public void setITunesSyncTime(int iTunesSyncTime) {
		this.iTunesSyncTime = iTunesSyncTime;
	}

	/**
	 * @return the iTunesDefaultRegion
	 */
	@Override
	public String getITunesDefaultRegion() {
		return iTunesDefaultRegion;
	}

	/**
	 * @param iTunesDefaultRegion
	 *            the iTunesDefaultRegion to set
	 */
	@Override
	public void setITunesDefaultRegion(String iTunesDefaultRegion) {
		this.iTunesDefaultRegion = iTunesDefaultRegion;
	}
}
