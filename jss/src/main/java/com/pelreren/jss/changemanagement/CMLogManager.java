/*
 * Configures and drives the two change-management log4j loggers, one writing to a rolling file and
 * one to syslog. log forwards an account's action to both FileLogger and SyslogLogger, and warn
 * forwards a denied action to both. getDefaults reads the current settings back out of the file
 * and syslog appenders, matched by name, into a fresh ChangeManagement. setDefaults copies those
 * settings into any blank field of a given one. reset calls setDefaults, then pushes the merged
 * settings back into the same appenders and sets each logger's level.
 */
package com.pelreren.jss.changemanagement;

import com.pelreren.jss.changemanagement.file.FileLogger;
import com.pelreren.jss.changemanagement.syslog.SyslogLogger;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.changemanagement.ChangeManagement;
import com.pelreren.jss.objects.user.Account;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.net.SyslogAppender;

public class CMLogManager {
    /**
     * Used by reset when the directory is null; getDefaults repeats this literal in its own
     * fallback.
     */
    public static final String STANDARD_DIRECTORY = "/Library/JSS/Logs/";

    /**
     * Appended to the directory in reset to form the file path, so only the directory is
     * configurable.
     */
    public static final String STANDARD_FILENAME = "JAMFChangeManagement.log";

    /**
     * Fallback layout pattern in reset when the stored format is blank.
     */
    public static final String STANDARD_FORMAT = "%m%n";

    public static final String CREATE = "CREATE";
    public static final String READ = "READ";
    public static final String UPDATE = "UPDATE";
    public static final String DELETE = "DELETE";

    /**
     * Without an account nothing is written; both sinks get the same event, and whether they emit
     * it depends on the levels reset sets.
     */
    public static void log(Account user, String eventType, CRUDObject object) {
        if (user != null) {
            FileLogger.log(user, eventType, object);
            SyslogLogger.log(user, eventType, object);
        }
    }

    /**
     * Written at WARN, so it still reaches a sink that reset has switched off, because reset
     * lowers a disabled logger only to WARN rather than silencing it.
     */
    public static void warn(Account user, String eventType, CRUDObject object) {
        FileLogger.warn(user, eventType, object);
        SyslogLogger.warn(user, eventType, object);
    }

    /**
     * Fills only blank fields; host and port travel together, as do directory and file size.
     * Example: a cm with blank host and port 600 gets both host and port from the defaults, so the
     * 600 is replaced.
     */
    public static void setDefaults(ChangeManagement cm) {
        ChangeManagement defaultCM = getDefaults();
        if (StringUtils.isBlank(cm.getSyslogFacility())) {
            cm.setSyslogFacility(defaultCM.getSyslogFacility());
        }
        if (StringUtils.isBlank(cm.getSyslogHost())) {
            cm.setSyslogHost(defaultCM.getSyslogHost());
            cm.setSyslogPort(defaultCM.getSyslogPort());
        }
        if (StringUtils.isBlank(cm.getSyslogFormat())) {
            cm.setSyslogFormat(defaultCM.getSyslogFormat());
        }
        if (StringUtils.isBlank(cm.getDirectory())) {
            cm.setDirectory(defaultCM.getDirectory());
            cm.setFileSize(defaultCM.getFileSize());
        }
        if (StringUtils.isBlank(cm.getFileFormat())) {
            cm.setFileFormat(defaultCM.getFileFormat());
        }
    }

    /**
     * Starts from a new ChangeManagement and overwrites fields only when a matching appender is
     * attached to the logger, so with no such appender the object keeps whatever its constructor
     * sets.
     */
    public static ChangeManagement getDefaults() {
        ChangeManagement cm = new ChangeManagement();
        Logger log = Logger
                .getLogger("com.pelreren.jss.changemanagement.syslog");
        if (log != null) {
            // getAllAppenders lists only appenders attached to this logger itself, not those
            // inherited from parent loggers.
            Enumeration e = log.getAllAppenders();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                Appender a = (Appender) o;
                // Matched by name before casting, so other appenders on the logger are skipped;
                // the cast assumes the named appender is a SyslogAppender.
                if ("JAMFCMSYSLOG".equals(a.getName())) {
                    SyslogAppender sa = (SyslogAppender) o;
                    if (sa != null) {
                        cm.setSyslogFacility(sa.getFacility());
                        try {
                            String host = sa.getSyslogHost();
                            // The stored host may carry a port after a colon. Example:
                            // loghost:1514 gives host loghost and port 1514; a plain loghost gives
                            // port 514.
                            int pos = host.indexOf(":");
                            if (pos != -1) {
                                cm.setSyslogHost(host.substring(0, pos));
                                cm.setSyslogPort(Integer.parseInt(host
                                        .substring(pos + 1)));
                            } else {
                                cm.setSyslogHost(host);
                                cm.setSyslogPort(514);
                            }
                        } catch (Exception ex) { // set defaults of loopback
                            // A null host or a non-numeric port lands here and yields loopback on
                            // port 514.
                            cm.setSyslogHost("127.0.0.1");
                            cm.setSyslogPort(514);
                        }
                        try {
                            // Any layout that is not a PatternLayout fails the cast and falls back
                            // to %m%n.
                            PatternLayout pl = (PatternLayout) sa.getLayout();
                            cm.setSyslogFormat(pl.getConversionPattern());
                        } catch (Exception ex) {
                            cm.setSyslogFormat("%m%n");
                        }
                    }
                }
            }
        }
        log = Logger.getLogger("com.pelreren.jss.changemanagement.file");
        if (log != null) {
            Enumeration e = log.getAllAppenders();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                Appender a = (Appender) o;
                if ("JAMFCMFILE".equals(a.getName())) {
                    RollingFileAppender rfa = (RollingFileAppender) o;
                    // directory (= name - filename?)
                    // filesize = MaxFileSize
                    // format = Layout.getConversionPattern
                    try {
                        String cmFile = rfa.getFile();
                        // Keeps everything before the last slash, dropping the file name. Example:
                        // logs/cm/out.log gives logs/cm, with no trailing slash; a name without a
                        // slash leaves the directory unset.
                        if (cmFile.indexOf("/") != -1) {
                            cmFile = cmFile.substring(0, cmFile.lastIndexOf("/"));
                            cm.setDirectory(cmFile);
                        }
                    } catch (Exception ex) { // Set the file to a default
                        cm.setDirectory("/Library/JSS/Logs/");
                    }
                    try {
                        long filesize = rfa.getMaximumFileSize();
                        // The cast applies to filesize before the division, which turns bytes into
                        // whole megabytes. Example: 10485760 bytes gives 10; any size under
                        // 1048576 gives 0.
                        cm.setFileSize((int) filesize / 1048576);
                    } catch (Exception ex) { // Set the file size to a default
                        cm.setFileSize(10);
                    }
                    try {
                        PatternLayout pl = (PatternLayout) rfa.getLayout();
                        cm.setFileFormat(pl.getConversionPattern());
                    } catch (Exception ex) {
                        cm.setFileFormat("%m%n");
                    }
                }
            }
        }
        return cm;
    }

    /**
     * Merges blank fields from the live appenders, then writes the result back into those
     * appenders and sets the logger levels; worked starts true and nothing in the method changes
     * it.
     */
    public static boolean reset(ChangeManagement cm) {
        boolean worked = true;

        // Runs first so every blank field is already filled from the current appenders before any
        // of them is reconfigured.
        setDefaults(cm);

        Logger logfile = Logger.getLogger("com.pelreren.jss.changemanagement.file");
        if (logfile != null) {
            Enumeration e = logfile.getAllAppenders();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                Appender a = (Appender) o;
                System.out.println("CMFileReset:" + a.getName());
                if ("JAMFCMFILE".equals(a.getName())) {
                    Logger file = Logger.getLogger("com.pelreren.jss.changemanagement.file");
                    // When disabled the appender stays attached but the logger is set to WARN,
                    // which filters the INFO events from log and still lets warn through.
                    if (cm.isEnableFileCM()) {
                        RollingFileAppender rfa = (RollingFileAppender) o;
                        String pattern = CMLogManager.STANDARD_FORMAT;
                        if (StringUtils.isNotBlank(cm.getFileFormat())) {
                            pattern = cm.getFileFormat();
                        }
                        String cmFile = cm.getDirectory();
                        // setDefaults has already replaced a blank directory, so only null is
                        // handled here; otherwise a trailing slash is added. Example: directory
                        // logs/cm becomes logs/cm/ followed by the standard file name.
                        if (cmFile == null) {
                            cmFile = CMLogManager.STANDARD_DIRECTORY;
                        } else if (cmFile.charAt(cmFile.length() - 1) != '/') {
                            cmFile = cmFile + '/';
                        }
                        cmFile = cmFile + CMLogManager.STANDARD_FILENAME;
                        rfa.setFile(cmFile);
                        // File size is held in megabytes, so 10 becomes the string 10MB for the
                        // appender.
                        rfa.setMaxFileSize(cm.getFileSize() + "MB");
                        rfa.setLayout(new PatternLayout(pattern));
                        file.setLevel(Level.INFO);
                        // Additivity off keeps these events out of the appenders of parent
                        // loggers.
                        file.setAdditivity(false);
                        // setFile and the other setters only record values; activateOptions makes
                        // the RollingFileAppender reopen with the new path and settings.
                        rfa.activateOptions();
                    } else {
                        file.setLevel(Level.WARN);
                        file.setAdditivity(false);
                    }
                }
            }
        }
        Logger logsys = Logger.getLogger("com.pelreren.jss.changemanagement.syslog");
        if (logsys != null) {
            Enumeration e = logsys.getAllAppenders();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                Appender a = (Appender) o;
                System.out.println("CMSyslogReset:" + a.getName());
                if ("JAMFCMSYSLOG".equals(a.getName())) {
                    Logger syslog = Logger.getLogger("com.pelreren.jss.changemanagement.syslog");
                    if (cm.isEnableSyslogCM()) {
                        SyslogAppender sa = (SyslogAppender) o;
                        String pattern = CMLogManager.STANDARD_FORMAT;
                        if (StringUtils.isNotBlank(cm.getSyslogFormat())) {
                            pattern = cm.getSyslogFormat();
                        }
                        // Host and port are joined back into host:port, the same form getDefaults
                        // splits apart.
                        sa.setSyslogHost(cm.getSyslogHost() + ":" + cm.getSyslogPort());
                        sa.setFacility(cm.getSyslogFacility());
                        sa.setLayout(new PatternLayout(pattern));
                        syslog.setLevel(Level.INFO);
                        syslog.setAdditivity(false);
                    } else {
                        syslog.setLevel(Level.WARN);
                        syslog.setAdditivity(false);
                    }
                }
            }
        }
        return worked;
    }
}
