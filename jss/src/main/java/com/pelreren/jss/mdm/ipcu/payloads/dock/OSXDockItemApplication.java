/*
 * Reads the list of Dock applications from a plist file in the server's web content and turns each
 * entry into a fixed pair of name and path. getAllDockApps returns these entries keyed by appName.
 * It logs read and parse errors instead of passing them on.
 */
package com.pelreren.jss.mdm.ipcu.payloads.dock;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * An application offered for the Dock of a computer, by name and path.
 */
public class OSXDockItemApplication
{
    private static final Logger jamfLog = Logger.getLogger(OSXDockItemApplication.class);

    /** Plist with a "dockApps" array of dicts holding appName and appPath. */
    public static final String DOCK_APPS_FILE = "WEB-INF/xml/ConfigurationProfileDockApps.xml";

    private final String appName;
    private final String appPath;

    public OSXDockItemApplication(String appName, String appPath)
    {
        this.appName = appName;
        this.appPath = appPath;
    }

    /**
     * The applications listed in DOCK_APPS_FILE, by name; empty when the file cannot be read.
     */
    public static Map<String, OSXDockItemApplication> getAllDockApps()
    {
        Map<String, OSXDockItemApplication> apps = new HashMap<String, OSXDockItemApplication>();
        File file = new File(ServerUtils.getPathOfFile(DOCK_APPS_FILE));
        // try-with-resources closes the stream whether parsing succeeds or throws.
        try (InputStream in = new FileInputStream(file))
        {
            Object list = new DefaultData(in).get("dockApps");
            // If dockApps is missing or is not an array, the loop is skipped and the map is
            // returned empty.
            if (list instanceof List)
            {
                for (Object o : (List<?>) list)
                {
                    if (o instanceof DefaultData)
                    {
                        DefaultData data = (DefaultData) o;
                        // If appName or appPath is not a string, the cast throws and the catch
                        // below logs it. The entries put before that point are still returned.
                        OSXDockItemApplication app = new OSXDockItemApplication((String) data.get("appName"), (String) data.get("appPath"));
                        // Entries without a name are skipped. A later entry with the same name
                        // replaces the earlier one in the map.
                        if (app.getAppName() != null)
                        {
                            apps.put(app.getAppName(), app);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            jamfLog.error("Unable to read the Dock applications from " + DOCK_APPS_FILE, e);
        }
        return apps;
    }

    public String getAppName()
    {
        return appName;
    }

    public String getAppPath()
    {
        return appPath;
    }
}
