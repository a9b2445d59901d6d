/*
 * Carries out the macOS side of the utility's OS handler. It schedules and removes a daily backup
 * as a launchd daemon: plist keys are written with the defaults tool, then the file is loaded or
 * unloaded with launchctl. It reports where MySQL binaries, config files, logs and backups are
 * expected, and restarts MySQL or Tomcat through whichever launcher it finds. Tomcat heap settings
 * are read and rewritten by converting the Tomcat plist to XML with plutil, scanning it line by
 * line, and converting it back to binary. The MySQL bin directory is a static field shared by
 * every instance, so setMySQLBinPath changes what the path getters and foundBinaries run. The
 * Tomcat methods report failures through the controller, so setController must be called first.
 */
package com.pelreren.jssdbutil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One instance serves as the OS handler on macOS; apart from the static bin path, its state is per
 * instance.
 */
public class MacOSXHandler implements JSSDBUtilityOSHandler {

    // Path to the LaunchDaemon's plist config file
    public static final String LAUNCH_DAEMON = "/Library/LaunchDaemons/com.pelreren.task.backupDB.plist";

    /**
     * The plist path without its .plist suffix, which is the form the defaults tool takes as a
     * domain; writing keys here creates or updates the file at LAUNCH_DAEMON.
     */
    public static final String LAUNCH_DAEMON_DOMAIN = "/Library/LaunchDaemons/com.pelreren.task.backupDB";

    // this is the path to the helper .so file within this jar
    public static final String SETUID_HELPER_RESOURCE_PATH =
            "resources/MacOS/setuidhelper.so";

    // This is the path to the .so file as it will be unpacked
    public static final String SETUID_HELPER_PATH =
            Main.getJarParentPath() + "setuidhelper.so";

    /**
     * Both values are the platform line separator; the script variant is a separate name with the
     * same value.
     */
    public static final String NEWLINECHAR = System.getProperty("line.separator");
    public static final String SCRIPTNEWLINECHAR = NEWLINECHAR;

    // Path to search for mysql binaries
    public static String MYSQL_BIN_PATH = "";

    /**
     * Cleared on each read by getLastError, so a second read returns an empty string.
     */
    protected String lastError;
    protected FileNameExtensionFilter ff;
    /**
     * Set after the first changeUIDTo call so the helper library is unpacked at most once per
     * instance.
     */
    protected boolean wroteHelper = false;
    /**
     * Null until setController is called; the Tomcat methods and the helper writer dereference it
     * on failure.
     */
    protected ViewController controller;

    public MacOSXHandler() {
        lastError = "";
        controller = null;
        // Used by file choosers to offer .sql and .gz backup files.
        ff = new FileNameExtensionFilter(
                "MySQL Backups", "sql", "gz", "sql.gz");
    }

    @Override
    public void setController(ViewController controller) {
        this.controller = controller;
    }

    /**
     * Rebuilds the launch daemon from scratch. unschedule first removes any existing plist. Four
     * defaults writes then set the label, the program arguments, a daily start at the given hour
     * and the root user. Finally the file is given root:wheel ownership and mode 644, and is
     * loaded. Only the exit status of the final launchctl load decides the result; the earlier
     * steps are waited on but their status is not checked. Any exception yields false.
     */
    @Override
    public boolean schedule(String hour, String daysToKeepBackups) throws Exception {
        boolean success = true;

        // Using the system time before dividing by 10 in order to generate a
        // unique ID to label the scheduled job
        long time = System.currentTimeMillis() / 10;
        // Because defaults write merges keys into an existing file, clearing the old plist first
        // keeps stale keys from surviving into the new job.
        unschedule();

        Runtime runtime = Runtime.getRuntime();
        Process process;

        try {
            // For a currentTimeMillis of 1234567890123, time is 123456789012 and the label ends in
            // that number, so repeated schedule calls produce different labels.
            process = runtime.exec(new String[]{
                        "/usr/bin/defaults",
                        "write",
                        LAUNCH_DAEMON_DOMAIN,
                        "Label",
                        "-string",
                        "com.pelreren.task.BackupJSSDatabase." + time
                    });
            // Each write is waited on so the next defaults call sees the file in its updated
            // state; running them concurrently could interleave updates to the same plist.
            process.waitFor();

            // Build the java command invocation, optionally with backup cleanup
            if (!daysToKeepBackups.equals("0")) {
                process = runtime.exec(new String[]{
                            "/usr/bin/defaults",
                            "write",
                            LAUNCH_DAEMON_DOMAIN,
                            "ProgramArguments",
                            "-array",
                            "java",
                            "-jar",
                            Main.getJarPath(),
                            "backup",
                            "-auto",
                            "-deleteBackupsOlderThanDays",
                            daysToKeepBackups
                        });
            } else {
                process = runtime.exec(new String[]{
                            "/usr/bin/defaults",
                            "write",
                            LAUNCH_DAEMON_DOMAIN,
                            "ProgramArguments",
                            "-array",
                            "java",
                            "-jar",
                            Main.getJarPath(),
                            "backup",
                            "-auto"
                        });
            }

            process.waitFor();
            // launchd runs the job every day at hour:00, so an hour of "2" gives a daily run at
            // 02:00; the -int type needs an integer string.
            process = runtime.exec(new String[]{
                        "/usr/bin/defaults",
                        "write",
                        LAUNCH_DAEMON_DOMAIN,
                        "StartCalendarInterval",
                        "-dict",
                        "Hour",
                        "-int",
                        hour,
                        "Minute",
                        "-int",
                        "0"
                    });
            process.waitFor();

            process = runtime.exec(new String[]{
                        "/usr/bin/defaults",
                        "write",
                        LAUNCH_DAEMON_DOMAIN,
                        "UserName",
                        "-string",
                        "root"
                    });
            process.waitFor();

            // launchd only loads daemon plists owned by root and not writable by group or others,
            // so ownership and mode are set before the load.
            process = runtime.exec(new String[]{
                        "/usr/sbin/chown",
                        "root:wheel",
                        LAUNCH_DAEMON
                    });
            process.waitFor();

            process = runtime.exec(new String[]{
                        "/bin/chmod",
                        "644",
                        LAUNCH_DAEMON
                    });
            process.waitFor();

            process = runtime.exec(new String[]{
                        "/bin/launchctl",
                        "load",
                        LAUNCH_DAEMON
                    });
            process.waitFor();

            // This checks the status of the launchctl load only.
            if (process.exitValue() != 0) {
                success = false;
            } else {
                success = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    /**
     * Unloads the job and deletes its plist. The result reflects only rm -f, which exits 0 even
     * when the file is absent, so a missing job still counts as success; the status of the unload
     * is ignored.
     */
    @Override
    public boolean unschedule() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;
        try {
            process = runtime.exec("/bin/launchctl unload " + LAUNCH_DAEMON);
            process.waitFor();
            process = runtime.exec("/bin/rm -f " + LAUNCH_DAEMON);
            process.waitFor();

            if (process.exitValue() != 0) {
                result = false;
            } else {
                result = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    @Override
    public String getDefaultBackupPath() {
        return "/Library/JSS/Backups/Database";
    }

    @Override
    public String getDefaultMySQLPath() {
        return "mysql";
    }

    @Override
    public String getDefaultMySQLDumpPath() {
        return "mysqldump";
    }

    @Override
    public String getMySQLPath() {
        // An empty bin path means the bare name is run and found through PATH; otherwise, for
        // example, "/usr/local/mysql/bin" gives "/usr/local/mysql/bin/mysql".
        if ("".equals(MYSQL_BIN_PATH)) {
            return getDefaultMySQLPath();
        } else {
            return MYSQL_BIN_PATH + "/mysql";
        }
    }

    @Override
    public String getMySQLDumpPath() {
        if ("".equals(MYSQL_BIN_PATH)) {
            return getDefaultMySQLDumpPath();
        } else {
            return MYSQL_BIN_PATH + "/mysqldump";
        }
    }

    @Override
    public String getMySQLBinPath() {
        return MYSQL_BIN_PATH;
    }

    /**
     * Candidate bin directories in the order they should be tried; each call returns a new array.
     */
    @Override
    public String[] getMySQLBinPaths() {
        String[] paths = new String[3];
        paths[0] = "/usr/local/mysql/bin";
        paths[1] = "/usr/local/bin";
        paths[2] = "/usr/bin";

        return paths;
    }

    @Override
    public void setMySQLBinPath(String MySQLBinPath) {
        MYSQL_BIN_PATH = MySQLBinPath;
    }

    @Override
    public String getBackupScriptName() {
        return "backupDatabase.sh";
    }

    /**
     * The script sits in the directory that holds the running jar.
     */
    @Override
    public String getBackupScriptPath() {
        return Main.getJarParentPath() + "/" + getBackupScriptName();
    }

    /**
     * Runs "mysql --version" and, only if that exits 0, "mysqldump --version". It returns true
     * only when both exit 0. A binary that cannot be started makes exec throw, which also gives
     * false.
     */
    @Override
    public boolean foundBinaries() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;
        String invocationPrefix = "";

        if (!MYSQL_BIN_PATH.equals("")) {
            invocationPrefix = MYSQL_BIN_PATH + "/";
        }

        try {
            process = runtime.exec(invocationPrefix + "mysql --version");
            process.waitFor();

            if (process.exitValue() != 0) {
                result = false;

            } else {
                process = runtime.exec(invocationPrefix + "mysqldump --version");
                process.waitFor();

                if (process.exitValue() == 0) {
                    result = true;

                } else {
                    result = false;
                }

            }

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Candidate DataBase.xml locations in search order, returned as a new list on each call.
     */
    @Override
    public ArrayList<String> getJSSPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        paths.add("/Library/JSS/Tomcat/webapps/ROOT/WEB-INF/xml/DataBase.xml");
        paths.add("/Library/Tomcat/webapps/ROOT/WEB-INF/xml/DataBase.xml");
        paths.add("/Library/Tomcat/webapps/jamf/WEB-INF/xml/DataBase.xml");
        return paths;
    }

    @Override
    public String getLastError() {
        String result = lastError;
        lastError = "";

        return result;
    }

    @Override
    public FileNameExtensionFilter getValidMySQLExtensionFilter() {
        return ff;
    }

    @Override
    public String getSudoText() {
        return "sudo ";
    }

    @Override
    public String getLogsPath() {
        return "/Library/JSS/Logs/";
    }

    /**
     * Runs the same unload and remove steps as unschedule on the same plist, but does not print
     * the stack trace on failure.
     */
    @Override
    public boolean unscheduleOld() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;

        try {
            process = runtime.exec("/bin/launchctl unload " + LAUNCH_DAEMON);
            process.waitFor();
            process = runtime.exec("/bin/rm -f " + LAUNCH_DAEMON);
            process.waitFor();

            if (process.exitValue() != 0) {
                result = false;

            } else {
                result = true;
            }

        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Chooses a restart route by asking serveradmin for the mysql status. A null result (the
     * command could not run) or output containing "error" sends it to the script-based routes; the
     * match is case-sensitive. With serveradmin, the service is stopped and then started, and
     * start runs only if stop exited 0. Any exception gives false.
     */
    @Override
    public boolean restartMySQL() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;

        try {
            // Check if Server.app is installed
            String serverAppStatus = Main.getCommandOutput(
                    new String[]{"serveradmin", "status", "mysql"});

            if (serverAppStatus != null && !serverAppStatus.contains("error")) {
                // Server.app is installed, restart using serveradmin
                process = runtime.exec(new String[]{
                            "serveradmin", "stop", "mysql"
                        });
                process.waitFor();

                if (process.exitValue() != 0) {
                    result = false;
                } else {
                    process = runtime.exec(new String[]{
                                "serveradmin", "start", "mysql"
                            });
                    process.waitFor();

                    if (process.exitValue() == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            } else {
                // Server.app is not installed, try other methods
                if (new File("/Library/StartupItems/MySQLCOM/MySQLCOM").exists()) {
                    // Static 5.x install
                    process = runtime.exec("sudo bash /Library/StartupItems/MySQLCOM/MySQLCOM restart");
                    process.waitFor();

                    if (process.exitValue() == 0) {
                        result = true;
                    } else {
                        result = false;
                    }
                } else {
                    // DMG 5.x install
                    process = runtime.exec("sudo bash /usr/local/mysql/support-files/mysql.server restart");
                    process.waitFor();

                    // This route runs without first checking that mysql.server exists; if it is
                    // missing, bash exits nonzero and the method returns false.
                    if (process.exitValue() != 0) {
                        result = false;
                    } else {
                        result = true;
                    }

                }
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Unloads and reloads the Tomcat launch daemon; load is attempted only if unload exited 0, and
     * the result is true only when both exit 0.
     */
    @Override
    public boolean restartTomcat() {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;

        try {
            process = runtime.exec("launchctl unload "
                    + "/Library/LaunchDaemons/com.pelreren.tomcat.plist");
            process.waitFor();

            if (process.exitValue() != 0) {
                result = false;
            } else {
                process = runtime.exec("launchctl load "
                        + "/Library/LaunchDaemons/com.pelreren.tomcat.plist");
                process.waitFor();
                if (process.exitValue() != 0) {
                    result = false;
                } else {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Follows the same decision as restartMySQL, with one difference: the static route is detected
     * by the MySQLCOM directory rather than the script inside it. A true result can therefore
     * still lead restartMySQL to run a script that is absent.
     */
    @Override
    public boolean canRestartMySQL() {
        // Check if serveradmin is installed
        String serverAppStatus = Main.getCommandOutput(
                new String[]{"serveradmin", "status", "mysql"});

        if (serverAppStatus != null && !serverAppStatus.contains("error")) {
            // serveradmin is installed
            return true;
        } else {
            /*
             * Server.app is not installed, check to see if supporting files are present
             */
            if (new File("/Library/StartupItems/MySQLCOM").exists()) {
                // Static 5.x install
                return true;
            } else if (new File("/usr/local/mysql/support-files/mysql.server").exists()) {
                // DMG 5.x install
                return true;
            } else {
                // can't find anything to indicate MySQL can be restarted
                return false;
            }
        }
    }

    @Override
    public boolean canRestartTomcat() {
        if (new File("/Library/LaunchDaemons/com.pelreren.tomcat.plist").exists()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first of the four candidate my.cnf paths that exists. If none exists, it falls
     * back to MYSQL_HOME when that is set, non-empty and exists; that value is returned as is,
     * which is a directory path rather than a my.cnf file. Otherwise it returns null.
     */
    @Override
    public String getMySQLSettingsPath() {
        String[] mySQLConfigPaths = {
            "/etc/my.cnf",
            "/etc/mysql/my.cnf",
            "/usr/local/mysql/data/my.cnf",
            "/usr/local/mysql/my.cnf"
        };

        for (String currentPath : mySQLConfigPaths) {
            File currentFile = new File(currentPath);

            if (currentFile.exists()) {
                return currentPath;
            }
        }

        // can't find it at any of the default paths, check env var
        try {
            String envVarString = System.getenv("MYSQL_HOME");

            if (envVarString != null
                    && !envVarString.equals("")
                    && new File(envVarString).exists()) {

                return envVarString;
            }
        } catch (Exception e) {
            // can't find MySQL settings.
            return null;
        }

        // can't find it using path or env var, just give me null
        return null;
    }

    /**
     * Returns the Tomcat launch daemon plist if it exists, else null.
     */
    @Override
    public String getTomcatSettingsPath() {
        String[] javaConfigPaths = {
            "/Library/LaunchDaemons/com.pelreren.tomcat.plist"
        };

        for (String curPath : javaConfigPaths) {
            File curFile = new File(curPath);

            if (curFile.exists()) {
                return curPath;
            }
        }

        // can't find it at any of the known paths, just give me null
        return null;
    }

    /**
     * Converts the plist to XML so its lines can be read as text. Each trimmed line is matched
     * against the JVM options in a fixed order, so a line fills at most one key. The string tags
     * and the trailing m are stripped: "<string>-Xmx1024m</string>" stores "1024" under "Xmx". The
     * two PermSize keys keep their "=", so modifyTomcatSettings can rebuild the option by simple
     * concatenation. The file is converted back to binary afterwards.
     */
    @Override
    public boolean loadTomcatSettings(Map<String, String> settingsMap) {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;

        try {
            process = runtime.exec(new String[]{
                        "plutil",
                        "-convert",
                        "xml1",
                        getTomcatSettingsPath()
                    });
            process.waitFor();

            FileInputStream fstream = new FileInputStream(getTomcatSettingsPath());
            BufferedReader dis = new BufferedReader(
                    new InputStreamReader(fstream, "UTF-8"));
            String strLine = null;

            while ((strLine = dis.readLine()) != null) {
                String trimmedLine = strLine.trim();

                if (trimmedLine.contains("-Xms")) {
                    settingsMap.put("Xms", trimmedLine.replace("<string>-Xms", "").replace("m</string>", ""));

                } else if (trimmedLine.contains("-Xmx")) {
                    settingsMap.put("Xmx", trimmedLine.replace("<string>-Xmx", "").replace("m</string>", ""));

                } else if (trimmedLine.contains("-XX:PermSize")) {
                    settingsMap.put("XX:PermSize=", trimmedLine.replace("<string>-XX:PermSize=", "").replace("m</string>", ""));

                } else if (trimmedLine.contains("-XX:MaxPermSize")) {
                    settingsMap.put("XX:MaxPermSize=", trimmedLine.replace("<string>-XX:MaxPermSize=", "").replace("m</string>", ""));
                }
            }

            fstream.close();

            process = runtime.exec(new String[]{
                        "plutil",
                        "-convert",
                        "binary1",
                        getTomcatSettingsPath()
                    });
            process.waitFor();

            result = true;

        } catch (Exception e) {
            result = false;
            controller.reportError("Encountered an error while modifying the MySQL settings file:"
                    + Main.LINESEP + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Converts the plist to XML and rebuilds it line by line. Any line whose trimmed text contains
     * a key of settingsMap is replaced: key "Xmx" with value "2048" gives
     * "<string>-Xmx2048m</string>". The first matching key in the map's iteration order wins.
     * Every other line is kept but trimmed, so indentation is lost. The rebuilt text replaces the
     * file, which is then converted back to binary.
     */
    @Override
    public boolean modifyTomcatSettings(Map<String, String> settingsMap) {
        boolean result = false;
        Runtime runtime = Runtime.getRuntime();
        Process process;
        FileWriter dos = null;

        try {
            process = runtime.exec(new String[]{
                        "plutil",
                        "-convert",
                        "xml1",
                        getTomcatSettingsPath()
                    });
            process.waitFor();

            FileInputStream fstream = new FileInputStream(getTomcatSettingsPath());
            BufferedReader dis = new BufferedReader(
                    new InputStreamReader(fstream, "UTF-8"));
            String strLine = null;
            StringBuilder buffer = new StringBuilder();

            while ((strLine = dis.readLine()) != null) {
                String trimmedLine = strLine.trim();
                boolean lineWasSet = false;

                Iterator<String> keyIter = settingsMap.keySet().iterator();

                while (!lineWasSet && keyIter.hasNext()) {
                    String curKey = keyIter.next();

                    // Keys match as substrings anywhere in the line, so a key must only occur in
                    // the line it is meant to replace.
                    if (trimmedLine.contains(curKey)) {
                        buffer.append("<string>-");
                        buffer.append(curKey);
                        buffer.append(settingsMap.get(curKey));
                        buffer.append("m</string>");
                        lineWasSet = true;
                    }
                }

                if (!lineWasSet) {
                    buffer.append(trimmedLine);
                }

                buffer.append(Main.LINESEP);
            }

            dis.close();
            fstream.close();

            // The whole file is rewritten only after the reader is closed and every line is
            // buffered.
            dos = new FileWriter(getTomcatSettingsPath());
            dos.write(buffer.toString());
            dos.close();

            process = runtime.exec(new String[]{
                        "plutil",
                        "-convert",
                        "binary1",
                        getTomcatSettingsPath()
                    });
            process.waitFor();

            result = true;

        } catch (Exception e) {
            result = false;

            // On failure the writer is closed so the file handle is released; a file that failed
            // before the final plutil call stays in XML form.
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Exception nestedException) {
            }

            controller.reportError("Encountered an error while modifying the MySQL settings file:"
                    + Main.LINESEP + e.getLocalizedMessage());
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Writes the helper .so file from the jar to disk in preparation for loading.
     */
    public static void writeSetUIDHelper(ViewController controller) {
        InputStream sourceStream;
        FileOutputStream destStream = null;

        // this will return a stream for reading from the file in the jar itself
        sourceStream = ClassLoader.getSystemResourceAsStream(SETUID_HELPER_RESOURCE_PATH);

        try {
            // Copies the resource byte by byte to the path beside the jar, overwriting any earlier
            // copy. If the resource is absent, the source stream is null and the read throws,
            // which is reported through the controller.
            destStream = new FileOutputStream(SETUID_HELPER_PATH);
            int input;
            while ((input = sourceStream.read()) != -1) {
                destStream.write(input);
            }

            // schedule the unpacked .so for deletion
            new File(SETUID_HELPER_PATH).deleteOnExit();

        } catch (Exception e) {
           controller.reportError("Encountered an error while writing the Mac OS X helper: "
                   + e.getLocalizedMessage());
        } finally {
            try {
                if (destStream != null) {
                    destStream.close();
                }
            } catch (Exception e) { }
        }
    }

    /**
     * Wrapper around the very limited setuidhelper library
     */
    @Override
    public int changeUIDTo(int uid) {
        int seteuidResult = 0;

        // The flag is set even when writing failed, so a failed unpack is not retried by later
        // calls.
        if (!wroteHelper) {
            writeSetUIDHelper(controller);
            wroteHelper = true;
        }

        // this is the helper functionality
        seteuidResult = MacOSXSetUIDHelper.seteuid(uid);

        // The helper's return value is passed back unchanged.
        return seteuidResult;
    }

}
