package com.pelreren.jss.server;

import com.pelreren.jss.jamfversion.Version;
import com.pelreren.jss.jamfversion.VersionedApp;

import java.io.File;

import javax.xml.bind.JAXB;

import org.apache.log4j.Logger;

public class Versions
{
    private static final Logger jamfLog = Logger.getLogger(Versions.class);
    /**
     * Each cached string starts empty and is written only during readVersions.
     */
    private static String jssVersion = "";
    private static String jamfBinaryVersion = "";
    private static String selfServiceVersion = "";
    private static String jamfAgentVersion = "";
    private static String jamfHelperVersion = "";
    private static String jamfNotificationServiceVersion = "";
    private static String jamfDSVersion = "";
    private static String jamfBinaryChecksum = "";
    private static String selfServiceChecksum = "";
    private static String jamfAgentChecksum = "";
    private static String jamfHelperChecksum = "";
    private static String jamfNotificationServiceChecksum = "";
    private static String jamfDSChecksum = "";
    private static String copyrightYear = "2015";

    private static String legacyJamfBinaryVersion = "";
    private static String legacyJamfBinaryChecksum = "";
    private static String legacyJamfAgentVersion = "";
    private static String legacyJamfAgentChecksum = "";
    private static String legacyJamfHelperVersion = "";
    private static String legacyJamfHelperChecksum = "";
    private static String legacyJamfNotificationServiceVersion = "";
    private static String legacyJamfNotificationServiceChecksum = "";
    private static String legacySelfServiceVersion = "";
    private static String legacySelfServiceChecksum = "";

    /**
     * Keys are matched exactly and case-sensitively against the appname of each entry in the file.
     */
    public final static String SELF_SERVICE_NAME = "selfService";
    public final static String JAMF_NAME = "jamf";
    public final static String JSS_NAME = "jamfWebApplication";
    public final static String JAMF_HELPER_NAME = "jamfHelper";
    public final static String JAMF_AGENT_NAME = "jamfAgent";
    public final static String JAMF_NOTIFICATION_SERVICE_NAME = "jamfNotificationService";
    public final static String JAMF_DISTRIBUTION_SERVER_NAME = "jamfds";

    /**
     * Legacy builds are separate entries in the same file under these prefixed keys.
     */
    public final static String LEGACY_JAMF_NAME = "legacy-jamf";
    public final static String LEGACY_JAMF_AGENT_NAME = "legacy-jamfAgent";
    public final static String LEGACY_JAMF_HELPER_NAME = "legacy-jamfHelper";
    public final static String LEGACY_JAMF_NOTIFICATION_SERVICE_NAME = "legacy-jamfNotificationService";
    public final static String LEGACY_SELF_SERVICE_NAME = "legacy-selfService";

    /**
     * The bean from the last readVersions call; it is null until then, and is set to null again
     * when unmarshalling yields null.
     */
    private static Version version = null;


    public static String getJssVersion()
    {
        return jssVersion;
    }

    public static String getJAMFBinaryVersion()
    {
        return jamfBinaryVersion;
    }

    public static String getSelfServiceVersion()
    {
        return selfServiceVersion;
    }

    public static String getJAMFAgentVersion()
    {
        return jamfAgentVersion;
    }

    public static String getJAMFHelperVersion()
    {
        return jamfHelperVersion;
    }

    public static String getJAMFNotificationServiceVersion()
    {
        return jamfNotificationServiceVersion;
    }

    public static String getJAMFDSVersion()
    {
        return jamfDSVersion;
    }

    public static String getJAMFBinaryChecksum(){
        return jamfBinaryChecksum;
    }

    public static String getSelfServiceChecksum(){
        return selfServiceChecksum;
    }

    public static String getJAMFAgentChecksum(){
        return jamfAgentChecksum;
    }

    public static String getJAMFHelperChecksum(){
        return jamfHelperChecksum;
    }

    public static String getJAMFNotificationServiceChecksum(){
        return jamfNotificationServiceChecksum;
    }

    public static String getJAMFDSChecksum(){
        return jamfDSChecksum;
    }

    public static String getLegacyJAMFBinaryVersion()
    {
        return legacyJamfBinaryVersion;
    }

    public static String getLegacyJAMFBinaryChecksum()
    {
        return legacyJamfBinaryChecksum;
    }

    public static String getLegacyJAMFAgentVersion()
    {
        return legacyJamfAgentVersion;
    }

    public static String getLegacyJAMFAgentChecksum()
    {
        return legacyJamfAgentChecksum;
    }

    public static String getLegacyJAMFHelperVersion()
    {
        return legacyJamfHelperVersion;
    }

    public static String getLegacyJAMFHelperChecksum()
    {
        return legacyJamfHelperChecksum;
    }

    public static String getLegacyJAMFNotificationServiceVersion()
    {
        return legacyJamfNotificationServiceVersion;
    }

    public static String getLegacyJAMFNotificationServiceChecksum()
    {
        return legacyJamfNotificationServiceChecksum;
    }

    public static String getLegacySelfServiceVersion()
    {
        return legacySelfServiceVersion;
    }

    public static String getLegacySelfServiceChecksum()
    {
        return legacySelfServiceChecksum;
    }

    public static String getCopyrightYear()
    {
        return copyrightYear;
    }

    /**
     * Never returns null: without a bean it returns a new Version on each call, so changes made to
     * that object are not kept.
     */
    public static Version getVersions()
    {
        if (null == version)
        {
            return new Version();
        }
        return version;
    }
    
    /**
     * Errors are logged at debug level only and are not rethrown, so a caller cannot tell a failed
     * read from a good one.
     */
    public static void readVersions(String pathToFile)
    {
        jamfLog.debug("Reading versions...");
        try
        {
            File configFile = new File(pathToFile);
            // If unmarshalling throws, the earlier bean and all cached strings stay as they were.
            version = JAXB.unmarshal(configFile, Version.class);
            if (version == null)
            {
                // At this point version is already null, so getVersion and getVersions see no bean
                // while the cached strings keep their earlier values.
                jamfLog.debug("Error reading " + pathToFile);
                return;
            }

            // Fields are filled in this order; an exception partway leaves the fields above it
            // updated and the rest at their previous values.
            jssVersion = getVersion(JSS_NAME);
            jamfBinaryVersion = getVersion(JAMF_NAME);
            selfServiceVersion = getVersion(SELF_SERVICE_NAME);
            jamfAgentVersion = getVersion(JAMF_AGENT_NAME);
            jamfHelperVersion = getVersion(JAMF_HELPER_NAME);
            jamfNotificationServiceVersion = getVersion(JAMF_NOTIFICATION_SERVICE_NAME);
            jamfDSVersion = getVersion(JAMF_DISTRIBUTION_SERVER_NAME);

            jamfBinaryChecksum = getChecksum(JAMF_NAME);
            selfServiceChecksum = getChecksum(SELF_SERVICE_NAME);
            jamfAgentChecksum = getChecksum(JAMF_AGENT_NAME);
            jamfHelperChecksum = getChecksum(JAMF_HELPER_NAME);
            jamfNotificationServiceChecksum = getChecksum(JAMF_NOTIFICATION_SERVICE_NAME);
            jamfDSChecksum = getChecksum(JAMF_DISTRIBUTION_SERVER_NAME);

            legacyJamfBinaryVersion = getVersion(LEGACY_JAMF_NAME);
            legacyJamfAgentVersion = getVersion(LEGACY_JAMF_AGENT_NAME);
            legacyJamfHelperVersion = getVersion(LEGACY_JAMF_HELPER_NAME);
            legacyJamfNotificationServiceVersion = getVersion(LEGACY_JAMF_NOTIFICATION_SERVICE_NAME);
            legacySelfServiceVersion = getVersion(LEGACY_SELF_SERVICE_NAME);

            legacyJamfBinaryChecksum = getChecksum(LEGACY_JAMF_NAME);
            legacyJamfAgentChecksum = getChecksum(LEGACY_JAMF_AGENT_NAME);
            legacyJamfHelperChecksum = getChecksum(LEGACY_JAMF_HELPER_NAME);
            legacyJamfNotificationServiceChecksum = getChecksum(LEGACY_JAMF_NOTIFICATION_SERVICE_NAME);
            legacySelfServiceChecksum = getChecksum(LEGACY_SELF_SERVICE_NAME);

            // getCopyrightYearFromBean writes the field itself as well, and leaves the year
            // unchanged when the file gives none.
            copyrightYear = getCopyrightYearFromBean();
        } catch (Exception e)
        {
            jamfLog.debug("Error reading " + pathToFile);
        }
    }

    private static String getCopyrightYearFromBean()
    {
        if (version != null && version.getCopyrightYear() != null)
        {
            copyrightYear = version.getCopyrightYear();
            return copyrightYear;
        }
        return copyrightYear;
    }

    /**
     * Reads the stored bean directly, not the cached fields; it returns "" when no bean is loaded
     * or no entry has this appname, and otherwise turns the version into text with String.valueOf.
     */
    public static String getVersion(String appName)
    {
        String ver = "";
        if (version == null)
        {
            return ver;
        }
        else
        {
            for (VersionedApp va : version.getAppVersions())
            {
                if (va.getAppname().equals(appName))
                {
                    ver = String.valueOf(va.getVersion());
                    // With duplicate appnames, the first matching entry in the file wins.
                    break;
                }
            }
        }
        return ver;
    }

    /**
     * Same lookup as getVersion, but returns the stored checksum as it is, or "" when nothing
     * matches.
     */
    public static String getChecksum(String appName)
    {
        String sum = "";
        if (version == null)
        {
            return sum;
        }
        else
        {
            for (VersionedApp va : version.getAppVersions())
            {
                if (va.getAppname().equals(appName))
                {
                    sum = va.getChecksum();
                    break;
                }
            }
        }
        return sum;
    }
}
