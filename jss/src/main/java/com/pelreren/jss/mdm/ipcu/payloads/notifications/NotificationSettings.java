/*
 * Holds one app's notification settings as entries in the inherited key/value store, each under
 * one of the key constants below, rather than in fields. The no-argument constructor puts a value
 * under every key, so each getter finds the type it casts to. The Node constructor applies those
 * same defaults before reading XML. Alert type is kept as a Long holding a NotificationAlertType
 * value. equals and hashCode cover the same seven keys, so the two stay consistent.
 */
package com.pelreren.jss.mdm.ipcu.payloads.notifications;

import com.pelreren.jss.mdm.ipcu.DefaultData;

import org.w3c.dom.Node;

public class NotificationSettings extends DefaultData {

	/**
	 * Map keys shared by each getter and setter pair below; a getter reads exactly what its setter
	 * put under the same constant.
	 */
	public static final String BUNDLE_ID = "BundleIdentifier";
	public static final String NOTIFICATIONS_ENABLED = "NotificationsEnabled";
	public static final String SHOW_IN_NOTIFICATION_CENTER = "ShowInNotificationCenter";
	public static final String SHOW_IN_LOCK_SCREEN = "ShowInLockScreen";
	public static final String ALERT_TYPE = "AlertType";
	public static final String BADGES_ENABLED = "BadgesEnabled";
	public static final String SOUNDS_ENABLED = "SoundsEnabled";

	/**
	 * Base NotificationSettings with default values. The constructor will
	 * initialize the values to make sure XML output will be correct. Default
	 * settings are an empty BundleIdentifier, the default NotificationAlertType
	 * (Banner) and true for all boolean settings (i.e. NotificationsEnabled &
	 * ShowInNotificationCenter)
	 */
	public NotificationSettings() {
		super();
		// Set some initial config
		setBundleID("");
		setAlertType(NotificationAlertType.getDefaultType());
		setBadgesEnabled(true);
		setNotificationsEnabled(true);
		setShowInLockScreen(true);
		setShowInNotificationCenter(true);
		setSoundsEnabled(true);
	}

	/**
	 * Defaults are set first as in the no-argument constructor, so any key absent from the XML
	 * keeps its default value.
	 */
	public NotificationSettings(Node n) {
		this();
		initWithXML(n);
	}

	// Accessors
	public String getBundleID() {
		return (String) get(NotificationSettings.BUNDLE_ID);
	}

	public void setBundleID(String iBundleID) {
		put(NotificationSettings.BUNDLE_ID, iBundleID);
	}

	public boolean isNotificationsEnabled() {
		// The stored value is cast to Boolean and unboxed, so a value of any other type under this
		// key fails here with a ClassCastException.
		return (Boolean) get(NotificationSettings.NOTIFICATIONS_ENABLED);
	}

	public void setNotificationsEnabled(boolean notificationsEnabled) {
		put(NotificationSettings.NOTIFICATIONS_ENABLED, notificationsEnabled);
	}

	public boolean isShowInNotificationCenter() {
		return (Boolean) get(NotificationSettings.SHOW_IN_NOTIFICATION_CENTER);
	}

	public void setShowInNotificationCenter(boolean showInNotificationCenter) {
		put(NotificationSettings.SHOW_IN_NOTIFICATION_CENTER, showInNotificationCenter);
	}

	public boolean isShowInLockScreen() {
		return (Boolean) get(NotificationSettings.SHOW_IN_LOCK_SCREEN);
	}

	public void setShowInLockScreen(boolean showInLockScreen) {
		put(NotificationSettings.SHOW_IN_LOCK_SCREEN, showInLockScreen);
	}

	public int getAlertType() {
		// The stored value must be a Long, as setAlertType stores the enum value widened to long;
		// it is read back as an int, so Banner is stored as 1L and returned as 1.
		return ((Long) get(NotificationSettings.ALERT_TYPE)).intValue();
	}

	public void setAlertType(NotificationAlertType iAlertType) {
		put(NotificationSettings.ALERT_TYPE, (long) iAlertType.getValue());
	}

	public void setAlertType(int alertNum) {
		// Unknown numbers fall back to the default type: setAlertType(7) finds no match in from,
		// so Banner is stored as 1L.
		NotificationAlertType type = NotificationAlertType.from(alertNum);
		this.setAlertType(type);
	}

	public boolean isBadgesEnabled() {
		return (Boolean) get(NotificationSettings.BADGES_ENABLED);
	}

	public void setBadgesEnabled(boolean badgesEnabled) {
		put(NotificationSettings.BADGES_ENABLED, badgesEnabled);
	}

	public boolean isSoundsEnabled() {
		return (Boolean) get(NotificationSettings.SOUNDS_ENABLED);
	}

	public void setSoundsEnabled(boolean soundsEnabled) {
		put(NotificationSettings.SOUNDS_ENABLED, soundsEnabled);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		NotificationSettings that = (NotificationSettings) o;

		// Compares all five flags, the bundle ID (two nulls count as equal) and the alert type
		// number.
		return isNotificationsEnabled() == that.isNotificationsEnabled()
				&& isShowInNotificationCenter() == that.isShowInNotificationCenter()
				&& isShowInLockScreen() == that.isShowInLockScreen() && isBadgesEnabled() == that.isBadgesEnabled()
				&& isSoundsEnabled() == that.isSoundsEnabled()
				&& !(getBundleID() != null ? !getBundleID().equals(that.getBundleID()) : that.getBundleID() != null)
				&& getAlertType() == that.getAlertType();

	}

	@Override
	public int hashCode() {
		// A null bundle ID hashes as 0. Each further field is folded in by multiplying by 31 and
		// adding 1 or 0 for flags, or the number for the alert type. For example, the defaults (""
		// with all flags true and Banner) step 0, 1, 32, 993, 30784, 954305, 29583456.
		int result = getBundleID() != null ? getBundleID().hashCode() : 0;
		result = 31 * result + (isNotificationsEnabled() ? 1 : 0);
		result = 31 * result + (isShowInNotificationCenter() ? 1 : 0);
		result = 31 * result + (isShowInLockScreen() ? 1 : 0);
		result = 31 * result + (getAlertType());
		result = 31 * result + (isBadgesEnabled() ? 1 : 0);
		result = 31 * result + (isSoundsEnabled() ? 1 : 0);
		return result;
	}

}
