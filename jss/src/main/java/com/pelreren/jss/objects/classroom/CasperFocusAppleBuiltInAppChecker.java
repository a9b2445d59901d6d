/*
 * Answers whether a bundle id names an Apple built-in app and, if so, whether that app is
 * installed on a given iOS device. The list of built-in apps comes from a JSON array file resolved
 * through ServerUtils. One eagerly created instance loads the file on first use into a map keyed
 * by bundle id, and the static check and getAppleBuiltInApps methods are the entry points. A
 * missing file, bad JSON or a read error is logged and yields an empty map, which is cached, so
 * loading is not retried for the life of the instance.
 */
package com.pelreren.jss.objects.classroom;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CasperFocusAppleBuiltInAppChecker {

    private static final Logger jamfLog = Logger.getLogger(CasperFocusAppleBuiltInAppChecker.class);
    /**
     * Suffix appended to every load-error message to state the consequence for locking devices to
     * built-in apps.
     */
    private static final String CONF_FILE_JSON_EXCEPTION_EXPLANATION = ". This will result in problems using Casper Focus to lock devices to built-in Apple apps.";

    public static final String APPLE_BUILT_IN_APPS_CONF_FILE = "WEB-INF/json/focusConf/appleBuiltInApps.json";

    /**
     * Null means the file has not been read yet; after the first read this is non-null, possibly
     * empty.
     */
    private Map<String, AppleBuiltInApp> appleBuiltInAppsByBundleId = null;

    private static CasperFocusAppleBuiltInAppChecker instance = new CasperFocusAppleBuiltInAppChecker();

    // Access through check() or getAppleBuiltInApps() public statics
    private CasperFocusAppleBuiltInAppChecker() {
    }

    private static synchronized Map<String, AppleBuiltInApp> readConfigFile() {

        final Map<String, AppleBuiltInApp> apps = new HashMap<>();
        AppleBuiltInApp[] stockApps = null;
        InputStreamReader reader = null;

        try {
            // If the file is missing, FileInputStream throws before reader is assigned, so reader
            // stays null and the finally block skips closing it.
            reader = new InputStreamReader(
                    new FileInputStream(new File(ServerUtils.getPathOfFile(APPLE_BUILT_IN_APPS_CONF_FILE))));
            final Gson gson = new Gson();
            stockApps = gson.fromJson(reader, AppleBuiltInApp[].class);
        } catch (FileNotFoundException e) {
            jamfLog.error("Problem finding " + APPLE_BUILT_IN_APPS_CONF_FILE + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        } catch (JsonSyntaxException e) {
            jamfLog.error("Problem parsing " + APPLE_BUILT_IN_APPS_CONF_FILE + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        } catch (JsonIOException e) {
            jamfLog.error("Problem reading input stream for " + APPLE_BUILT_IN_APPS_CONF_FILE
                    + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        } finally {
            // Closing the reader also closes the underlying FileInputStream; it runs whether or
            // not parsing succeeded.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    jamfLog.error("Problem closing InputStreamReader", e);
                }
            }
        }

        // stockApps stays null after any caught error, leaving the map empty; if two entries share
        // a bundle id, the later one overwrites the earlier.
        if (stockApps != null) {
            for (AppleBuiltInApp app : stockApps) {
                apps.put(app.getBundleId(), app);
            }
        }

        return apps;
    }

    /**
     * Based on the bundle id, check if it is an Apple built-in app and if it is, then check if it
     * is installed on the mobile device.
     */
    public static boolean check(String bundleId, MobileIOSDevice mobileDevice) {

        // A null bundle id or device, or a bundle id not in the file, gives false without
        // inspecting the device.
        boolean result = false;

        if (bundleId != null && mobileDevice != null) {
            final AppleBuiltInApp appleBuiltInApp = instance.getAppleBuiltInAppsByBundleId().get(bundleId);
            if (appleBuiltInApp != null) {
                result = appleBuiltInApp.isInstalledOn(mobileDevice);
            }
        }

        return result;
    }

    public static Collection<AppleBuiltInApp> getAppleBuiltInApps() {
        // Returns the values view of the cached map, so it reflects that map rather than a copy.
        return instance.getAppleBuiltInAppsByBundleId().values();
    }

    private Map<String, AppleBuiltInApp> getAppleBuiltInAppsByBundleId() {

        // The first caller through either entry point triggers the file read; later calls reuse
        // the stored map.
        if (this.appleBuiltInAppsByBundleId == null) {
            this.appleBuiltInAppsByBundleId = readConfigFile();
        }

        return this.appleBuiltInAppsByBundleId;
    }

}
