/*
 * Holds the schedule for in-house app validation: whether it is enabled, the frequency in weeks,
 * and the last and next run times as epoch milliseconds. It is filled through setters or from the
 * current row of a query result, and it also returns the two times as calendars.
 */
package com.pelreren.jss.appmaintenance.inhouseappvalidator;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.GregorianCalendar;

public class IOSInhouseAppValidatorSettings {

	private long lastRanEpochTime;
	private long nextRunEpochTime;
	private boolean scheduleValidation;
	private int weeklyFrequency;


	public IOSInhouseAppValidatorSettings() {
	}

	/**
	 * Reads the row the cursor already points at, so the caller must call next() first. A SQL NULL
	 * time or frequency reads as 0.
	 */
	public IOSInhouseAppValidatorSettings(ResultSet rs) throws SQLException {
		lastRanEpochTime = rs.getLong("last_validation_epoch_time");
		nextRunEpochTime = rs.getLong("next_validation_epoch_time");
		// Only the value 1 enables the schedule; 0 or any other number disables it.
		scheduleValidation = rs.getInt("is_enabled") == 1;
		weeklyFrequency = rs.getInt("frequency");
	}

	public long getLastRanEpochTime() {
		return lastRanEpochTime;
	}

	public void setLastRanEpochTime(long lastRanEpochTime) {
		this.lastRanEpochTime = lastRanEpochTime;
	}

	public long getNextRunEpochTime() {
		return nextRunEpochTime;
	}

	public void setNextRunEpochTime(long nextRunEpochTime) {
		this.nextRunEpochTime = nextRunEpochTime;
	}

	public boolean isScheduleValidation() {
		return scheduleValidation;
	}

	public void setScheduleValidation(boolean scheduleValidation) {
		this.scheduleValidation = scheduleValidation;
	}

	public int getWeeklyFrequency() {
		return weeklyFrequency;
	}

	public void setWeeklyFrequency(int weeklyFrequency) {
		this.weeklyFrequency = weeklyFrequency;
	}

	public GregorianCalendar getLastRunGregorianCalendar() {
		// Each call builds a new calendar in the default time zone, so changing it leaves the
		// stored time as it was.
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(lastRanEpochTime);
		return gc;
	}

	public GregorianCalendar getNextRunGregorianCalendar() {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(nextRunEpochTime);
		return gc;
	}
}
