package com.pelreren.jssdbutil;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Logging class for the JSS Database Utility
 * Adds timestamps to a text-based log file
 */
public class Logger {

	/* Properties */
	protected FileWriter out;
	protected ViewController controller;
	public static final String newline = System.getProperty("line.separator");

	/**
	 * Constructor
	 * @param pViewController to refer back to on error
	 * @param logPath The path to the log file
	 */
	public Logger(ViewController pViewController, String logPath) {

		// The given path is used as a prefix with no separator added, so it must end with one.
		controller = pViewController;
		//Final path
		logPath = logPath + "backupDatabase.log";

		try {
			out = new FileWriter(logPath, true);
		} catch (IOException ioe) {
			// An "Access is denied" failure is treated as fatal and the fallback location is not
			// tried.
			if(ioe.getMessage().contains("Access is denied")) {
				controller.fatalError("The JSS Database Utility needs to be executed with superuser privileges.\nOn Windows, run the JSS Database Utility as Administrator or with UAC disabled.");
			} else {
				// Could not open file, try default
				try {
					// Falls back to a log next to the jar; when that also fails out stays null and
					// writeToLog does nothing.
					out = new FileWriter(Main.getJarParentPath() + "/backupDatabase.log", true);
				} catch (Exception e) {
					controller.reportError("Unable to open log file " + logPath + ": " + ioe.getLocalizedMessage());
				}
			}
		}

	}

	/**
	 * Writes a timestamped string to the log, followed by a new line
	 * @param stringToWrite the message to log
	 */
	public void writeToLog(String stringToWrite) {

		try {

			Calendar cal = new GregorianCalendar();
			cal.setLenient(false);

			if (out != null) {
				// Each field is read from a new Calendar instance, so a second that ticks over
				// between reads can make the fields disagree.
				String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
				String currentMonth = String.valueOf(Calendar.getInstance().get(Calendar.MONTH)+1);
				String currentDay = String.valueOf(Calendar.getInstance().get(Calendar.DATE));
				String currentHour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
				String currentMin = String.valueOf(Calendar.getInstance().get(Calendar.MINUTE));
				String currentSecond = String.valueOf(Calendar.getInstance().get(Calendar.SECOND));

				// Adding padding
				if(currentMonth.length() == 1) { currentMonth = "0"+currentMonth; };
				if(currentDay.length() == 1) { currentDay = "0"+currentDay; };
				if(currentHour.length() == 1) { currentHour= "0"+currentHour; };
				if(currentMin.length() == 1) { currentMin = "0"+currentMin; };
				if(currentSecond.length() == 1) { currentSecond = "0"+currentSecond; };

				out.write("["+currentYear+"-"+currentMonth+"-"+currentDay + " " + currentHour+":"+currentMin+":"+currentSecond+"] " + stringToWrite + newline);
				// The log is flushed after each line so entries are kept even if the process
				// stops.
				out.flush();
			}
		} catch(IOException io) {
			controller.fatalError("Unable to write to log file: "+io.getLocalizedMessage());
		}
	}

}
