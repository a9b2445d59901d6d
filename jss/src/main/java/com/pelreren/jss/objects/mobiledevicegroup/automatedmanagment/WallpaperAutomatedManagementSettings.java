package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Wallpaper that a smart mobile device group sets on its members: where it goes (the location
 * value of the Wallpaper command) and the id of its icon. An id of -1 means no row is stored yet.
 */
public class WallpaperAutomatedManagementSettings {

	private int id = -1;
	private int location;
	private int iconId;

	public WallpaperAutomatedManagementSettings(int location, int iconId) {
		this.location = location;
		this.iconId = iconId;
	}

	/**
	 * Reads columns wallpaper_settings_id, location and icon_id; a SQL NULL in any of them reads
	 * as 0.
	 */
	public WallpaperAutomatedManagementSettings(ResultSet rs) throws SQLException {
		id = rs.getInt("wallpaper_settings_id");
		location = rs.getInt("location");
		iconId = rs.getInt("icon_id");
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLocation() {
		return location;
	}

	public void setLocation(int location) {
		this.location = location;
	}

	public int getIconId() {
		return iconId;
	}

	public void setIconId(int iconId) {
		this.iconId = iconId;
	}

	/**
	 * Settings are equal when id, location and icon all match, so a changed location or icon is
	 * seen as a change.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof WallpaperAutomatedManagementSettings)) {
			return false;
		}
		WallpaperAutomatedManagementSettings other = (WallpaperAutomatedManagementSettings) o;
		// Because id is compared, an unsaved copy with id -1 never equals a stored row with the
		// same location and icon.
		return id == other.id && location == other.location && iconId == other.iconId;
	}

	@Override
	public int hashCode() {
		// Uses the same three fields as equals, keeping hashing consistent with equality.
		return Objects.hash(id, location, iconId);
	}
}
