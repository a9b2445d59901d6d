/*
 * Handles Windows-specific tasks for a MySQL backup tool. It schedules and removes a daily backup
 * task with schtasks, finds mysql, mysqldump and my.ini under Program Files, and restarts the
 * MySQL and Tomcat services with net stop/start. It also reads or rewrites Tomcat's service JVM
 * settings through reg query and the Procrun executable. Most methods run an external command
 * through Runtime.exec, report a zero exit code as true and turn exceptions into false. The static
 * MYSQL_BIN_PATH is shared by all instances, and the MySQL service name is probed lazily and
 * cached, while the Tomcat version is probed again on each call.
 */
package com.pelreren.jssdbutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileNameExtensionFilter;

public class WindowsHandler implements JSSDBUtilityOSHandler {
	/**
	 * Tomcat major versions are probed in this order, so a tomcat8 service is preferred over
	 * tomcat7 when both exist.
	 */
	public static final String[] SUPPORTED_TOMCAT_VERSIONS = { "8", "7" };

	/**
	 * Directory holding mysql.exe and mysqldump.exe; empty means the bare command names are used
	 * instead. Because it is static and public, a value set through one handler is seen by every
	 * instance.
	 */
	public static String MYSQL_BIN_PATH = "";
	protected ViewController controller;
	/**
	 * Holds the stderr text of the last schedule call; getLastError hands it out once and resets
	 * it to empty.
	 */
	protected String lastError;
	protected FileNameExtensionFilter fileFilter;
	/**
	 * Null means not yet probed; determineServiceName also stores null when no candidate service
	 * exists, so in that case the probe repeats on every call.
	 */
	private String windowsServiceName = null;

	public String getWindowsServiceName() {
		if (windowsServiceName == null) {
			windowsServiceName = determineServiceName();
		}
		return windowsServiceName;
	}

	public WindowsHandler() {
		lastError = "";
		// A file such as dump.sql.gz is accepted through its final gz extension, since the filter
		// looks only at the text after the last dot.
		fileFilter = new FileNameExtensionFilter("MySQL Backups", "sql", "gz", "sql.gz");
	}

	@Override
	public void setController(ViewController controller) {
		this.controller = controller;
	}

	/**
	 * Creates a daily task that runs this jar with backup -auto as SYSTEM. time is an hour: a
	 * single digit is zero-padded and ':00' appended, so '3' becomes '03:00'. Any days value other
	 * than '0' adds -deleteBackupsOlderThanDays with that value. Returns true only on exit code 0.
	 */
	public boolean schedule(String time, String days) throws Exception {
		if (time.length() == 1) {
			time = "0" + time;
		}
		// Deleting first lets /Create succeed when the task already exists, as no /F overwrite
		// flag is passed to it.
		unschedule();

		Runtime rt = Runtime.getRuntime();
		try {
			Process p;
			// The escaped quotes around the jar path reach the /TR command line, so a path
			// containing spaces stays one argument to java.
			if (!days.equals("0"))
				p = rt.exec(new String[] { "schtasks", "/Create", "/RL", "HIGHEST", "/SC", "DAILY", "/ST",
						time + ":00", "/TN", "JSS Nightly Backup", "/RU", "NT AUTHORITY\\SYSTEM", "/TR",
						"cmd /c java -jar \\\"" + Main.getJarPath() + "\\\" backup -auto " + " -deleteBackupsOlderThanDays "
								+ days });
			else
				p = rt.exec(new String[] { "schtasks", "/Create", "/RL", "HIGHEST", "/SC", "DAILY", "/ST",
						time + ":00", "/TN", "JSS Nightly Backup", "/RU", "NT AUTHORITY\\SYSTEM", "/TR",
						"cmd /c java -jar \\\"" + Main.getJarPath() + "\\\" backup -auto" });
			// stderr is read only after the process ends, and ready() drains only what is already
			// buffered; the lines are joined without separators.
			p.waitFor();
			StringBuilder output = new StringBuilder();
			BufferedReader errors = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			while (errors.ready()) {
				output.append(errors.readLine());
			}
			lastError = output.toString();
			if (p.exitValue() == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns true whenever the delete command ran, whatever its exit code, so removing a task
	 * that does not exist still counts as success.
	 */
	public boolean unschedule() {
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec("schtasks /Delete /F /TN \"JSS Nightly Backup\"");
			p.waitFor();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public String getDefaultBackupPath() {
		return "C:\\Program Files\\JSS\\Backups\\Database";
	}

	public String getDefaultMySQLPath() {
		return "mysql";
	}

	public String getDefaultMySQLDumpPath() {
		return "mysqldump";
	}

	/**
	 * For example, MYSQL_BIN_PATH 'D:\MySQL\bin' gives 'D:\MySQL\bin\mysql.exe', and an empty
	 * value gives plain 'mysql'.
	 */
	public String getMySQLPath() {
		if ("".equals(MYSQL_BIN_PATH)) {
			return getDefaultMySQLPath();
		} else {
			return MYSQL_BIN_PATH + "\\mysql.exe";
		}
	}

	public String getMySQLDumpPath() {
		if ("".equals(MYSQL_BIN_PATH)) {
			return getDefaultMySQLDumpPath();
		} else {
			return MYSQL_BIN_PATH + "\\mysqldump.exe";
		}
	}

	public String getMySQLBinPath() {
		return MYSQL_BIN_PATH;
	}

	@Override
	public String[] getMySQLBinPaths() {
		// Yields six candidates in order: C:\Program Files\MySQL\MySQL Server 5.6\bin, then the
		// 5.5 folder, then C:\Program Files\MySQL\bin, and the same three for D.
		List<String> paths = inflate(new String[] { "C", "D" }, new String[] { "5.6", "5.5" }, "bin", "");
		String[] pathsArray = paths.toArray(new String[0]);
		return pathsArray;
	}

	public void setMySQLBinPath(String path) {
		MYSQL_BIN_PATH = path;
	}

	public String getBackupScriptName() {
		return "backupDatabase.vbs";
	}

	public String getBackupScriptPath() {
		return Main.getJarParentPath() + "\\" + getBackupScriptName();
	}

	/**
	 * With MYSQL_BIN_PATH empty, the two files are looked up relative to the working directory,
	 * not on the command search path.
	 */
	public boolean foundBinaries() {
		String path = "";
		if (!MYSQL_BIN_PATH.equals("")) {
			path = MYSQL_BIN_PATH + "/";
		}
		try {
			File f = new File(path + "mysql.exe");
			if (f.exists()) {
				f = new File(path + "mysqldump.exe");
				if (f.exists()) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public ArrayList<String> getJSSPaths() {
		ArrayList<String> paths = new ArrayList<String>();
		paths.add("C:\\Program Files\\JSS\\Tomcat\\webapps\\ROOT\\WEB-INF\\xml\\DataBase.xml");
		return paths;
	}

	@Override
	public String getLastError() {
		String ret = lastError;
		lastError = "";
		return ret;

	}

	public FileNameExtensionFilter getValidMySQLExtensionFilter() {
		return fileFilter;
	}

	@Override
	public String getSudoText() {
		return "";
	}

	@Override
	public String getLogsPath() {
		return "C:\\Program Files\\JSS\\Logs\\";
	}

	@Override
	public boolean unscheduleOld() {
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec("schtasks /Delete /F /TN \"JSS Nightly Backup\"");
			p.waitFor();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean restartMySQL() {
		Runtime rt = Runtime.getRuntime();
		BufferedReader in = null;
		String line = null;
		try {
			Process p = null;
			p = rt.exec("net stop " + this.getWindowsServiceName());
			p.waitFor();
			in = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			line = null;
			StringBuilder sb = new StringBuilder();
			// Reads until the stream ends and Main.isRunning reports the process finished, so
			// stderr written late is still collected for the check below.
			while (((line = in.readLine()) != null) || Main.isRunning(p)) {
				if (line != null)
					sb.append(line);
			}
			// A service that was already stopped may still be started
			if (p.exitValue() != 0 && !sb.toString().contains("is not started")) {
				return false;
			}
			p = rt.exec("net start " + getWindowsServiceName());
			p.waitFor();
			if (p.exitValue() == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
				}
			}
		}
	}

	@Override
	public boolean restartTomcat() {
		Runtime rt = Runtime.getRuntime();
		BufferedReader in = null;
		String line = null;
		String tomcatVersion = getTomcatVersion();
		try {
			Process p = null;
			p = rt.exec("net stop " + "tomcat" + tomcatVersion);
			p.waitFor();
			in = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			line = null;
			StringBuilder sb = new StringBuilder();
			while (((line = in.readLine()) != null) || Main.isRunning(p)) {
				if (line != null)
					sb.append(line);
			}
			// As with MySQL, a failed stop whose stderr says 'is not started' is tolerated so that
			// the start still runs.
			if (p.exitValue() != 0 && !sb.toString().contains("is not started")) {
				return false;
			}
			p = rt.exec("net start " + "tomcat" + tomcatVersion);
			p.waitFor();
			if (p.exitValue() == 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ee) {
				}
			}
		}
	}

	@Override
	public boolean canRestartMySQL() {
		// Probes again on each call, and through determineServiceName this also refreshes the
		// cached service name.
		return determineServiceName() != null;
	}

	/**
	 * Tries 'MySQL' and then 'MySQL56', keeping the first one that sc query knows; the result,
	 * possibly null, replaces the cached name.
	 */
	public String determineServiceName() {
		final String[] possibleNames = { "MySQL", "MySQL56" };
		String serviceName = null;
		for (String possibleName : possibleNames) {
			if (canQueryServiceName(possibleName)) {
				serviceName = possibleName;
				break;
			}
		}
		this.windowsServiceName = serviceName;
		return serviceName;
	}

	/**
	 * sc query exits non-zero for an unknown service, so a zero exit means a service of that name
	 * is installed.
	 */
	public boolean canQueryServiceName(final String serviceName) {
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = null;
			p = rt.exec("sc query " + serviceName);
			p.waitFor();
			if (p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public boolean canRestartTomcat() {
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = null;
			p = rt.exec("sc query " + "tomcat" + getTomcatVersion());
			p.waitFor();
			if (p.exitValue() != 0) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public String[] getMySQLSettingsPossiblePaths() {
		// Yields ten candidates, five per drive: the my.ini files under MySQL Server 5.6, 5.5, 5.1
		// and 5.0, then Program Files\MySQL\MySQL\my.ini.
		List<String> files = inflate(new String[] { "C", "D" }, new String[] { "5.6", "5.5", "5.1", "5.0" }, "my.ini", "MySQL\\");
		String[] paths = files.toArray(new String[0]);
		return paths;
	}

	// Builds candidate paths for every drive and MySQL version, plus one version-less path per drive
	private List<String> inflate(String[] drives, String[] versions, String suffix, String versionlessFolderSuffix) {
		List<String> files = new ArrayList<String>();
		for (String drive : drives) {
			final String baseDir = drive + ":\\Program Files\\MySQL\\";
			for (String version : versions) {
				files.add(baseDir + "MySQL Server " + version + "\\" + suffix);
			}
			// The version-less entry comes after the versioned ones for its drive, so callers that
			// scan in order prefer the versioned folders.
			files.add(baseDir + versionlessFolderSuffix + suffix);
		}
		return files;
	}

	@Override
	public String getMySQLSettingsPath() {
		for (String path : getMySQLSettingsPossiblePaths()) {
			if (new File(path).exists()) {
				return path;
			}
		}
		try {
			String home = System.getenv("MYSQL_HOME");
			if (home != null && !home.equals("") && new File(home).exists()) {
				return home;
			}
		} catch (Exception e) {
		}
		return null;
	}

	@Override
	public String getTomcatSettingsPath() {
		// Returns the marker 'OK' rather than a path: the Tomcat settings here come from the
		// registry, so only the presence of the service is checked.
		if (canRestartTomcat()) {
			return "OK";
		}
		return null;
	}

	@Override
	public boolean loadTomcatSettings(Map<String, String> results) {
		String tomcatVersion = getTomcatVersion();
		String skey2 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\Tomcat" + tomcatVersion + "\\Parameters";
		String skey3 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\Tomcat" + tomcatVersion + "\\Parameters";
		String query = "";
		try {
			query = Main.getCommandOutput(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey3 + "\\Java" });
			// Empty output, or output starting with 'Error', counts as a failed lookup.
			if (query == null || query.equals("") || query.startsWith("Error")) {
				query = Main.getCommandOutput(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey2 + "\\Java" });
			}
			if (query == null || query.equals("") || query.startsWith("Error")) {
				return false;
			}
			Pattern pattern = Pattern.compile(".*JvmMs\\s+REG_DWORD\\s+0x([0-9a-fA-F]+).*");
			Matcher matcher = pattern.matcher(query);
			if (matcher.find()) {
				results.put("Xms", String.valueOf(Integer.parseInt(matcher.group(1), 16)));
			}
			pattern = Pattern.compile(".*JvmMx\\s+REG_DWORD\\s+0x([0-9a-fA-F]+).*");
			matcher = pattern.matcher(query);
			if (matcher.find()) {
				results.put("Xmx", String.valueOf(Integer.parseInt(matcher.group(1), 16)));
			}

			// The option must follow 'Options' on the same output line, and only the digits before
			// the m or M unit are captured.
			pattern = Pattern.compile(".*Options.+\\-XX:PermSize=(\\d+)[mM].*");
			matcher = pattern.matcher(query);
			if (matcher.find()) {
				results.put("XX:PermSize=", matcher.group(1));
			}
			pattern = Pattern.compile(".*Options.+\\-XX:MaxPermSize=(\\d+)[mM].*");
			matcher = pattern.matcher(query);
			if (matcher.find()) {
				results.put("XX:MaxPermSize=", matcher.group(1));
			}
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean modifyTomcatSettings(Map<String, String> tomcatSettings) {
		Process p = null;
		BufferedReader in = null;
		String tomcatVersion = getTomcatVersion();
		String skey2 = "SOFTWARE\\Wow6432Node\\Apache Software Foundation\\Procrun 2.0\\Tomcat" + tomcatVersion + "\\Parameters";
		String skey3 = "SOFTWARE\\Apache Software Foundation\\Procrun 2.0\\Tomcat" + tomcatVersion + "\\Parameters";
		String query = "";
		query = Main.getCommandOutput(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey3 + "\\Java" });
		if (query == null || query.equals("")) {
			query = Main.getCommandOutput(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey2 + "\\Java" });
		}
		if (query == null || query.equals("")) {
			return false;
		}
		Runtime rt = Runtime.getRuntime();
		try {
			// Flattens the REG_MULTI_SZ Options line into a ';'-separated list for --JvmOptions;
			// for example, '-Xrs\0-XX:PermSize=128m' becomes '-Xrs;-XX:PermSize=128m'.
			p = rt.exec(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey3 + "\\Java" });
			in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = null;
			while (((line = in.readLine()) != null) || Main.isRunning(p)) {
				if (line != null) {
					line = line.trim();
					if (line.startsWith("Options")) {
						query = line.replace("Options", "").replace("REG_MULTI_SZ", "").replace("\\0", ";").trim();
					}
				}
			}
			// A non-zero exit means the native key is absent, so the Wow6432Node key is read the
			// same way.
			if (p.exitValue() != 0) {
				p = rt.exec(new String[] { "reg", "query", "HKEY_LOCAL_MACHINE\\" + skey2 + "\\Java" });
				in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
				line = null;
				while (((line = in.readLine()) != null) || Main.isRunning(p)) {
					if (line != null) {
						line = line.trim();
						if (line.startsWith("Options")) {
							query = line.replace("Options", "").replace("REG_MULTI_SZ", "").replace("\\0", ";").trim();
						}
					}
				}
			}

			// An existing option keeps its unit, since only the digits are swapped:
			// '-XX:PermSize=128m' with setting 256 becomes '-XX:PermSize=256m'. A missing option
			// is appended with an explicit m.
			if (query.contains("XX:PermSize=")) {
				Pattern pattern = Pattern.compile(".*-XX:PermSize=(\\d+)[mM].*");
				Matcher matcher = pattern.matcher(query);
				if (matcher.find()) {
					query = query.replace("-XX:PermSize=" + matcher.group(1), "-XX:PermSize=" + tomcatSettings.get("XX:PermSize="));
				}
			} else {
				query += ";-XX:PermSize=" + tomcatSettings.get("XX:PermSize=") + "m";
			}
			if (query.contains("XX:MaxPermSize=")) {
				Pattern pattern = Pattern.compile(".*-XX:MaxPermSize=(\\d+)[mM].*");
				Matcher matcher = pattern.matcher(query);

				if (matcher.find()) {
					query = query.replace("-XX:MaxPermSize=" + matcher.group(1), "-XX:MaxPermSize=" + tomcatSettings.get("XX:MaxPermSize="));
				}
			} else {
				query += ";-XX:MaxPermSize=" + tomcatSettings.get("XX:MaxPermSize=") + "m";
			}
			// Update the service parameters through the Procrun executable
			p = rt.exec(new String[] { "C:\\Program Files\\JSS\\Tomcat\\bin\\tomcat" + tomcatVersion + ".exe", "//US//Tomcat" + tomcatVersion, "--JvmMs=" + tomcatSettings.get("Xms"), "--JvmMx=" + tomcatSettings.get("Xmx"),
					"--JvmOptions=" + query });
			in = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			line = null;
			// Drains the output until the process ends so that its exit value can be read.
			while (((line = in.readLine()) != null) || Main.isRunning(p)) {
			}
			if (p.exitValue() != 0) {
				return false;
			}

			return true;
		} catch (Exception e) {
			controller.reportError("Encountered an error while modifying the Tomcat settings:" + Main.LINESEP + e.getLocalizedMessage());
			return false;
		}
	}

	@Override
	public int changeUIDTo(int i) {
		return 0;
	}

	/**
	 * Finds the share mapped to a drive by scanning 'net use' output. For 'Z:\data', the line 'OK
	 * Z: \\srv\share Microsoft Windows Network' gives '\\srv\share'. Returns empty when the drive
	 * is not listed or an I/O or interrupt error occurs.
	 */
	public String getUNCPath(String drive) {
		String UNCPath = "";
		String driveLetter = getDriveLetter(drive);
		Runtime rt = Runtime.getRuntime();
		try {
			Process p = rt.exec("net use");
			StringBuilder successOutput = new StringBuilder();
			BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line = null;
			boolean foundOne = false;
			// Reading stops after the first matching line.
			while ((line = stdInput.readLine()) != null && foundOne == false) {
				Pattern pattern = Pattern.compile(driveLetter + ":\\s+(\\\\\\\\.*?)\\s*(Microsoft Windows Network)?$");
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					UNCPath = matcher.group(1);
					foundOne = true;
				}

				successOutput.append(line + "\n");
			}
			StringBuilder errorOutput = new StringBuilder();
			BufferedReader errors = new BufferedReader(new InputStreamReader(p.getErrorStream(), "UTF-8"));
			while ((line = errors.readLine()) != null) {
				errorOutput.append(line);
			}

			p.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return UNCPath;
	}

	public String getDriveLetter(String drive) {
		// Takes the text before the first colon, so 'Z:\data' gives 'Z'; a string without a colon
		// makes indexOf return -1, and substring then throws.
		return drive.substring(0, drive.indexOf(':'));
	}

	/**
	 * Nothing is cached, so each call starts up to two sc processes; it returns empty when no
	 * supported version answers.
	 */
	public String getTomcatVersion() {
		for (String version : WindowsHandler.SUPPORTED_TOMCAT_VERSIONS) {
			String command = "SC QUERY tomcat" + version;
			try {
				Process p = Runtime.getRuntime().exec(command);
				p.waitFor();
				if (p.exitValue() == 0) {
					return version;
				}
			} catch (Exception e) {
			}
		}
		return "";
	}

}
