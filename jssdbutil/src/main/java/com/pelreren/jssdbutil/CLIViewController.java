/*
 * Drives a database backup utility from the command line: the constructor picks an OS handler,
 * loads the XML settings, resolves the backup folder and builds the scheduler, database info,
 * backup and restore drivers. parseArgs then turns the arguments into a lowercased flag map, makes
 * sure the mysql binaries can be found, and sends the first argument, used as a verb, to one
 * handler method. Each handler applies the connection flags to the shared JSSDBInfo and checks
 * that a connection works before backing up, restoring or changing the daily schedule. Schedule
 * changes go through schedule(), which calls the scheduler and writes the result back to the
 * settings file. Errors go through fatalError, which ends the process.
 */
package com.pelreren.jssdbutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The CLIViewController is responsible for tasks relating to the command line.
 *
 */
public class CLIViewController implements ViewController
{
	/**
	 * Chosen in the constructor from the os.name property; later calls assume it is set, because
	 * an unknown OS ends the process first.
	 */
	private JSSDBUtilityOSHandler oshandler;
    private JSSDBUtilitySettings settings;
	private JSSDBUtilityScheduler scheduler;
	private JSSDBInfo dbInfo;
	private BackupDriver backup;
	private RestoreDriver restore;
	
	/**
	 * Stays false while the constructor builds its collaborators, so any saveSchedule call made
	 * before then does nothing; it is set to true just before the first credential check.
	 */
	private boolean saveSettings;
	
	/**
	 * In-memory schedule flag read by isScheduled(); the handlers use it to choose between
	 * schedule and reschedule and to decide whether there is anything to unschedule.
	 */
	private boolean isScheduled;
	private boolean deleteOld;
	private String scheduledBackupPath;
	/**
	 * Hour of day from 0 to 23, defaulting to 3; schedule() converts it through
	 * JSSDBUtilityScheduler.hourMenuToSetting before it is passed on or stored.
	 */
	private int backupHour;
	/**
	 * Age limit in days for old backups; schedule() only sends it to the scheduler when deleteOld
	 * is true and sends "0" otherwise.
	 */
	private int deleteOlderThan;
    
	/**
	 * Null until the constructor creates it, so messages printed before that point, such as the
	 * version banner, go only to the console.
	 */
	private Logger log = null;
	/**
	 * Initializes a new instance of <code>CLIViewController</code>.
	 */
	public CLIViewController()
	{
		super();
		
		// Runs before the logger exists, so this banner is printed but not logged.
		printVersion();
		
		// Set up some defaults
		saveSettings = false;
		isScheduled = false;
		backupHour = 3;
		deleteOlderThan = 0;
		
		// Matching is done on lowercase substrings, so "Mac OS X" takes the first branch and any
		// name containing "win" falls through to the Windows handler.
		String osname = System.getProperty("os.name").toLowerCase();
		
		if (osname.indexOf("mac") >= 0) {
			oshandler = new MacOSXHandler();
		}
		else if (osname.indexOf("linux") >= 0 || osname.indexOf("nix") >= 0) {
			oshandler = new LinuxHandler();
		}
		else if (osname.indexOf("win") >=0 ) {
			oshandler = new WindowsHandler();
		}
		else {
			// fatalError exits the process, so the setController call below never runs on an
			// unrecognised OS.
			fatalError("Unable to determine host OS");
		}
		
		oshandler.setController(this);
		
		
		
		try {
			this.settings = new JSSDBUtilitySettings(this, Main.getJarParentPath() + "/JSSDBUtilityConfig.xml");
		} catch (FileNotFoundException e) {
			this.fatalError("Could not open the settings file, " + Main.getJarParentPath() + "/JSSDBUtilityConfig.xml" + " - " + e.getLocalizedMessage());
		}
		
		// The backup folder is chosen in this order: the saved backupPath setting, then the OS
		// default, then the user's home folder if the default does not exist or cannot be written
		// to.
		this.scheduledBackupPath = settings.getSetting("backupPath");
		if (this.scheduledBackupPath == null || this.scheduledBackupPath.equals("")) {
			this.scheduledBackupPath = oshandler.getDefaultBackupPath();
			File myFile = new File(oshandler.getDefaultBackupPath());
			if (!myFile.exists() || !myFile.canWrite()) {
				this.scheduledBackupPath = System.getProperty("user.home");
			}
		}
		
		log = new Logger(this, oshandler.getLogsPath());
		
		scheduler = new JSSDBUtilityScheduler(this, oshandler);
		dbInfo = new JSSDBInfo(settings);
	    dbInfo.loadDBInfo(oshandler.getJSSPaths());
		backup = new BackupDriver(this, oshandler, dbInfo);
		restore = new RestoreDriver(this, oshandler);
		
		// From here on, setters that call saveSchedule also push the schedule to the scheduler and
		// to the settings file.
		saveSettings = true;
		// Records on dbInfo whether the stored connection details work; schedule(true) refuses to
		// enable backups until this flag is true.
		verifyCredentials();
	}
	
	
	/**
	 * Parses the command line arguments.
	 * @param args Arguments to parse
	 * @return true if successful, false otherwise
	 */
	public boolean parseArgs(String[] args)
	{
		Map<String, String> myMap = new TreeMap<String, String>();
		
		String verb = "";
		
		// Only tokens starting with "-" become keys, with the dash removed and the name
		// lowercased; a bare token such as the verb is skipped. For example, backup -saveBackupTo
		// /tmp -auto gives {savebackupto=/tmp, auto=""}.
		for (int i = 0; i < args.length; i++) {
			String key = args[i].toLowerCase();
			String value = "";
			if (key.startsWith("-")) {
				key = key.substring(1);
				
				// The pass and auto flags take no value, and a flag in last position gets an empty
				// value; any other flag takes the next argument as its value and the loop skips
				// past it.
				if ((key.equals("pass") || key.equals("auto")) || i + 1 == args.length) {
					myMap.put(key, value);
					continue;
				}
				else {
					i++;
					value = args[i];
					myMap.put(key, value);
				}
			}
		}
		
		// The mysql binaries are located before any verb runs, including help and version, so
		// every path through here needs them or ends the process.
		if (!verifyMySQL(myMap)) {
			return false;
		}
		
		if (args.length == 0) {
			printStatus();
		}
		else {
			// The verb has to be the first argument and must match in lowercase, unlike the flag
			// names, which are lowercased before they are compared.
			verb = args[0];
			if (verb.equals("version")) {
				reportStatus("version=" + this.getClass().getPackage().getImplementationVersion());
			}
			else if (verb.equals("help")) {
				if (args.length == 1) {
					printHelp(null);
				}
				else {
					// The second argument is taken as the help topic, whether or not it starts
					// with a dash.
					printHelp(args[1]);
				}
			}
			else if (verb.equals("backup")) {
				return handleBackup(myMap);
			}
			else if (verb.equals("restore")) {
				return handleRestore(myMap);
			}
			else if (verb.equals("schedule")) {
				return handleSchedule(myMap);
			}
			else if (verb.equals("unschedule")) {
				return handleUnschedule(myMap);
			}
			else if (verb.equals("upgrade")) {
				return handleUpgrade(myMap);
			}
			else {
				reportError(verb + " is not a recognized verb.");
				printHelp(null);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Backs up to -saveBackupTo or to the configured backup folder, checks the credentials, runs
	 * the backup driver and prints how long it took. A failed backup ends the process instead of
	 * returning false.
	 */
	protected boolean handleBackup(Map<String, String> myMap) {
		File    myFile			= null;
		String  path    		= null;
		boolean automatic		= false;
	    
		try {
			if (myMap.containsKey("savebackupto")) {
				// The given path has to be an existing, writable directory; it is stored in
				// canonical form, and if getCanonicalPath throws an IOException the catch below
				// falls back to the configured backup folder.
				if ((myFile = new File(myMap.get("savebackupto"))).exists() && myFile.isDirectory() && myFile.canWrite()) {
		    		path = myFile.getCanonicalPath();
		    	}
				else {
					fatalError("Invalid backup path: " + myMap.get("savebackupto"));
				}
			}
			else {
				path = getBackupPath();
			}
			
			// The auto flag is passed to doBackup unchanged.
			if (myMap.containsKey("auto")) {
				automatic = true;
			}
		}
		catch(IOException e) {
			path = getBackupPath();
		}
		
		if (!verifyCredentials(myMap))
		{
			printFailedDBConnection();
			return false;
		}
		
		// Zero is passed to doBackup when -deleteBackupsOlderThanDays is absent.
		int deleteFolder = 0;
		if (myMap.containsKey("deletebackupsolderthandays")) {
			deleteFolder = Integer.parseInt(myMap.get("deletebackupsolderthandays"));
		}
		
		long start = System.currentTimeMillis();
		
		if (!backup.doBackup(path, deleteFolder, automatic)) {
			fatalError("Encountered an error while attempting to backup the JSS database");
		}
		else {
			// Elapsed milliseconds become whole seconds, then whole minutes and hours. For 125 s,
			// minutes is 2 and hours 0, which gives "2 minutes " and then 125 - 120 = 5 seconds,
			// so the message reads "2 minutes 5 seconds".
			long seconds = Math.round((System.currentTimeMillis() - start) / 1000);
			String timeString = "";
			long minutes = Math.round(seconds / 60);
			long hours = Math.round(minutes / 60);
			
			if (hours > 0) {
				timeString += String.valueOf(hours) + " hour" + (hours > 1 ? "s" : "") + " ";
				minutes -= hours * 60;
			}
			
			if (minutes > 0) {
				timeString += String.valueOf(minutes) + " minute" + (minutes > 1 ? "s" : "") + " ";
				seconds -= minutes * 60;
			}
			
			// When nothing has been added yet, for example a backup that took under one second,
			// the seconds part is still written so the message is never empty.
			if (seconds > 0 || timeString.equals("")) {
				timeString += String.valueOf(seconds) + " second" + (seconds > 1 ? "s" : "") + " ";
			}
			
			reportStatus("Backup completed in " + timeString.trim());
		}
		
		return true;
	}
	
	/**
	 * Restores the file named by -file after the credential check and a check for other database
	 * sessions, then prints the elapsed time and a reminder to restart Tomcat.
	 */
	protected boolean handleRestore(Map<String, String> myMap) {
		String File = null;
		
		if (!verifyCredentials(myMap))
		{
			printFailedDBConnection();
			return false;
		}
		else if (!myMap.containsKey("file") || myMap.get("file").equals("")) {
			fatalError("You must specify the backup file to restore using the -file parameter.");
		}
		else {
			File = myMap.get("file");
			if (!(new File(File).exists())) {
				fatalError("The specified backup file \"" + File + "\" does not exist.");
			}
		}
		
		// The session running this query is also listed in information_schema.processlist, so a
		// count above one means another client is connected, most likely the running server.
		String response = new JSSDBDriver(dbInfo, oshandler).doQuery("SELECT COUNT(*) FROM information_schema.processlist");
		
		if (Integer.parseInt(response) > 1) {
			reportStatus("Connections > 1");
			// Declining the prompt stops the restore before any data is touched.
			if (!doYesNoPrompt("Warning: Additional connections to the JSS database have been detected which means the JSS may still be running. Performing a database restore while the JSS is running could result in data loss. Are you sure you want to continue?"))
			{
				return false;
			}
		}
		
		long start = System.currentTimeMillis();
		
		if (restore.doRestore(File, dbInfo)) {
			// Uses the same hours, minutes and seconds formatting as handleBackup.
			long seconds = Math.round((System.currentTimeMillis() - start) / 1000);
			String timeString = "";
			long minutes = Math.round(seconds / 60);
			long hours = Math.round(minutes / 60);
			
			if (hours > 0) {
				timeString += String.valueOf(hours) + " hour" + (hours > 1 ? "s" : "") + " ";
				minutes -= hours * 60;
			}
			
			if (minutes > 0) {
				timeString += String.valueOf(minutes) + " minute" + (minutes > 1 ? "s" : "") + " ";
				seconds -= minutes * 60;
			}
			
			if (seconds > 0 || timeString.equals("")) {
				timeString += String.valueOf(seconds) + " second" + (seconds > 1 ? "s" : "") + " ";
			}
			
			
			reportStatus("Restore completed in " + timeString.trim());
			reportStatus("You must restart Tomcat in order to complete the database restore.");
		}
		
		return true;
		
	}
	
	/**
	 * Sets the backup hour, an optional folder and optional old-backup deletion, then enables the
	 * daily schedule. The credential check has to succeed before schedule(true) is called, because
	 * schedule refuses to enable without a verified connection.
	 */
	protected boolean handleSchedule(Map<String, String> myMap) {
		String action = "schedule";
		// Chosen before anything changes, so the final message says "rescheduled" when a schedule
		// was already active.
		if (isScheduled()) {
			action = "reschedule";
		}
		
		if (myMap.containsKey("hour")) {
			String hourText = myMap.get("hour");
			// Only unsigned digit strings get past this check, so "-1" or "3am" ends the process.
			if (!isNumber(hourText)) {
				fatalError("The -hour parameter requires an integer value but received: " + hourText);
			}
			
			
			int hour = Integer.parseInt(myMap.get("hour"));
			if (myMap.get("hour").toLowerCase().equals("midnight")) {
				hour = 0;
			}
			else if (myMap.get("hour").toLowerCase().equals("noon")) {
				hour = 12;
			}
			
			// A value such as "24" or "99" passes the digit check but is rejected here.
			if (hour < 0 || hour > 23) {
				fatalError("Invalid hour setting.  Valid settings: 0 - 23");
			}
			backupHour = hour;
		}
		else {
			// hour is required
			fatalError("You must specify the hour using the -hour parameter.");
		}
		
		File myFile = null;
		try {			
			if (myMap.containsKey("scheduledbackuppath")) {
				// As in handleBackup, the folder must exist, be a directory and be writable; an
				// IOException while getting its canonical path keeps the current backup folder.
				if ((myFile = new File(myMap.get("scheduledbackuppath"))).exists() && myFile.isDirectory() && myFile.canWrite()) {
			    		scheduledBackupPath = myFile.getCanonicalPath();
				}
				else {
					fatalError("Invalid backup path: " + myMap.get("scheduledbackuppath"));
				}
			}
		}
		catch(IOException e) {
			scheduledBackupPath = getBackupPath();
		}
		
		if (myMap.containsKey("deletebackupsolderthandays")) {
			String daysText = myMap.get("deletebackupsolderthandays");
			if (!isNumber(daysText)) {
				fatalError("The -deleteBackupsOlderThanDays parameter requires an integer value but received: " + daysText);
			}
			deleteOld = true;
			// setDeleteOldBackupsIndex also calls saveSchedule, which applies the current enabled
			// state through schedule() right away, before the explicit schedule(true) call below.
			setDeleteOldBackupsIndex(Integer.parseInt(myMap.get("deletebackupsolderthandays")));
		}
		else
		{
			deleteOld = false;
		}
		
		if (!verifyCredentials(myMap)) {
			printFailedDBConnection();
			return false;
		}
		
		// schedule(true) returns false when the scheduler fails, and also when the connection is
		// not verified.
		if (!schedule(true))
		{
			fatalError("Unable to " + action + " the daily backups");
		}
		else
		{
			String timeString = "";
			if (backupHour == 0) {
				timeString = "Midnight";
			}
			else if (backupHour == 12) {
				timeString = "Noon";
			}
			else {
				// Hours other than 0 and 12 are printed without padding, for example 15 prints
				// "15:00" and 3 prints "3:00".
				timeString = String.valueOf(backupHour) + ":00";
			}
			
			
			reportStatus("Successfully " + action + "d the daily backups for " + timeString);
		}
		
		return true;
	}
	
	/**
	 * schedule(false) does not need a verified connection, so unscheduling works without any
	 * credential flags.
	 */
	protected boolean handleUnschedule(Map<String, String> myMap) {
		if (!isScheduled()) {
			reportStatus("Nothing to unschedule");
		}
		else if (!schedule(false)) {
			fatalError("Unable to unschedule the daily backups");
		}
		else {
			reportStatus("Successfully unscheduled the daily backups");
		}
		
		return true;
	}
	
	/**
	 * Moves an older backup schedule to the current one. It looks for the old script in root's
	 * crontab on Linux, adds an "auto-" prefix to existing dump files, removes the old schedule
	 * and script, and schedules again with the current state.
	 */
	protected boolean handleUpgrade(Map<String, String> myMap) {
		File oldScript = new File(oshandler.getBackupScriptPath());
		boolean hasOldSched = false;
		
		if (oshandler instanceof LinuxHandler) {
			Runtime rt = Runtime.getRuntime();
			Process p = null;
			try {
				// Lists root's crontab; a line that mentions the old backup script path marks an
				// old schedule.
				p = rt.exec(new String[] {"crontab","-lu","root"});
				BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				String line = null;
				// Reading continues while the crontab process is still running, even when readLine
				// returns null, and stops at the first matching line.
				while ((line = r.readLine()) != null || Main.isRunning(p)) {
					if (line != null) {
						if (line.contains(oshandler.getBackupScriptPath())) {
							hasOldSched = true;
							break;
						}
					}
				}
			} catch(Exception e) {}
		}
		
		// When neither the current flag nor the old crontab entry shows a schedule, there is
		// nothing to move and nothing is changed.
		if (!isScheduled() && !hasOldSched) {
			return true;
		}
		
		File backupFolder = new File(getBackupPath());
		
		if (backupFolder != null) {
			File[] backups = backupFolder.listFiles(
			new FilenameFilter() {
				@Override
				public boolean accept(File f, String name) {
					// Picks .sql and .sql.gz files that do not have the prefix yet, so running
					// this again does not rename them twice, for example jss.sql.gz becomes
					// auto-jss.sql.gz.
					return (name.endsWith(".sql") || name.endsWith(".sql.gz")) && !name.startsWith("auto-");
				}
			});
			
			if (backups != null) {
				for (File b : backups) {
					b.renameTo(new File(b.getParent() + "/auto-" + b.getName()));
				}
			}
		}
		
		if (!oshandler.unscheduleOld()) {
			fatalError("Failed to upgrade old schedule");
		}
		
		if (oldScript.exists()) {
			oldScript.delete();
			// When the old script was present, deletion of backups older than 7 days is turned on.
			deleteOld = true;
			setDeleteOldBackupsIndex(7);
		}
		
		// The credentials are checked first so that schedule can re-enable backups; the enabled
		// state passed on is the current isScheduled flag.
		if (!verifyCredentials() || !schedule(isScheduled())) {
			fatalError("Failed to reschedule daily backups");
		}
		
		reportStatus("Successfully upgraded the daily back up schedule");
		
		return true;
	}
	
	/**
	 * Finds the mysql binaries by trying the saved mysqlPath setting, then each candidate path
	 * from the OS handler, then the -mysqlPath flag. Whichever path works is saved back to the
	 * settings. Returns true, or ends the process when nothing is found.
	 */
	protected boolean verifyMySQL(Map<String, String> myMap) {
		String mysqlPath = settings.getSetting("mysqlPath");
		if (mysqlPath != null)
		{
	        oshandler.setMySQLBinPath(mysqlPath);
		}
        
        if (!oshandler.foundBinaries())
		{
            for (String path : oshandler.getMySQLBinPaths())
			{
                oshandler.setMySQLBinPath(path);
	            if (oshandler.foundBinaries()) {
	                break;
                }
            }
			
            if (!oshandler.foundBinaries())
			{
				File file = null;
				if (myMap.containsKey("mysqlpath") && (file = new File(myMap.get("mysqlpath"))) != null)
				{
					if(!file.exists())
					{
						// When the given path does not exist, its parent directory is tried
						// instead, for example /usr/local/mysql/bin/missing becomes
						// /usr/local/mysql/bin.
						file = file.getParentFile();
					}
					oshandler.setMySQLBinPath(file.getPath());
				}
                else
    			{
    	            fatalError("The JSS Database Utility must be launched on a system with MySQL installed.  If MySQL is already installed, you must specify the location of MySQL using the -mysqlPath flag.");
    			}
				
				if (!oshandler.foundBinaries())
				{
					reportError("The mysql and mysqldump binaries do not appear to be present at:\n" + myMap.get("mysqlpath"));
			        reportError("An example of a valid path on Mac OS X and Linux: \n\t/usr/local/mysql/bin/");
		            reportError("An example of a valid path on Windows: \n\tC:\\Program Files\\MySQL\\MySQL Server 5.1\\bin\\");
			        // Exits directly after printing several error lines, because fatalError would
			        // print only one message.
			        System.exit(1);
				}
            }
        }
        
		boolean verified = true;
		
		// The path is saved so later runs find the binaries at the first step.
		settings.setSetting("mysqlPath", oshandler.getMySQLBinPath());
		
		return verified;
	}
	
	/**
	 * Copies any connection flags onto the shared dbInfo, which keeps the values for later
	 * schedule calls, then tries to connect.
	 */
	protected boolean verifyCredentials(Map<String, String> myMap) {
		if (myMap.containsKey("server")) {
			dbInfo.setServerName(myMap.get("server"));
		}
		
		if (myMap.containsKey("port")) {
			dbInfo.setServerPort(myMap.get("port"));
		}
		
		if (myMap.containsKey("database")) {
			dbInfo.setDataBaseName(myMap.get("database"));
		}
		
		if (myMap.containsKey("user")) {
			dbInfo.setDataBaseUser(myMap.get("user"));
		}
		
		if (myMap.containsKey("clearpass")) {
			dbInfo.setDataBasePassword(myMap.get("clearpass"));
		}
		
		// Checked after -clearpass, so a password typed at the console prompt replaces one given
		// on the command line.
		if (myMap.containsKey("pass")) {
			char[] tempPass = System.console().readPassword("Database Password: ");
			if (tempPass != null) {
				String pass = new String(tempPass);
				if (pass != null) {
					dbInfo.setDataBasePassword(pass);
				}
			}
		}
		
		// An empty or missing port falls back to 3306, the MySQL default port.
		if (dbInfo.getServerPort() == null || dbInfo.getServerPort().equals("")) {
			dbInfo.setServerPort("3306");
		}
		
		return verifyCredentials();
	}
	
	/**
	 * Records the outcome on dbInfo, so schedule(true) can later tell whether the current
	 * connection details have worked.
	 */
	protected boolean verifyCredentials() {
		boolean verified = dbInfo.tryConnect(oshandler, true);
		dbInfo.setVerified(verified);
		return verified;
	}
	
	/**
	 * Prints the connection details that failed and then exits through fatalError.
	 */
	public void printFailedDBConnection() {
		reportError("Unable to connect to the database.");
		printCredentials();
		fatalError("Please verify and set your database connection information.");
	}

	
	public void printCredentials()
	{
		reportStatus("Database Connection Information:");
		reportStatus(" Server: " + dbInfo.getServerName());
		reportStatus(" Port: " + dbInfo.getServerPort());
		reportStatus(" Database: " + dbInfo.getDataBaseName());
		reportStatus(" Username: " + dbInfo.getDataBaseUser());
		// The password is always masked, whatever its value.
		reportStatus(" Password: ********");
	}
	
	/*
	 * Schedule details
	 */
	public void printScheduleInfo()
	{
		reportStatus("Schedule Information:");
		// The leading space printed here indents the line that printStatus writes.
		System.out.print(" ");printStatus();
		reportStatus(" Saving backups to: " + scheduledBackupPath);
	}
	
	/**
	 * Prints command line help.
	 * @param verb Optional specific verb to print help for.
	 */
	public void printHelp(String verb)
	{
		String sudo = oshandler.getSudoText();
		String jarPath = Main.getJarPath();
		// The jar path is quoted when it contains a space, so the sample commands can be pasted
		// into a shell as printed.
		if (jarPath.contains(" ")) {
			jarPath = "\"" + jarPath + "\"";
		}
		
		if (verb == null || verb.equals("")) {
			// Print general help
			reportStatus("Usage: " + sudo + "java -jar " + jarPath + " [verb] [parameter1 <value1> parameter2 <value2>...]");
			reportStatus("");
			reportStatus("Valid verbs:");
			reportStatus("\tversion      Displays the application version number");
			reportStatus("\thelp         Displays help for each verb");
			reportStatus("\tbackup       Backs up the database");
			reportStatus("\trestore      Restores a database backup");
			reportStatus("\tschedule     Schedules backups for the database");
			reportStatus("\tunschedule   Removes the database backup schedule");
			reportStatus("");
			
			reportStatus("Launching the JSSDatabaseUtil.jar without an verb returns the current schedule status.");
			reportStatus("");
			reportStatus("To see the application version number, type: " + sudo + "java -jar " + jarPath + " version");
			reportStatus("");
			reportStatus("For help on a specific verb, type: " + sudo + "java -jar " + jarPath + " help <verb> ");
			reportStatus("Example usage: " + sudo + "java -jar " + jarPath + " help schedule");
		}
		else if (verb.equals("backup")) {
			reportStatus("This verb backs up the current database immediately.");
			reportStatus("");
			reportStatus("Usage: " + sudo + "java -jar " + jarPath + " backup [parameter1 <value1> parameter2 <value2>...]");
			reportStatus("");
			reportStatus("Valid parameters:");
            reportStatus("\t-saveBackupTo <path>                    Sets the path to the directory where you want to save the backup");
            reportStatus("\t                                        If you do not specify a backup path, the backup is saved to " + getBackupPath() + ".");
			reportStatus("\t-server <database server address>       Specifies the host name or IP address of the database server");
			reportStatus("\t-port <database port>                   Specifies the port for the database server");
			reportStatus("\t-database <database name>               Specifies the database name\t");
			reportStatus("\t-user <database user>                   Specifies the database user name");
			reportStatus("\t-pass                                   This parameter does not accept a value. It prompts you to enter the password to the MySQL database.");
			reportStatus("");
			reportStatus("The JSS Database Utility saves a backup of the current database in the specified backup location.");
			reportStatus("");
			reportStatus("Example usage: " + "sudo java -jar /Library/JSS/bin/JSSDatabaseUtil.jar backup -saveBackupTo /Library/JSS/Backups/Database/");
		}
		else if (verb.equals("restore")) {
			reportStatus("This verb restores a database backup.");
			reportStatus("");
			reportStatus("Usage: " + sudo + "java -jar " + jarPath + " restore -file <filename> [parameter1 <value1> parameter2 <value2>...]");
			reportStatus("");
			reportStatus("Valid parameters:");
            reportStatus("\t-file <filename>                        Specifies the backup that you want to restore. The backup file must have a .sql or .sql.gz file extension.");
			reportStatus("\t-server <database server address>       Specifies the host name or IP address of the database server");
			reportStatus("\t-port <database port>                   Specifies the port for the database server");
			reportStatus("\t-database <database name>               Specifies the database name\t");
			reportStatus("\t-user <database user>                   Specifies the database user name");
			reportStatus("\t-pass                                   This parameter does not accept a value. It prompts you to enter the password to the MySQL database.");
			reportStatus("");
			reportStatus("The JSS Database Utility replaces the current database with the one that you restored.");
			reportStatus("");
			reportStatus("Example usage: " + sudo + "java -jar " + jarPath + "  restore -file backup.sql.gz");
		}
		else if (verb.equals("schedule")) {
			reportStatus("This verb schedules daily backups.");
			reportStatus("");
			reportStatus("Usage: " + sudo + "java -jar " + jarPath + " schedule -hour <number> [parameter1 <value1> parameter2 <value2>...]");
			reportStatus("");
			reportStatus("Valid parameters:");
			reportStatus(" \t-hour                                   Specifies the hour of the day that backups will occur. The value that you enter must be a number between 0 and 23.");
			reportStatus("\t-scheduledBackupPath <path>             Sets the path to the directory where you want to save scheduled backups");
            reportStatus("\t                                        If you do not specify a backup path, the backup is saved to " + getBackupPath() + ".");
			reportStatus("\t-deleteBackupsOlderThanDays <number>    Deletes backups older than the specified number of days. The value that you enter must be a number greater than zero. Deletion is only enabled if you include this parameter.");
			reportStatus("\t-server <database server address>       Specifies the host name or IP address of the database server");
			reportStatus("\t-port <database port>                   Specifies the port for the database server");
			reportStatus("\t-database <database name>               Specifies the database name");
			reportStatus("\t-user <database user>                   Specifies the database user name");
			reportStatus("\t-pass                                   This parameter does not accept a value. It prompts you to enter the password to the MySQL database.");
			reportStatus("");
			reportStatus("The JSS Database Utility creates backups daily at the specified time and saves them in the specified location. If you included -deleteBackupsOlderThanDays <number>, backups older than the specified number of days are deleted when the scheduled backups occur.");
			reportStatus("");
			reportStatus("Example usage: " + sudo + "java -jar " + jarPath + " schedule -hour 3 -scheduledBackupPath /Library/JSS/Backups/Database/ -deleteBackupsOlderThanDays 7");
			
		}
		else if (verb.equals("unschedule")) {
			reportStatus("This verb stops the daily backup schedule.");
			reportStatus("");
			reportStatus("Usage: " + sudo + "java -jar " + jarPath + " unschedule");
		}
		else {
			reportError("No such verb: " + verb);
			reportStatus("");
			// An unknown topic prints the error followed by the general help.
			printHelp(null);
		}
	}
	
	/**
	 * Prints the application version number.
	 */
	public void printVersion()
	{
		reportStatus("JSS Database Utility " + this.getClass().getPackage().getImplementationVersion());
	}
	
	/**
	 * Prints the user-friendly schedule settings.
	 */
	public void printStatus()
	{
		String status;
		if (isScheduled()) {
			String hourString = "Back-up scheduled for ";
			
			if (backupHour == 0) {
				hourString += "Midnight";
			}
			else if (backupHour == 12) {
				hourString += "Noon";
			}
			else {
				if (backupHour < 10) {
					hourString += "0";
				}
				
				hourString += String.valueOf(backupHour) + ":00";
			}
			
			status = hourString;
		}
		else
		{
			status = "No back-up scheduled";
		}
		
		reportStatus(status);
	}

	
	/* ViewController interface methods */
	
	@Override
	public String getBackupPath()
	{
		return this.scheduledBackupPath;
	}
	
	/**
	 * Determines whether the background schedule is set.
	 * @return <code>true</code> if the database backup schedule is set
	 */
	@Override
	public boolean isScheduled()
	{
		return this.isScheduled;
	}
	
	/**
	 * If <code>isScheduled</code> is <code>true</code>, the backup
	 * schedule is enabled. If <code>isScheduled</code> is <code>false</code>,
	 * the backup schedule is disabled.
	 * 
	 * @param isScheduled <code>true</code> to enable the backup schedule, or
	 * <code>false</code> to disable the backup schedule
	 */
	@Override
	public void setIsScheduled(boolean isScheduled)
	{
		this.isScheduled = isScheduled;
	}
	
	/**
	 * If <code>isScheduled</code> is <code>true</code>, the backup
	 * schedule is enabled. If <code>isScheduled</code> is <code>false</code>,
	 * the backup schedule is disabled. <code>deleteFolder</code> determines
	 * whether files are deleted from the backup folder. Any file older than
	 * <code>deleteFolderOlderThan</code> days will be deleted.
	 * 
	 * @param isScheduled <code>true</code> to enable the backup schedule, or
	 * <code>false</code> to disable the backup schedule
	 * @param deleteFolder <code>true</code> to delete files from the backup
	 * folder, or <code>false</code> not to delete files from the backup folder
	 * @param deleteFolderOlderThan number of days old a file must be in order
	 * to delete it. Use <code>deleteFolderOlderThan</code> in combination with
	 * <code>deleteFolder</code>.
	 */
	@Override
	public void setIsScheduled(boolean isScheduled, boolean deleteFolder, int deleteFolderOlderThan)
	{
		// Sets the deletion flag before the index setter, which triggers saveSchedule, so the
		// saved schedule uses the new flag.
		this.setIsScheduled(isScheduled);
		this.deleteOld = deleteFolder;
		this.setDeleteOldBackupsIndex(deleteFolderOlderThan);
	}
	
	/**
	 * Sets the hour of the day in which to run the backup.
	 * @param hourIndex the hour of the day
	 */
	@Override
	public void setHourIndex(int hourIndex)
	{
		this.backupHour = hourIndex;
		// With saveSettings true, this pushes the new hour to the scheduler at once.
		saveSchedule();
	}
	
	/**
	 * Sets the number of days (as an index) to use when determining which
	 * backup files to remove.
	 * @param daysIndex the number of days
	 */
	@Override
	public void setDeleteOldBackupsIndex(int daysIndex)
	{
		this.deleteOlderThan = daysIndex;
		saveSchedule();
	}
	/**
	 * Save the scheduler.
	 */
	@Override
	public void saveSchedule(){
		if( saveSettings ) {
			// Applies the current enabled state again, so a settings change takes effect without
			// changing whether backups are on.
			schedule(isScheduled());
		}
	}
	/**
	 * Enables or disables the backup schedule.
	 * @param enable <code>true</code> to enable, <code>false</code> to disable
	 * @return <code>true</code> if successful, <code>false</code> otherwise
	 */
	@Override
	public boolean schedule(boolean enable)
	{
		// Enabling requires a verified connection, but disabling does not.
		if (enable && !dbInfo.isVerified())
		{
			return false;
		}
		
		boolean scheduledOk = scheduler.schedule(
					enable,
					JSSDBUtilityScheduler.hourMenuToSetting(backupHour),
					(deleteOld ? Integer.toString(deleteOlderThan) : "0"));
		
		// Stores "scheduled" as true only when enabling was asked for and the scheduler succeeded,
		// so a failed enable is saved as off.
		setScheduleSettings(
                enable && scheduledOk,
                JSSDBUtilityScheduler.hourMenuToSetting(backupHour),
                Boolean.toString(deleteOld),
                Integer.toString(deleteOlderThan));
		settings.saveAllSettings();
			
		return scheduledOk;
	}
	
	/**
	 * Stores the backup schedule and the backup path in the settings and
	 * saves them.
	 * @param enabled <code>true</code> to enable, <code>false</code> to disable
	 * @param hours the hour setting for the backups
	 * @param deleteOld <code>"true"</code> to enable deletion of old
	 * backups, <code>"false"</code> not to delete old backups
	 * @param daysOld number of days to keep old backups
	 */
	@Override
	public void setScheduleSettings(boolean enabled, String hours, String deleteOld, String daysOld)
	{
		settings.setScheduleSetting("scheduled", Boolean.valueOf(enabled).toString());
		settings.setScheduleSetting("hours", hours);
		settings.setScheduleSetting("deleteOld", deleteOld);
		settings.setScheduleSetting("deleteOlderThanDays", daysOld);
		settings.setSetting("backupPath", this.scheduledBackupPath);
		
		settings.saveAllSettings();
	}
	
	/**
	 * Returns the value of <code>key</code> in the schedule settings.
	 * @param key the key to look up
	 * @return the value of <code>key</code>
	 */
	@Override
	public String getScheduleSetting(String key)
	{
		return settings.getScheduleSetting(key);
	}
    
	/**
	 * Prints a status message to the user
	 * @param message Message to print
	 */
	@Override
	public void reportStatus(String message) {
		System.out.println(message);
        // The null check lets messages be printed before the logger is created, for example during
        // construction.
        if (log != null) {
            log.writeToLog(message);
        }
	}
	
	/**
	 * Prints an error message to the user
	 * @param message Error message to print
	 */
	@Override
	public void reportError(String message) {
		// The console line gets an "Error: " prefix, but the log gets the plain message.
		System.err.println("Error: " + message);
        if (log != null) {
            log.writeToLog(message);
        }
	}

	/**
	 * Prints an error message to the user and exits the program
	 * @param message Error message to print
	 */
	@Override
	public void fatalError(String message) {
		reportError(message);
		// Exits with status 1, so no code after a fatalError call in the caller runs.
		System.exit(1);
	}
	
	/**
	 * Displays the "busy" icon while actions are performed.
	 * Does nothing on the command line.
	 * @param busy
	 */
	@Override
	public void setBusy(boolean busy) {}
	
	/**
	 * Displays a message explaining that a connect attempt is being made.
	 * Does nothing on the command line.
	 * @param verifying
	 */
	@Override
	public void setVerifyingConnection(boolean verifying) {}
	
    /**
     * Accepts only strings made entirely of ASCII digits, so "007" passes while "", "-1" and "3.5"
     * fail.
     */
    private boolean isNumber(String text) {
        String IntegerPattern = "^\\d+$";
        if (Pattern.matches(IntegerPattern, text)) {
            return true;
        }
        
        return false;
    }
	
	/**
	 * Prompts user with a yes/no question. 
	 * @param question Question to ask the user
	 * @return <code>true</code> if the user answered yes, <code>false</code> otherwise	 */
	@Override
	public boolean doYesNoPrompt(String question) {
		
		System.out.println(question + " (y/n):");
		Scanner s = new Scanner(System.in);
		// Only the first character of the lowercased reply is checked, so "Yes" or "yep" counts as
		// yes and any other letter counts as no.
		char r = s.nextLine().toLowerCase().charAt(0);
		if (r == 'y') {
			return true;
		}
		
		return false;
	}	
}
