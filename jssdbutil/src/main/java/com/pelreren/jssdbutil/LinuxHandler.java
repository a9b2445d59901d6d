package com.pelreren.jssdbutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileNameExtensionFilter;

public class LinuxHandler implements JSSDBUtilityOSHandler {

	/**
	 * Tried in this order by getTomcatServiceName, so "/etc/init.d/jamf.tomcat8" wins over
	 * "jamf.tomcat7" when both exist.
	 */
	public static final String[] SUPPORTED_TOMCAT_VERSIONS = {"8","7"};
	public static final String TOMCAT_SERVICE_PATH = "/etc/init.d/jamf.tomcat";

	public static final String LINESEP = System.getProperty("line.separator");
	
	/**
	 * Set by the constructor and read by createTmpCrontab, by the crontab install commands and by
	 * the cleanup steps.
	 */
	public static String TMPCRONTAB_PATH ="";
	/**
	 * Empty means the bare command names are resolved through PATH; otherwise it is a directory
	 * without a trailing slash.
	 */
	public static String MYSQL_BIN_PATH = "";
			
	//Array of paths for tmpcrontab files to be tried in order.  Paths longer than 99 characters are skipped
	protected static final String[] TMPPATHS = {Main.getJarParentPath()+"tmpcrontab","/tmp/tmpcrontab","/root/tmpcrontab","./tmpcrontab"};  

	/**
	 * Reset by getLastError each time it is read, so a message is handed out only once.
	 */
	protected String lastError;
	protected FileNameExtensionFilter ff;
	protected ViewController controller;
	
	/**
	 * Constructor
	 */
	public LinuxHandler() {
		
		//Search the available paths and attempt to come up with a working crontab path
		for(String test : TMPPATHS) {
			try {
				// TMPCRONTAB_PATH is assigned before the test, so if every candidate fails it
				// keeps the last one of 99 characters or fewer, normally "./tmpcrontab".
				if(test.length() <= 99) {
					TMPCRONTAB_PATH = test;
					File testfile = new File(TMPCRONTAB_PATH);
					// A missing file that can be created is accepted at once; a creation failure
					// throws into the catch and moves on to the next path.
					if(!testfile.exists()) {
						testfile.createNewFile();
						break;
					}
					
					// An existing file is kept only if it is writable; otherwise the loop tries
					// the next path.
					if(testfile.canWrite()) {
						break;
					}
				}
			} catch (Exception e) {
				//This means we can't write to the file, continue to the next try.
			}
		}
		
		lastError = "";
		// Used as the file chooser filter for MySQL backups.
		ff = new FileNameExtensionFilter("MySQL Backups", "sql", "gz", "sql.gz");

	}

	public void setController(ViewController controller) { this.controller = controller; }

	/**
	 * Creates a new, empty temporary crontab file readable and writable only by its owner
	 * @return the newly created file
	 */
	private static File createTmpCrontab() throws IOException {
		File tmpcrontab = new File(TMPCRONTAB_PATH);
		// Deleting first lets createNewFile return true for a path that already existed; a false
		// result still means the file could not be made.
		tmpcrontab.delete();
		if(!tmpcrontab.createNewFile()) {
			throw new IOException("Unable to create temporary crontab file " + TMPCRONTAB_PATH);
		}
		// The first two calls clear read and write for everyone, and the last two give them back
		// to the owner alone, leaving owner read and write only.
		tmpcrontab.setReadable(false, false);
		tmpcrontab.setWritable(false, false);
		tmpcrontab.setReadable(true, true);
		tmpcrontab.setWritable(true, true);
		return tmpcrontab;
	}
	
	/**
	 * Schedules this utility to backup the database on a daily basis
	 * @param time - time to backup the database
	 * @param deleteAfter - number of days old to delete backups
	 * @return started - whether scheduling was successful
	 */
	public boolean schedule(String time, String deleteAfter) throws Exception {
		//Cleanup old jssdbutility schedules
		unschedule();
		
		// use crontab to accomplish the action
		Runtime r = Runtime.getRuntime();
		Process p = null;
		
		try {
			// List currently scheduled programs
			p = r.exec(new String[] { "crontab", "-lu", "root" });
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
			BufferedReader error = null;
			
			String lineCur = null;
			StringBuilder previousCrontab = new StringBuilder();
			
			//Read in the output of the crontab while the process is running
			while ((lineCur = output.readLine()) != null || Main.isRunning(p)) {
				if (lineCur != null) {
					previousCrontab.append(lineCur + LINESEP);
				}
			}
			
			StringBuilder errorString = new StringBuilder();
			error = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			// ready() collects only stderr lines already available, so this never blocks on an
			// empty stream.
			while (error.ready()) {
				errorString.append(error.readLine());
			}
			
			//If listing the crontab failed, start from an empty one
			if (p.exitValue() != 0) {
				// A failed listing, such as when root has no crontab, drops whatever was read, so
				// the new table holds just the backup line.
				previousCrontab = new StringBuilder();
			}
			
			// A deleteAfter of "0" leaves out the age flag. With time "2" and deleteAfter "7" this
			// appends: 0 2 * * * java -jar "<jar>" backup -auto -deleteBackupsOlderThanDays 7 2>&1
			// >> /dev/null. time fills the hour field, and the minute is fixed at 0.
			if(!deleteAfter.equals("0")) {
				previousCrontab.append("0 " + time + " * * * java -jar \"" + Main.getJarPath() + "\" backup -auto -deleteBackupsOlderThanDays "+deleteAfter+" 2>&1 >> /dev/null"+'\n');
			} else {
				previousCrontab.append("0 " + time + " * * * java -jar \"" + Main.getJarPath() + "\" backup -auto 2>&1 >> /dev/null"+'\n');
			}
			
			// Virtualize our changes
			FileWriter out = new FileWriter(createTmpCrontab());
			out.write(previousCrontab.toString());
			out.close();

			// Perform our modifications
			p = r.exec(new String[] { "crontab", "-u", "root", TMPCRONTAB_PATH });

			// Waiting lets crontab finish reading the file before it is deleted below.
			p.waitFor();
			
			// The temporary file is removed whether or not the install succeeded.
			File tmpcrontab = new File(TMPCRONTAB_PATH);
			if(tmpcrontab.exists()) {
				tmpcrontab.delete();
			}
			
			// The result is the exit status of the install command.
			if (p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ioe) {
			// Any exception is logged through Main.printDebug and reported as false.
			Main.printDebug("Error while attempting to schedule backups: "+ioe.getLocalizedMessage());
			return false;
		}
	}

	
	/**
	 * Cancels the backup scheduled by this utility (if previously scheduled)
	 */
	public boolean unschedule() {
		
		// use crontab to accomplish the action
		Runtime r = Runtime.getRuntime();
		Process p = null;
		try {
			// List currently scheduled programs
			p = r.exec(new String[] { "crontab", "-lu", "root" });
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
			BufferedReader error = null;
			String line = null;
			StringBuilder crontabList = new StringBuilder();
			// Drops every line that contains the jar path, which is what the entries written by
			// schedule contain.
			while ((line = output.readLine()) != null || Main.isRunning(p)) {
				if (line != null && !line.contains(Main.getJarPath())) {
					crontabList.append(line + LINESEP);
				}
			}
			
			StringBuffer errorString = new StringBuffer();
			error = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			while (error.ready()) {
				errorString.append(error.readLine());
			}
			
			if (p.exitValue() != 0) {
				// Without a crontab there is no schedule to remove.
				if (errorString.toString().startsWith("no crontab")) {
					return true;
				}
				// Any other listing failure leaves the list empty, which sends it down the branch
				// below that removes root's crontab.
				crontabList = new StringBuilder();
			}
			
			// Virtualize our changes
			if(crontabList.toString().equals("")) {
				p = r.exec(new String[] { "crontab", "-ru", "root"});
				p.waitFor();
			} else {
			
				FileWriter out = new FileWriter(createTmpCrontab());
				out.write(crontabList.toString());
				out.close();
				// Perform our modifications
				p = r.exec(new String[] { "crontab", "-u", "root", TMPCRONTAB_PATH });
				p.waitFor();
			}
			
			File file = new File(TMPCRONTAB_PATH);
			if(file.exists()) {
				file.delete();
			}
			
			// Also removes a helper script from the jar's directory if one is there.
			File schScript = new File(Main.getJarParentPath()+"/scheduleHelper.sh");
			if(schScript.exists()) {
				schScript.delete();
			}
			
			// Checks the exit status of whichever crontab command ran last, either the removal or
			// the install.
			if (p.exitValue() != 0) {
				return false;
			}

		} catch (Exception ioe) {
			return false;
		}
		return true;
	}

	public String getDefaultBackupPath() {
		return "/usr/local/jss/backups/database";
	}

	public String getBackupScriptPath() {
		return Main.getJarParentPath() + "/" + getBackupScriptName();
	}

	public String getDefaultMySQLPath() { return "mysql"; }
	public String getDefaultMySQLDumpPath() { return "mysqldump"; }
	
	public String getMySQLPath() { 
		// With MYSQL_BIN_PATH "/usr/bin" this returns "/usr/bin/mysql"; when it is empty it
		// returns plain "mysql".
		if("".equals(MYSQL_BIN_PATH)) {
			return getDefaultMySQLPath(); 
		} else {
			return MYSQL_BIN_PATH+"/mysql";
		}
	}
	public String getMySQLDumpPath() { 
		if("".equals(MYSQL_BIN_PATH)) {
			return getDefaultMySQLDumpPath(); 
		} else {
			return MYSQL_BIN_PATH+"/mysqldump";
		}
	}
	
	public String getMySQLBinPath() { return MYSQL_BIN_PATH; }
	
	/**
	 * Candidate directories, in order, for a caller to test as the MySQL bin path.
	 */
	public String[] getMySQLBinPaths() {		
		return new String[] {"/usr/local/mysql/bin","/usr/local/bin","/usr/bin"};
	}

	public void setMySQLBinPath(String path) { MYSQL_BIN_PATH = path; }
	
	public String getBackupScriptName() {
		return "backupDatabase.sh";
	}

	/**
	 * Succeeds only if both "mysql --version" and "mysqldump --version" exit with 0. A missing
	 * binary makes exec throw, and the method returns false.
	 */
	public boolean foundBinaries() {
		//Use the MySQL bin path if one is set
		Runtime r = Runtime.getRuntime();
		
		String mysqlbinpath = "";
		// With MYSQL_BIN_PATH "/usr/local/bin" the command becomes "/usr/local/bin/mysql
		// --version".
		if(!MYSQL_BIN_PATH.equals("")) {
			mysqlbinpath = MYSQL_BIN_PATH + "/";
		}
		try {
			//Test for MySQL client
			Process test = r.exec(mysqlbinpath+"mysql --version");
			test.waitFor();
			if(test.exitValue() == 0) {
				//Test for MySQL Dump
				Process test2 = r.exec(mysqlbinpath+"mysqldump --version");
				test2.waitFor();
				
				if(test2.exitValue() == 0) {
					return true;
				}
			}			
		} catch (Exception e) {
		}
		
		return false;
	}

	public ArrayList<String> getJSSPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("/usr/local/jss/tomcat/webapps/ROOT/WEB-INF/xml/DataBase.xml");
		return paths;
	}

	/**
	 * Returns the stored message and clears it, so a second call returns "".
	 */
	public String getLastError() {
		String ret = lastError;
		lastError = "";
		return ret;
	}

	public FileNameExtensionFilter getValidMySQLExtensionFilter() {
		return ff;
	}
	
	public String getSudoText() {
		return "sudo ";
	}
	
	public String getLogsPath() { return "/usr/local/jss/logs/"; }
	
	/**
	 * Removes old backup schedule. Also searches for old backup schedule and reports its hour to the controller.
	 * @return whether unscheduling was successful
	 */
	public boolean unscheduleOld() {
		
		// Deletes the lock file before rewriting the crontab.
		File oldlockfile = new File(Main.getJarParentPath()+"/jssdbutilcli.run");
		if(oldlockfile.exists()) {
			oldlockfile.delete();
		}
		
		// use crontab to accomplish the action
		Runtime r = Runtime.getRuntime();
		Process p = null;
		try {
			// List currently scheduled programs
			p = r.exec(new String[] { "crontab", "-lu", "root" });
			BufferedReader output = new BufferedReader(new InputStreamReader(p.getInputStream(),"UTF-8"));
			BufferedReader error = null;
			String line = null;
			StringBuilder crontab = new StringBuilder();
			
			while ((line = output.readLine()) != null || Main.isRunning(p)) {
				// Filters on the backup script path instead of the jar path, so this removes the
				// entries that run backupDatabase.sh.
				if (line != null && !line.contains(getBackupScriptPath())) {
					crontab.append(line + LINESEP);
				} else if (line != null) {
					// Takes the second space-separated field as the hour: "0 3 * * *
					// .../backupDatabase.sh" gives 3. A non-numeric field throws
					// NumberFormatException, and the method returns false.
					StringTokenizer toke = new StringTokenizer(line," ");
					toke.nextToken();
					String hour = toke.nextToken();
					controller.setHourIndex(Integer.parseInt(hour));
					controller.setIsScheduled(true);
				}
			}
			
			StringBuilder errorString = new StringBuilder();
			error = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			while (error.ready()) {
				errorString.append(error.readLine());
			}
			
			// Unlike unschedule, any listing failure, including having no crontab, ends in false.
			if (p.exitValue() != 0) {
				throw new Exception("Encountered an error when upgrading the automatic database backup schedule: "+errorString.toString());
			}
			
			// Virtualize our changes
			FileWriter out = new FileWriter(createTmpCrontab());
			out.write(crontab.toString());
			out.close();
			
			// Perform our modifications
			p = r.exec("crontab -u root "+TMPCRONTAB_PATH);
			p.waitFor();
			
			File file = new File(TMPCRONTAB_PATH);
			if(file.exists()) {
				file.delete();
			}
			
			File schScript = new File(Main.getJarParentPath()+"/scheduleHelper.sh");
			if(schScript.exists()) {
				schScript.delete();
			}
			
			if (p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ioe) {
			return false;
		}
		
	}

	public boolean restartMySQL() {
		Runtime r = Runtime.getRuntime();
		
		try {
			
			Process p = null;
			// Tries mysqld, then mysql.server, and otherwise runs the mysql script without
			// checking it; if that script is missing, exec throws and the method returns false.
			if(new File("/etc/init.d/mysqld").exists()) {
				p = r.exec("/etc/init.d/mysqld restart");
			} else if(new File("/etc/init.d/mysql.server").exists()) {
				p = r.exec("/etc/init.d/mysql.server restart");		
			} else {
				p = r.exec("/etc/init.d/mysql restart");
			}			
			p.waitFor();
			
			if(p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ioe) {
			return false;
		}

	}

	public boolean restartTomcat() {
		Runtime r = Runtime.getRuntime();
		
		try {
			// When no Tomcat script exists, the service name is "" and only " restart" is run;
			// canRestartTomcat reports that case.
			Process p = r.exec(getTomcatServiceName()+" restart");
			p.waitFor();
			
			if(p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception ioe) {
			return false;
		}

	}

	/**
	 * Checks the same three init scripts that restartMySQL chooses from.
	 */
	public boolean canRestartMySQL() {
		if(new File("/etc/init.d/mysql").exists()) {
			return true;
		}
		if(new File("/etc/init.d/mysqld").exists()) {
			return true;
		}
		if(new File("/etc/init.d/mysql.server").exists()) {
			return true;
		}
		return false;
	}

	public boolean canRestartTomcat() {
		// An empty service name gives new File(""), which does not exist, so the result is false.
		if(new File(getTomcatServiceName()).exists()) {
			return true;
		}
		return false;
	}

	/**
	 * The fixed locations are tried first, and then the MYSQL_HOME value is returned only if that
	 * path exists. null means none was found.
	 */
	public String getMySQLSettingsPath() {
		String[] choices = new String[] {"/etc/my.cnf", "/etc/mysql/my.cnf","/usr/local/mysql/data/my.cnf"};
		
		for(String choice : choices) {
			if(new File(choice).exists()) {
				return choice;
			}
		}
		
		//Search the environment for a MySQL Settings File
		try {
			String mysqlEnv = System.getenv("MYSQL_HOME");
			if((mysqlEnv != null) && (!mysqlEnv.equals(""))) {
				if(new File(mysqlEnv).exists()) {
					return mysqlEnv;
				}
			}
		} catch(Exception e) {
			return null;
		}
		
		return null;
	}

	public String getTomcatSettingsPath() {
		String[] choices = new String[] {"/usr/local/jss/tomcat/bin/catalina.sh"};
		
		for(String choice : choices) {
			if(new File(choice).exists()) {
				return choice;
			}
		}
		
		return null;
	}

	public boolean loadTomcatSettings(Map<String,String> settings) {
		try {
			// No catalina.sh gives a null path, so FileInputStream throws, the error is sent to
			// the controller, and the method returns false.
			FileInputStream fis = new FileInputStream(this.getTomcatSettingsPath());
			BufferedReader in = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
			String line = null;
			
			while((line = in.readLine()) != null) {
				line = line.trim();
				
				// Matches only trimmed lines that start with JAVA_OPTS=" and have a space before
				// the flag. It keeps just the digits: "JAVA_OPTS="$JAVA_OPTS -Xms512m -Xmx1024m""
				// stores Xms=512 and Xmx=1024, and a later matching line overwrites an earlier
				// one.
				Matcher m = Pattern.compile("JAVA_OPTS=\".* -Xms(\\d+).*").matcher(line);
				if(m.matches()) {
					settings.put("Xms",m.group(1));
				}
				
				m = Pattern.compile("JAVA_OPTS=\".* -Xmx(\\d+).*").matcher(line);
				if(m.matches()) {
					settings.put("Xmx", m.group(1));
				}
				
				m = Pattern.compile("JAVA_OPTS=\".* -XX:PermSize=(\\d+).*").matcher(line);
				if(m.matches()) {
					// The key keeps its trailing "=", and modifyTomcatSettings reads the map with
					// the same keys.
					settings.put("XX:PermSize=", m.group(1));
				}
				
				m = Pattern.compile("JAVA_OPTS=\".* -XX:MaxPermSize=(\\d+).*").matcher(line);
				if(m.matches()) {
					settings.put("XX:MaxPermSize=", m.group(1));
				}

			}
			
		} catch(Exception e) {
			controller.reportError("Encountered an error while loading the Tomcat settings:"+Main.LINESEP+e.getLocalizedMessage());
			return false;
		}


		return true;
	}

	/**
	 * Makes two passes over catalina.sh: the first records which flags already appear with an M or
	 * m unit, and the second rewrites values and inserts a line for any missing flags.
	 */
	public boolean modifyTomcatSettings(Map<String,String> settings) {
		FileInputStream fis = null;
		BufferedReader in = null;
		String line = null;
		boolean sawXms = false;
		boolean sawXmx = false;
		boolean sawPermSize = false;
		boolean sawMaxPermSize = false;
		boolean javaOptsAdded = false;
	
		try {
			fis = new FileInputStream(this.getTomcatSettingsPath());
			in = new BufferedReader(new InputStreamReader(fis,"UTF-8"));

			while((line = in.readLine()) != null) {
				line = line.trim();

				Matcher m = Pattern.compile("JAVA_OPTS=\".* -Xms(\\d+)[mM].*").matcher(line);
				if(m.find()) {
					sawXms = true;
				}

				m = Pattern.compile("JAVA_OPTS=\".* -Xmx(\\d+)[mM].*").matcher(line);
				if(m.find()) {
					sawXmx = true;
				}

				m = Pattern.compile("JAVA_OPTS=\".* -XX:PermSize=(\\d+)[mM].*").matcher(line);
				if(m.find()) {
					sawPermSize = true;
				}

				m = Pattern.compile("JAVA_OPTS=\".* -XX:MaxPermSize=(\\d+)[mM].*").matcher(line);
				if(m.find()) {
					sawMaxPermSize = true;
				}

			}

			// Builds a line only for the flags not seen. If only -Xmx was found, it becomes:
			// JAVA_OPTS="$JAVA_OPTS -Xms<Xms>M -XX:PermSize=<n>M -XX:MaxPermSize=<n>M".
			StringBuilder javaOptsString = new StringBuilder();
			javaOptsString.append("JAVA_OPTS=\"$JAVA_OPTS");
			if(sawXms == false) {
				javaOptsString.append(" -Xms"+settings.get("Xms")+"M");
			}
			if(sawXmx == false) {
				javaOptsString.append(" -Xmx"+settings.get("Xmx")+"M");
			}
			if(sawPermSize == false) {
				javaOptsString.append(" -XX:PermSize="+settings.get("XX:PermSize=")+"M");
			}
			if(sawMaxPermSize == false) {
				javaOptsString.append(" -XX:MaxPermSize="+settings.get("XX:MaxPermSize=")+"M");
			}
			javaOptsString.append("\""+Main.LINESEP);

			/* Go back to the top of the file and start parsing */
			fis = new FileInputStream(this.getTomcatSettingsPath());
			in = new BufferedReader(new InputStreamReader(fis,"UTF-8"));

			StringBuilder settingsStringBuffer = new StringBuilder();
			while((line = in.readLine()) != null) {
				line = line.trim();

				Matcher m;

				//If some settings are missing, add our own JAVA_OPTS line before the first JAVA_OPTS line
				if(javaOptsAdded == false) {
					if((sawXms == false) || (sawXmx == false) || (sawPermSize == false) || (sawMaxPermSize == false)) {
						Pattern p = Pattern.compile("JAVA_OPTS=.*");
						m = p.matcher(line);
						if(m.matches()) {
							javaOptsAdded = true;
							settingsStringBuffer.append(javaOptsString.toString());
						}
					}
				}

				//prevent altering commented lines
				if(!line.startsWith("#")) {
					//Check for the XMS setting and replace it with the new value
					if(line.contains("-Xms")) {
						m = Pattern.compile(".*-Xms(\\d+)[mM].*").matcher(line);
						if(m.find()) {
							// Only the digits are replaced, so the unit stays: "-Xms256m" with Xms
							// "512" becomes "-Xms512m". String.replace changes every "-Xms256" on
							// the line.
							line = line.replace("-Xms"+m.group(1), "-Xms"+settings.get("Xms"));
						}
					}
					if(line.contains("-Xmx")) {
						m = Pattern.compile(".*-Xmx(\\d+)[mM].*").matcher(line);
						if(m.find()) {
							line = line.replace("-Xmx"+m.group(1), "-Xmx"+settings.get("Xmx"));
						}
					}
					if(line.contains("XX:PermSize=")) {
						m = Pattern.compile(".*-XX:PermSize=(\\d+)[mM].*").matcher(line);
						if(m.find()) {
							line = line.replace("-XX:PermSize="+m.group(1), "-XX:PermSize="+settings.get("XX:PermSize="));
						}
					}
					if(line.contains("XX:MaxPermSize=")) {
						m = Pattern.compile(".*-XX:MaxPermSize=(\\d+)[mM].*").matcher(line);
						if(m.find()) {
							line = line.replace("-XX:MaxPermSize="+m.group(1), "-XX:MaxPermSize="+settings.get("XX:MaxPermSize="));
						}
					}
				}
				
				// Lines are written back trimmed, so indentation is lost, and each ends with
				// Main.LINESEP.
				settingsStringBuffer.append(line+Main.LINESEP);
			}

			in.close();
			fis.close();

			// The file is overwritten only after both read passes have finished.
			FileWriter out = new FileWriter(getTomcatSettingsPath());
			out.write(settingsStringBuffer.toString());
			out.close();


		} catch(Exception e) {
			controller.reportError("Encountered an error while modifying the Tomcat settings:"+Main.LINESEP+e.getLocalizedMessage());
			return false;
		}

		return true;
	}

	/**
	 * Returns 0 without changing anything.
	 */
	public int changeUIDTo(int desiredUID) {
		return 0;
	}

	/**
	 * Returns the first existing script for the supported versions, or "" when none exists.
	 */
	public String getTomcatServiceName() {
		for(String v : SUPPORTED_TOMCAT_VERSIONS) {
			String service = TOMCAT_SERVICE_PATH+v;
			if(new File(service).exists()) {
				return service;
			}
		}

		return "";
	}
}
