/*
 * Stores automated wallpaper settings rows in wallpaper_auto_management_settings. createOrUpdate
 * picks insert or update from the settings id. create writes the generated key back onto the
 * settings object through a callback and returns it. read loads one row by id, and the two delete
 * methods remove a row by its own id or by the id linked from a mobile device group.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.google.common.base.Function;
import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.database.RsFunction;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class WallpaperAutomatedManagementSettingsHelper {

	private final Logger jamfLog = Logger.getLogger(WallpaperAutomatedManagementSettingsHelper.class);

	/**
	 * If the settings object given exists in the db (has an id other than -1) then this method will
	 * update it. If it doesn't exist, it is instead created.
	 */
	public int createOrUpdate(WallpaperAutomatedManagementSettings settings) {
		// An id of -1 marks settings that were never stored. Any other id is treated as an
		// existing row and sent to update, even if that row is gone.
		if (settings.getId() != -1) {
			return update(settings);
		}

		return create(settings);
	}

	private int update(final WallpaperAutomatedManagementSettings settings) {
		final String sql = "UPDATE wallpaper_auto_management_settings SET location=?, icon_id=? WHERE wallpaper_settings_id=?";
		DataSource.runQuery(sql, jamfLog, settings.getLocation(), settings.getIconId(), settings.getId());
		return settings.getId();
	}

	private int create(final WallpaperAutomatedManagementSettings settings) {
		final String sql = "INSERT INTO wallpaper_auto_management_settings (location, icon_id) VALUES (?, ?)";
		DataSource.runInsert(sql, jamfLog, new Function<Integer, Void>() {
			@Override
			public Void apply(Integer input) {
				// The generated key is copied onto the settings object here. The settings.getId()
				// returned below gives that key only if runInsert has invoked this callback;
				// otherwise it returns the old id, such as -1.
				settings.setId(input.intValue());
				return null;
			}
		}, settings.getLocation(), settings.getIconId());

		return settings.getId();
	}

	public void delete(WallpaperAutomatedManagementSettings settings) {
		final String sql = "DELETE FROM wallpaper_auto_management_settings WHERE wallpaper_settings_id=?";
		DataSource.runQuery(sql, jamfLog, settings.getId());
	}

	public void deleteForMobileDeviceGroup(MobileDeviceGroup mobileDeviceGroup) {
		// The subquery takes the settings id stored on the group's mobile_device_groups row. The
		// "=" comparison needs it to yield at most one row.
		final String sql = "DELETE FROM wallpaper_auto_management_settings "
			+ "WHERE wallpaper_settings_id = ("
			+ "SELECT wallpaper_settings_id "
			+ "FROM mobile_device_groups "
			+ "WHERE mobile_device_group_id=?"
			+ ")";
		DataSource.runQuery(sql , jamfLog, mobileDeviceGroup.getID());
	}

	public WallpaperAutomatedManagementSettings read(int settingsId) {
		final String sql = "SELECT * FROM wallpaper_auto_management_settings WHERE wallpaper_settings_id=?";

		return DataSource.runSelect(sql, jamfLog, new RsFunction<WallpaperAutomatedManagementSettings>() {
			@Override
			public WallpaperAutomatedManagementSettings apply(ResultSet rs) throws SQLException {
				// Only the first matching row is used. When no row matches, null is returned, so
				// callers must check for it.
				if (rs.next()) {
					return new WallpaperAutomatedManagementSettings(rs);
				}

				return null;
			}
		}, settingsId);
	}

}
