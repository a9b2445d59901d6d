package com.pelreren.jssdbutil;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * A class that manages and reports the schedule.
 *
 */
public class JSSDBUtilityScheduler {
	public static final String IS_SCHEDULED_FIELD = "scheduled";

	public static final String SCHEDULED_BACKUP_PATH_FIELD = "backupPath";

	protected ViewController controller;

	protected JSSDBUtilityOSHandler scheduleHandler;

	protected String hours;

	protected String deleteOlderThanDays;

	protected boolean isScheduled;

	protected boolean deleteOld;

	/**
	 * Create a new scheduler for this particular app, with these particular
	 * schedule entities.
	 *
	 * @param controller
	 * @param scheduleHandler
	 */
	public JSSDBUtilityScheduler(ViewController controller,
			JSSDBUtilityOSHandler scheduleHandler) {
		this.controller = controller;
		this.scheduleHandler = scheduleHandler;
		this.hours = null;
		this.deleteOlderThanDays = null;
		// Runs last, after the fields are set, because it reads the stored settings and may call
		// unschedule, which rewrites them through writeSchedule.
		loadCurrentSchedule();
	}

	/**
	 * Construct a list of scheduleable hours.
	 */
	public static String[] getHourChoices() {
		return new String[] { "Midnight", "1 AM", "2 AM", "3 AM", "4 AM",
				"5 AM", "6 AM", "7 AM", "8 AM", "9 AM", "10 AM", "11 AM",
				"Noon", "1 PM", "2 PM", "3 PM", "4 PM", "5 PM", "6 PM", "7 PM",
				"8 PM", "9 PM", "10 PM", "11 PM",

		};
	}

	/**
	 * Construct a list of deletion periods
	 */
	public static String[] getDeleteChoices() {
		return new String[] { "7 Days", "14 Days", "1 Month", "3 Months", };

	}

	/**
	 * Pull the current schedule from the stored settings.
	 */
	private void loadCurrentSchedule() {
		String isScheduledString = this.controller.getScheduleSetting(IS_SCHEDULED_FIELD);
		String deleteOldString = this.controller.getScheduleSetting("deleteOld");

		this.isScheduled = Boolean.parseBoolean(isScheduledString);
		this.deleteOld = Boolean.parseBoolean(deleteOldString);

		this.hours = this.controller.getScheduleSetting("hours");

		// Reads the stored hour, which may be null or empty when never saved. In that case any OS
		// schedule is removed with errors suppressed, so a first run shows no failure.
		if (this.hours == null || this.hours.equals("")) {
			// No hour stored: quietly remove any existing schedule
			this.unschedule(true);
		} else {
			// setting should be in menu index sense
			this.controller.setHourIndex(hourSettingToMenu(this.hours));
		}

		this.deleteOlderThanDays = this.controller.getScheduleSetting("deleteOlderThanDays");
		// An absent or empty value becomes "0" so the Integer.parseInt below does not throw; a
		// non-numeric stored value would still throw NumberFormatException.
		if (this.deleteOlderThanDays == null || this.deleteOlderThanDays.equals("")) {
			// Default behavior is to keep everything since the field was never set
			this.deleteOlderThanDays = "0";
		}

		this.controller.setIsScheduled(this.isScheduled(), this.deleteOld,
				Integer.parseInt(this.deleteOlderThanDays));
	}

	/**
	 * Schedule or unschedule the backup task, and store the requested info in
	 * the GUI.
	 *
	 * @param isScheduled
	 */
	public boolean schedule(boolean isScheduled, String hours, String deleteOlderThan) {
		this.isScheduled = isScheduled;
		this.hours = hours;

		// Settings are written before the OS call, so a failed schedule leaves "scheduled" stored
		// as true while the field is reset to false.
		this.writeSchedule();

		if (!isScheduled) {
			return this.unschedule(false);
		} else {
			try {
				if (!this.scheduleHandler.schedule(hours, deleteOlderThan)) {
					this.isScheduled = false;
					controller.reportError("Failed to create back up schedule: "
							+ scheduleHandler.getLastError());
				} else {
					this.isScheduled = true;
					return true;
				}
			} catch (Exception e) {
				controller.reportError(e.getMessage());
				this.isScheduled = false;
			}

			return false;
		}
	}

	/**
	 * Remove the schedule on this OS, and update the GUI.
	 */
	public boolean unschedule(boolean quiet) {
		boolean ret = this.scheduleHandler.unschedule();

		if (ret) {
			this.isScheduled = false;
			this.writeSchedule();
		} else {
			if (!quiet) {
				controller.reportError("Failed to remove back up schedule: "
						+ this.scheduleHandler.getLastError());
			}
		}

		return ret;
	}

	private void writeSchedule() {
		this.controller.setScheduleSettings(this.isScheduled, this.hours,
				Boolean.toString(this.deleteOld), this.deleteOlderThanDays);
	}

	/**
	 * The setting is the menu index as a string, so index 0 ("Midnight") stores "0" and index 13
	 * ("1 PM") stores "13".
	 */
	public static String hourMenuToSetting(int menuIndex) {
		return Integer.toString(menuIndex);
	}

	/**
	 * Throws NumberFormatException on a non-numeric setting; the result is used directly as the
	 * hour menu index.
	 */
	public static int hourSettingToMenu(String setting) {
		return Integer.parseInt(setting);
	}

	/**
	 * Return whether JSS DB Utility is currently scheduled to perform backups
	 * on this OS.
	 */
	public boolean isScheduled() {
		return this.isScheduled;
	}

	/**
	 * Format a scheduled time into something a normal person can understand.
	 *
	 * @return
	 */
	public static String formatSchedule(Calendar scheduleTime) {
		return DateFormat.getInstance().format(scheduleTime.getTime());
	}
}
