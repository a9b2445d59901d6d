/*
 * Generates the bash postinstall script for the enrollment package and stores it as the script's
 * contents when constructed. writeScript emits the script in a fixed order. It sets path
 * variables, optionally downloads and checksums the agent binary, then links it and sets its
 * permissions. Last, it enrolls either directly or through a launchd daemon plus a helper script.
 * JAMFPostInstallOptions carries every setting the generated text depends on. CustomPrintWriter
 * and UnixPrintWriter make each line end in "\n" regardless of the server's line separator, and
 * they give tab-indented output for nested shell blocks.
 */
package com.pelreren.jss.flatpackage.quickadd;

import com.pelreren.flatpackage.PackageScript;
import com.pelreren.jss.objects.building.Building;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computermanagementframework.clientcheckin.ClientCheckInHelper;
import com.pelreren.jss.objects.computermanagementframework.clientsecurity.ClientSecurityHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.department.Department;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.enrollment.EnrollmentHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.VersionedArtifactType;
import com.pelreren.jss.spring.SpringBridge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class JAMFPostInstallScript extends PackageScript {
    
    public static final String BINARY_NAME = "jamf";
    /**
     * The OLD_ paths are used when options.isLegacy(); otherwise the binary lives under
     * /usr/local/jamf/bin and is reached through the symlink in /usr/local/bin.
     */
    public static final String OLD_BINARY_DIR = "/usr/sbin";
    public static final String OLD_BINARY_PATH = "/usr/sbin/jamf";
    public static final String BINARY_DIR = "/usr/local/jamf/bin";
    public static final String BINARY_PATH = "/usr/local/jamf/bin/jamf";
    public static final String BINARY_SYMLINK_DIR = "/usr/local/bin";
    public static final String BINARY_SYMLINK_PATH = "/usr/local/bin/jamf";
    /**
     * Staging location for the binary downloaded by lightweight packages before it is moved to
     * BINARY_PATH.
     */
    public static final String BINARY_TMP_PATH = "/private/tmp/jamf";
    private static Logger jamfLog = Logger.getLogger(JAMFPostInstallScript.class);

    /**
     * The script text is generated once here from the options and stored as UTF-8 bytes; later
     * changes to the options do not alter it.
     */
    public JAMFPostInstallScript(JAMFPostInstallOptions options) {
        super("postinstall", null);
        byte[] bytes = generateScriptAsBytes(options);
        setContents(bytes);
    }

    /**
     * Same text as generateScriptAsBytes, returned as a String and also logged at debug level.
     */
    public String generateScript(JAMFPostInstallOptions options) {
        StringWriter writer = new StringWriter();
        writeScript(options, writer);
        String script = writer.toString();
        jamfLog.debug("Flat package post install script:\n" + script);
        return script;
    }

    /**
     * toByteArray sees the full script only because writeScript flushes the writer chain, pushing
     * the OutputStreamWriter's buffered characters into the byte stream.
     */
    public byte[] generateScriptAsBytes(JAMFPostInstallOptions options) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(bytes, Charset.forName("UTF-8"));
        writeScript(options, writer);
        return bytes.toByteArray();
    }

    public void writeScript(JAMFPostInstallOptions options, Writer parentWriter) {

        // UnixPrintWriter makes every println, including println(String), end with "\n", so the
        // script is valid for bash on the client even when the server is on Windows.
        CustomPrintWriter writer = new UnixPrintWriter(parentWriter);
        writer.println("#!/bin/bash");
        writer.println();

        writer.println("BINARY_TMP_PATH=" + BINARY_TMP_PATH);
        // BINARY_DIR is derived from BINARY_PATH with dirname, so the mkdir in the download loop
        // targets whichever layout legacy selects.
        writer.println("BINARY_PATH=" + (options.isLegacy() ? OLD_BINARY_PATH : BINARY_PATH));
        writer.println("BINARY_DIR=$(dirname $BINARY_PATH)");
        writer.println("BINARY_SYMLINK_PATH=" + BINARY_SYMLINK_PATH);
        writer.println("BINARY_SYMLINK_DIR=$(dirname $BINARY_SYMLINK_PATH)");
        // Legacy scripts run the binary at its own path; otherwise commands go through the
        // symlink, which is only created when legacy is false.
        writer.println("BINARY_EXEC=" + (options.isLegacy() ? "$BINARY_PATH" : "$BINARY_SYMLINK_PATH"));
        // The URL is placed between single quotes as given, without escaping.
        writer.println("JSS_URL='" + options.getJssUrl() + "'");
        writer.println();

        if (options.isLightweight()) {
            writer.println("BINARY_URL=\"$JSS_URL/bin/jamf\"");
            writer.println();
            writer.println("echo \"This is a lightweight package. Downloading jamf binary from $BINARY_URL to $BINARY_TMP_PATH\"");
            writer.println("cnt=0");
            // Up to five attempts: cnt runs 0 to 4, and a checksum match sets cnt to 5, which the
            // increment makes 6, ending the loop early.
            writer.println("while [ $cnt -lt 5 ]");
            writer.println("do");
            writer.printTabbedLn("/usr/bin/curl -s --connect-timeout 30 -o $BINARY_TMP_PATH $BINARY_URL");
            writer.println();
            // A failed curl or a missing file exits with status 1 at once, with no retry.
            writer.printTabbedLn("if [ $? -ne 0 -o ! -e $BINARY_TMP_PATH ]; then");
            writer.printTabbedLn(2, "echo 'Download failed'");
            writer.printTabbedLn(2, "exit 1");
            writer.printTabbedLn("fi");
            writer.println();

            writer.printTabbedLn("echo \"Download complete. Moving to $BINARY_PATH\"");
            // The directory is created with -p so missing parent directories are made too.
            writer.printTabbedLn("if [ ! -e $BINARY_PATH ]; then");
            writer.printTabbedLn(2, "echo \"Creating $BINARY_PATH\"");
            writer.printTabbedLn(2, "/bin/mkdir -p $BINARY_DIR");
            writer.printTabbedLn("fi");
            writer.println();

            writer.printTabbedLn("/bin/mv $BINARY_TMP_PATH $BINARY_PATH");
            writer.printTabbedLn("echo 'Verifying download...'");
            writer.printTabbedLn("# if md5 is available compare checksums");
            writer.printTabbedLn("if (which md5 &> /dev/null)");
            writer.printTabbedLn("then");
            // md5 prints "MD5 (path) = hash", so awk's fourth field is the hash alone.
            writer.printTabbedLn(2, "download=`md5 $BINARY_PATH | awk '{print $4}'`");
            // The expected checksum is shell-quoted by quote so its characters cannot change the
            // script.
            writer.printTabbedLn(2, "binary=" + quote(options.getChecksum()));
            writer.printTabbedLn(2, "if [ \"$download\" != \"$binary\" ]");
            writer.printTabbedLn(2, "then");
            writer.printTabbedLn(3, "rm $BINARY_PATH");
            writer.printTabbedLn(3, "echo 'Verification failed'");
            // A mismatch on the last attempt (cnt 4) ends the script with status 5; earlier
            // mismatches delete the file and loop to download again.
            writer.printTabbedLn(3, "if [ $cnt -eq 4 ]");
            writer.printTabbedLn(3, "then");
            writer.printTabbedLn(4, "exit 5");
            writer.printTabbedLn(3, "fi");
            writer.printTabbedLn(2, "else");
            writer.printTabbedLn(3, "cnt=5");
            writer.printTabbedLn(2, "fi");
            writer.printTabbedLn("fi");
            writer.printTabbedLn("cnt=$[cnt + 1]");
            writer.println("done");
            writer.println();
        }

        // Only the non-legacy layout gets the symlink, which BINARY_EXEC relies on in that case.
        if (!options.isLegacy()) {
            writer.println("echo \"Creating symlink $BINARY_SYMLINK_PATH\"");
            writer.println();
            writer.println("if [ ! -e $BINARY_SYMLINK_DIR ]; then");
            writer.printTabbedLn("echo \"Creating $BINARY_SYMLINK_DIR\"");
            writer.printTabbedLn("/bin/mkdir -p $BINARY_SYMLINK_DIR");
            writer.println("fi");
            writer.println();
            // -sf replaces any existing file or link at the symlink path.
            writer.println("/bin/ln -sf $BINARY_PATH $BINARY_SYMLINK_PATH");
            writer.println();
        }

        writer.println("echo 'Setting permissions'");
        // Mode 551 gives owner and group read and execute, and others execute only.
        writer.println("/bin/chmod 551 $BINARY_PATH");

        if (options.isStartSSH()) {
            writer.println("echo 'Starting ssh...'");
            writer.println("$BINARY_EXEC startSSH");
            writer.println();
        }
        // Launchd enrollment writes a daemon plist and a helper script and loads the daemon, so
        // enrollment runs as a separate root job after this script returns; the other branch
        // enrolls inline and exits with the enrollment status.
        if (options.isUseLaunchdEnrollment()) {
            // Write the plist file for launchd enrollment.
            writer.println("echo 'Creating com.pelreren.task.enroll.plist file...'");
            writeLaunchDaemonPlist(writer);

            // Write the shell script for launchd enrollment.
            writer.println("echo 'Creating /usr/local/jamf/bin/enroll file...'");
            writeEnrollScript(options, writer);

            // Bootstrap the launch daemon, which will cause enrollment to run as root
            writer.println("echo 'Starting enrollment via launchd'");
            // Loading the plist starts the job at once because the plist sets RunAtLoad.
            writer.println("/bin/launchctl load /Library/LaunchDaemons/com.pelreren.task.enroll.plist");
            // echo to let the admin know in case they're running from terminal.
            writer.println("echo 'Check jamf.log file to see enrollment status.  Exiting.'");
            writer.println();
        } else {
            writer.println("echo 'Creating config file...'");
            String createConf = "$BINARY_EXEC createConf";
            // -k is added only when the server's certificate is not marked valid.
            if (!options.isCertValid()) {
                writer.println("echo 'Allowing for invalid certificate...'");
                createConf += " -k";
            }

            // The URL flag is appended after the optional -k, giving for example "$BINARY_EXEC
            // createConf -k -url $JSS_URL".
            createConf = createConf + " -url $JSS_URL";

            writer.println(createConf);
            writer.println();

            writeEnrollmentCommand(options, writer);
            // The enrollment exit status is saved right away because each later command overwrites
            // $?.
            writer.println("enrolled=$?");

            // Self Service is opened only when a location was configured and enrollment returned
            // 0.
            if (options.getSelfServiceLocation() != null) {
                writer.println("if [ $enrolled -eq 0 ]");
                writer.println("then");
                writer.printTabbedLn("echo 'Enrollment Successful. Launching Self Service...'");
                writer.println();
                writer.printTabbedLn("unset TMPDIR");
                writer.printTabbedLn("open " + quote(options.getSelfServiceLocation()));
                writer.println("fi");
                writer.println();
            }

            writer.println("if [ $enrolled -eq 0 ]");
            writer.println("then");
            writer.printTabbedLn("echo 'Enrollment Successful. Proceeding...'");
            writer.println("else");
            writer.printTabbedLn("echo 'Enrollment Failed. This PKG may be used already.'");
            writer.println("fi");
            writer.println();
            // The script's exit status is the enrollment status.
            writer.println("exit $enrolled");

        }
        // Flushing pushes the text through to parentWriter; the writer is not closed, so the
        // caller keeps ownership of the stream.
        writer.flush();
    }


    /**
     * Builds one command line with print calls and ends it with a single println; each flag is
     * added only when its value is present.
     */
    protected void writeEnrollmentCommand(JAMFPostInstallOptions options, CustomPrintWriter writer) {
        writer.println("echo 'Enrolling device...'");
        writer.print("$BINARY_EXEC enroll -invitation " + options.getInvite());

        if(options.isEnableLocalConfigProfiles()){
            writer.print(" -userLevelMdm");
        }

        // User details are passed only for directory accounts; other accounts enroll with just the
        // invitation and optional -userLevelMdm flag.
        if (options.getAccount() != null && options.getAccount().isDirectoryUser()) {

            if (StringUtils.isNotBlank(options.getAccount().getName())) {
                writer.print(" -endUsername " + quote(options.getAccount().getName()));
            }
            if (StringUtils.isNotBlank(options.getAccount().getRealname())) {
                writer.print(" -realname " + quote(options.getAccount().getRealname()));
            }
            if (StringUtils.isNotBlank(options.getAccount().getEmail())) {
                writer.print(" -email " + quote(options.getAccount().getEmail()));
            }
            if (StringUtils.isNotBlank(options.getAccount().getPosition())) {
                writer.print(" -position " + quote(options.getAccount().getPosition()));
            }
            // Building and department are checked only for null, since the options constructor
            // leaves them null when no name was resolved.
            if (options.getBuildingName() != null) {
                writer.print(" -building " + quote(options.getBuildingName()));
            }
            if (options.getDeptName() != null) {
                writer.print(" -department " + quote(options.getDeptName()));
            }
            if (StringUtils.isNotBlank(options.getAccount().getPhone())) {
                writer.print(" -phone " + quote(options.getAccount().getPhone()));
            }
            if (StringUtils.isNotBlank(options.getAccount().getRoom())) {
                writer.print(" -room " + quote(options.getAccount().getRoom()));
            }
            // An LDAP server ID of -1 means none, so the flag is left out.
            if (options.getAccount().getLdapServerID() != -1) {
                writer.print(" -ldapServerID " + options.getAccount().getLdapServerID());
            }
            if (StringUtils.isNotBlank(options.getAccount().getUid())){
                writer.print(" -userID " + quote(options.getAccount().getUid()));
            }
        }
        writer.println();
    }
    
    /**
     * The plist is written with an echo in single quotes, which works because its text holds no
     * single quote. KeepAlive with SuccessfulExit false makes launchd restart the job after a
     * non-zero exit. RunAtLoad starts it when loaded, and UserName runs it as root.
     */
    protected void writeLaunchDaemonPlist(CustomPrintWriter writer) {
        // Write the plist file for launchd enrollment.
        writer.println(
                "echo '<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                        "<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "\t<key>KeepAlive</key>\n" +
                        "\t<dict>\n" +
                        "\t\t<key>SuccessfulExit</key>\n" +
                        "\t\t<false/>\n" +
                        "\t</dict>\n" +
                        "\t<key>Label</key>\n" +
                        "\t<string>com.pelreren.task.enroll</string>\n" +
                        "\t<key>ProgramArguments</key>\n" +
                        "\t<array>\n" +
                        "\t\t<string>/usr/local/jamf/bin/enroll</string>\n" +
                        "\t</array>\n" +
                        "\t<key>RunAtLoad</key>\n" +
                        "\t<true/>\n" +
                        "\t<key>UserName</key>\n" +
                        "\t<string>root</string>\n" +
                        "</dict>\n" +
                        "</plist>" +
                        "' > /Library/LaunchDaemons/com.pelreren.task.enroll.plist");
        // Mode 644 gives read and write to the owner and read to all others.
        writer.println("chmod 644 /Library/LaunchDaemons/com.pelreren.task.enroll.plist");
    }

    /**
     * The helper script calls the binary by path rather than the symlink, logs each failing step
     * to /var/log/jamf.log, deletes its own plist and file, and always exits 0, so the KeepAlive
     * rule does not restart it.
     */
    protected void writeEnrollScript(JAMFPostInstallOptions options, CustomPrintWriter writer) {
        String binaryPath = options.isLegacy() ? OLD_BINARY_PATH : BINARY_PATH;
        // Write the enroll script for launchd enrollment.
        writer.println("echo '" +
                "#!/bin/bash\n" +
                binaryPath + " createConf " + (options.isCertValid() ? "" : "-k ") + "-url '${JSS_URL}'\n" +
                "if [ $? -ne 0 ]\n" +
                "then\n" +
                "\techo \"JAMF Enrollment Error: Error creating configuration file.\" >> /var/log/jamf.log\n" +
                "fi\n" +
                "echo \"Enrolling computer...\" >> /var/log/jamf.log\n" +
                binaryPath + " enroll -invitation " + options.getInvite() + "\n" +
                "if [ $? -ne 0 ]\n" +
                "then\n" +
                "\techo \"JAMF Enrollment Error: Error enrolling with JSS.\" >> /var/log/jamf.log\n" +
                "fi\n" +
                "/bin/rm -rf /Library/LaunchDaemons/com.pelreren.task.enroll.plist\n" +
                "if [ $? -ne 0 ]\n" +
                "then\n" +
                "\techo \"JAMF Enrollment Error: Error removing enrollment daemon plist.\" >> /var/log/jamf.log\n" +
                "fi\n" +
                "/bin/rm -rf /usr/local/jamf/bin/enroll\n" +
                "if [ $? -ne 0 ]\n" +
                "then\n" +
                "\techo \"JAMF Enrollment Error: Error removing enrollment script from /usr/local/jamf/bin/.\" >> /var/log/jamf.log\n" +
                "fi\n" +
                "echo \"Enrollment Complete.  Exiting.\" >> /var/log/jamf.log\n" +
                "exit 0" +
                "' > " + BINARY_DIR + "/enroll");
        // Mode 755 lets launchd run the helper; the hard-coded path equals BINARY_DIR + "/enroll",
        // where the echo above writes it.
        writer.println("chmod 755 /usr/local/jamf/bin/enroll");
    }

    // Double-quotes a value for the shell, escaping characters that are special inside double quotes
    private String quote(String s) {
        // Backslashes are escaped first so the backslashes added for the other characters are not
        // doubled; for example a$b"c becomes "a\$b\"c". A null input becomes the text "null"
        // through String.valueOf.
        String escaped = String.valueOf(s)
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("$", "\\$")
                .replace("`", "\\`");
        return "\"" + escaped + "\"";
    }

    /**
     * Holds every value writeScript reads, so generating the script needs no further lookups.
     */
    public static class JAMFPostInstallOptions {

        protected String jssUrl;
        protected boolean isCertValid;
        protected String checksum;
        protected boolean lightweight;
        protected boolean legacy;
        protected boolean startSSH;
        protected String invite;
        protected String selfServiceLocation;
        protected Account account;
        protected String buildingName;
        protected String deptName;
        protected boolean useLaunchdEnrollment;
        protected boolean enableLocalConfigProfiles;

        /**
         * Fills the server-wide values from current settings: HTTPS URL, certificate validity,
         * binary checksum, SSH, Self Service location and local profiles. It then resolves
         * building and department names from the account.
         */
        public JAMFPostInstallOptions(Account account, String invite, boolean useLaunchdEnrollment, boolean lightweight, boolean legacy) {
            this(account, invite, useLaunchdEnrollment, lightweight, legacy,
                    SpringBridge.beans().getJSSServerURLHelper().getJSSServerURL().getHttps(),
                    ClientSecurityHelper.getJSSClientSecurity().isCertificateValid(),
                    ArtifactVersionManager.getArtifact(VersionedArtifactType.JAMF_BINARY, null).getChecksum(),
                    EnrollmentHelper.getEnrollment().isEnsureSSHRunning(),
                    EnrollmentHelper.getEnrollment().isLaunchSelfService() ? SelfServiceHelper.getSelfService().getInstallLocation() : null,
                    ClientCheckInHelper.getClientCheckIn().isEnableLocalConfigurationProfiles(),
                    null,
                    null);
            // An ID of -1 means unset; a missing building or department leaves its name null, and
            // the enrollment command then omits the flag.
            if (account != null) {
                if (account.getBuildingID() !=-1) {
                    BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
                    Building b = buildingHelper.getBuildingByID(account.getBuildingID());
                    if (b != null) {
                        buildingName = b.getName();
                    }
                }
                if (account.getDepartmentID() != -1) {
                    DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
                    Department d = departmentHelper.getDepartmentByID(account.getDepartmentID());
                    if (d != null) {
                        deptName = d.getName();
                    }
                }
            }
        }

        /**
         * Takes every value directly with no lookups, so a script can be generated from explicit
         * settings alone.
         */
        public JAMFPostInstallOptions(Account account, String invite, boolean useLaunchdEnrollment, boolean lightweight, boolean legacy, String jssUrl,
                                   boolean isCertValid, String checksum, boolean startSSH,
                                   String selfServiceLocation,
                                   boolean enableLocalConfigProfiles,
                                   String buildingName, String deptName) {
            this.account = account;
            this.invite = invite;
            this.useLaunchdEnrollment = useLaunchdEnrollment;
            this.lightweight = lightweight;
            this.legacy = legacy;
            this.jssUrl = jssUrl;
            this.isCertValid = isCertValid;
            this.checksum = checksum;
            this.startSSH = startSSH;
            this.selfServiceLocation = selfServiceLocation;
            this.enableLocalConfigProfiles = enableLocalConfigProfiles;
            this.buildingName = buildingName;
            this.deptName = deptName;

        }

        public Account getAccount() {
            return account;
        }

        public String getBuildingName() {
            return buildingName;
        }

        public String getChecksum() {
            return checksum;
        }

        public String getDeptName() {
            return deptName;
        }

        public boolean isEnableLocalConfigProfiles() {
            return enableLocalConfigProfiles;
        }

        public String getInvite() {
            return invite;
        }

        public boolean isCertValid() {
            return isCertValid;
        }

        public String getJssUrl() {
            return jssUrl;
        }

        public boolean isLegacy() {
            return legacy;
        }

        public boolean isUseLaunchdEnrollment() {
            return useLaunchdEnrollment;
        }

        public boolean isLightweight() {
            return lightweight;
        }

        public String getSelfServiceLocation() {
            return selfServiceLocation;
        }

        public boolean isStartSSH() {
            return startSSH;
        }
    }

    /**
     * Lets subclasses choose the line ending for all println calls and adds helpers that indent a
     * line with tabs.
     */
    public static abstract class CustomPrintWriter extends PrintWriter {

        public CustomPrintWriter(Writer writer) {
            super(writer);
        }

        public abstract String getLineSeparator();

        public String getTab() {
            return "\t";
        }

        public void printTab() {
            print(getTab());
        }

        public void printTabbedLn(String s) {
            printTabbedLn(1, s);
        }

        /**
         * Holding the writer's lock keeps the tabs and their line together when other threads
         * write to the same writer; the lock is reentrant, so the inner print and println calls
         * still work.
         */
        public void printTabbedLn(int tabCount, String s) {
            synchronized (super.lock) {
                for (int x = 0; x < tabCount; x++) {
                    printTab();
                }
                println(s);
            }
        }

        /**
         * PrintWriter.println(String) ends by calling println(), so this override sets the line
         * ending for both forms.
         */
        @Override
        public void println() {
            print(getLineSeparator());
        }
    }

    public static class UnixPrintWriter extends CustomPrintWriter {

        public UnixPrintWriter(Writer writer) {
            super(writer);
        }

        @Override
        public String getLineSeparator() {
            // Unix line feed, as bash expects.
            return "\n";
        }
    }
}
