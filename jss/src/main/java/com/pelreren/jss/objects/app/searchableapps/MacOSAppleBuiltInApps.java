/*
 * Loads the macOS built-in app list from a JSON file under the server's path and caches it in a
 * singleton, as a map keyed by bundle ID. readConfigFile parses the file with Gson into an array
 * and indexes it. The first call to getAppleBuiltInApps triggers the load and later calls reuse
 * the map. A missing file or a read or parse error is logged and yields an empty map, which is
 * cached like a good result, so the file is not read again.
 */
package com.pelreren.jss.objects.app.searchableapps;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.pelreren.jss.objects.classroom.AppleBuiltInApp;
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

public class MacOSAppleBuiltInApps
{
    private static final Logger jamfLog = Logger.getLogger(MacOSAppleBuiltInApps.class);
    /**
     * Appended to each load-error message, which is why it starts with a period.
     */
    private static final String CONF_FILE_JSON_EXCEPTION_EXPLANATION = ". This will result in problems using built-in macOS apps.";
    public static final String APPLE_BUILT_IN_APPS_CONF_FILE = "WEB-INF/json/focusConf/appleBuiltInMacOsApps.json";
    /**
     * Null until the first lookup, then it holds the loaded map, which is empty if loading failed.
     */
    private Map<String, AppleBuiltInApp> appleBuiltInAppsByBundleId = null;
    private static MacOSAppleBuiltInApps instance = new MacOSAppleBuiltInApps();

    private MacOSAppleBuiltInApps()
    {
    }

    private static synchronized Map<String, AppleBuiltInApp> readConfigFile()
    {
        Map<String, AppleBuiltInApp> apps = new HashMap<>();
        AppleBuiltInApp[] stockApps = null;
        InputStreamReader reader = null;
        try
        {
            reader = new InputStreamReader(new FileInputStream(new File(ServerUtils.getPathOfFile(APPLE_BUILT_IN_APPS_CONF_FILE))));
            Gson gson = new Gson();
            stockApps = gson.fromJson(reader, AppleBuiltInApp[].class);
        }
        catch (FileNotFoundException e)
        {
            jamfLog.error("Problem finding " + APPLE_BUILT_IN_APPS_CONF_FILE + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        }
        catch (JsonSyntaxException e)
        {
            jamfLog.error("Problem parsing " + APPLE_BUILT_IN_APPS_CONF_FILE + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        }
        catch (JsonIOException e)
        {
            jamfLog.error("Problem reading input stream for " + APPLE_BUILT_IN_APPS_CONF_FILE + CONF_FILE_JSON_EXCEPTION_EXPLANATION, e);
        }
        finally
        {
            // Runs after success and after every caught error alike; a failure to close is only
            // logged.
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                {
                    jamfLog.error("Problem closing InputStreamReader", e);
                }
            }
        }
        // Stays null when any of the caught errors occurred, leaving the returned map empty.
        if (stockApps != null)
        {
            for (AppleBuiltInApp app : stockApps)
            {
                // Because the map is keyed by bundle ID, when two entries share an ID the later
                // one in the file replaces the earlier one.
                apps.put(app.getBundleId(), app);
            }
        }
        return apps;
    }

    public static Collection<AppleBuiltInApp> getAppleBuiltInApps()
    {
        // Returns the cached map's values view rather than a copy.
        return instance.getAppleBuiltInAppsByBundleId().values();
    }

    private Map<String, AppleBuiltInApp> getAppleBuiltInAppsByBundleId()
    {
        if (appleBuiltInAppsByBundleId == null)
        {
            appleBuiltInAppsByBundleId = readConfigFile();
        }

        return appleBuiltInAppsByBundleId;
    }
}
