package com.pelreren.jssdbutil;

import java.util.ArrayList;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * We will be interfacing with many OS-specific features. To keep things
 * abstract and easy to modify and extend, each OS will have its own class
 * which implements this interface. That way the rest of the code "just works"
 * with no non-Java programming anywhere else in the codebase. This interface
 * will be given to the controller, and also the schedule manager.
 *
 */
public interface JSSDBUtilityOSHandler {
	/**
	 * This is a callback for the GUI.
	 * @param controller
	 */
	public void setController(ViewController controller);

	/**
	 * Schedule this task to run at the given hour on this OS.
	 *
	 * @param hours Use 0 for midnight to 23 for 11 pm.
	 * @throws Exception
	 */
	public boolean schedule(String hours,
		String deleteOlderThanDays) throws Exception;

	/**
	 * Unschedule this task on this OS.
	 */
	public boolean unschedule();

	/**
	 * Get the filename of the backup script, with no path.
	 * @return
	 */
	public String getBackupScriptName();

	/**
	 * Get the fully-qualified path to the backup script.
	 *
	 * @return
	 */
	public String getBackupScriptPath();

	/**
	 * Return a suggested default backup path, to be used when the user
	 * first runs the utility (String sense).
	 */
	public String getDefaultBackupPath();

	/**
	 * Return a suggested default MySQL path (String sense).
	 * @return
	 */
	public String getDefaultMySQLPath();

	/**
	 * Return a suggested default MySQL Dump path, to be used when back
	 * up is attempted from the GUI menu (String sense).
	 * @return
	 */
	public String getDefaultMySQLDumpPath();

	/**
	 * Return the configured MySQL path on this OS (String sense).
	 * @return
	 */
	public String getMySQLPath();

	/**
	 * Return the fully-qualified path to the "mysqldump" executable
	 * (String sense).
	 * @return
	 */
	public String getMySQLDumpPath();

	/**
	 * Return the directory containing MySQL and MySQLDump (String sense).
	 * @return
	 */
	public String getMySQLBinPath();

	/**
	 * If MySQL isn't in the default location(s) then attempt to search
	 * around. When using the installer or tarball, MySQL should live
	 * in a single directory.
	 */
	public String[] getMySQLBinPaths();

	/**
	 * Set an alternative MySQL location (String sense).
	 * @param path
	 */
	public void setMySQLBinPath(String path);

	/**
	 * If the MySQL binaries are found, get the path to them and
	 * set it internally. Then return true. Otherwise, return false.
	 * @return
	 */
	public boolean foundBinaries();

	/**
	 * Return the last occurring error and clear it.
	 * @return
	 */
	public String getLastError();

	/**
	 * Search this OS for the paths to any JSS installations.
	 * @return
	 */
	public ArrayList<String> getJSSPaths();

	/**
	 * Get the appropriate JFileChooser extension filter for MySQL dump
	 * files on this OS. (Hint: Windows only considers extensions, while POSIX
	 * file extensions are irrelevant)
	 * @return
	 */
	public FileNameExtensionFilter getValidMySQLExtensionFilter();

	/**
	 * Depending on the security model of system in use, override this
	 * message to tell people how they can run commands as an
	 * administrator/root/superuser.
	 */
	public String getSudoText();

	/**
	 * Return the absolute path to output logs.
	 */
	public String getLogsPath();

	/**
	 * Unschedule this task without containing the actual schedule data.
	 * This may be called between OS's. Even if it fails, we still want
	 * to obliterate anything that might have been done up to this point.
	 * @return
	 */
	public boolean unscheduleOld();

	/**
	 * Restart MySQL.
	 * @return
	 */
	public boolean restartMySQL();

	/**
	 * Restart Tomcat.
	 * @return
	 */
	public boolean restartTomcat();

	/**
	 * Return whether this platform can restart MySQL in-app.
	 * @return
	 */
	public boolean canRestartMySQL();

	/**
	 * Return whether this platform can restart Tomcat in-app.
	 * @return
	 */
	public boolean canRestartTomcat();

	/**
	 * Return the path to the MySQL settings, or null if it can't be
	 * found.
	 * @return
	 */
	public String getMySQLSettingsPath();

	/**
	 * Return the path to the Tomcat settings, or null if it can't be
	 * found.
	 * @return
	 */
	public String getTomcatSettingsPath();

	/**
	 * Load the current Tomcat settings.
	 * @return
	 */
	public boolean loadTomcatSettings(Map<String, String> settings);

	/**
	 * Modify the Tomcat settings file.
	 * @param
	 * @return
	 */
	public boolean modifyTomcatSettings(Map<String, String> modifications);

	/**
	 * Change the UID of the user that's going to be used to create Database backups.
	 * @param newUID
	 * @return
	 */
	public int changeUIDTo(int newUID);


}
