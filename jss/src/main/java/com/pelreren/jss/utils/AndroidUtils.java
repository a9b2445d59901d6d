package com.pelreren.jss.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Android Client Utility class
 */

public class AndroidUtils
{
    private static Logger jamfLog = Logger.getLogger(AndroidUtils.class);

    /**
     * Holds the Android client settings read from the XML configuration.
     */
    private static class AndroidSetings
    {
        private String playStoreURL = "http://play.google.com/store/apps/details?id=com.pelreren.jamfdroid";
        private boolean usePlayStore = true;

        public AndroidSetings()
        {
            loadAndroidVersions();
        }

        /**
         * Loads android client information from XML
         */
        private void loadAndroidVersions()
        {
            // Errors are caught here so a missing or broken file leaves the defaults in place
            try {
                File f = new File(ServerUtils.getPathOfFile("WEB-INF/xml/AndroidConfiguration.xml"));
                SAXBuilder builder = new SAXBuilder();
                Document doc = builder.build(new FileInputStream(f));
                Element defs = doc.getRootElement();

                Element playStoreURL = defs.getChild("play_store_url");
                Element usePlayStore = defs.getChild("use_play_store");

                // A missing play_store_url or use_play_store element throws here and is logged as
                // an error; playStoreURL may already be replaced when the second element fails.
                this.playStoreURL = playStoreURL.getValue();
                // Any value other than "true" (case-insensitive) turns the Play Store off.
                this.usePlayStore = Boolean.parseBoolean(usePlayStore.getValue());
            } catch (FileNotFoundException e) {
                // Admin has not included the file. No problem - no need to warn them
            } catch (Exception e) {
                // A malformed file is a problem
                jamfLog.error("Error reading android configuration: " + e, e);
                jamfLog.debug("Exception", e);
            }
        }
    }

    private static class SingletonHolder
    {
        /**
         * Built on first access to getAndroidAPKURL, so the XML file is read at most once per
         * class loader; later edits to the file are not picked up.
         */
        public static final AndroidSetings INSTANCE = new AndroidSetings();
    }

    private static String apkName = "byoandroid.apk";

    public static String getAndroidAPKURL()
    {
        // When the file sets use_play_store to false, the client is served from the local bin
        // folder instead of the store URL.
        if (SingletonHolder.INSTANCE.usePlayStore) {
            return SingletonHolder.INSTANCE.playStoreURL;
        }
        return "../bin/" + apkName;
    }
}
