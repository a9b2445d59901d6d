package com.pelreren.jss.plugins;

import java.io.File;
import java.net.URISyntaxException;

//----------------------------------------------------------------------------
//Header
//----------------------------------------------------------------------------
/**
* the Class PathHelper
*/
public class PathHelper {

    //------------------------------------------------------------------------
    // Public Methods
    //------------------------------------------------------------------------
    /**
     * @return the folder that holds the plugin settings files
     *
     * Plugins run inside the server web application, where this library sits in WEB-INF/lib
     * (or WEB-INF/classes). Their settings files live in WEB-INF/xml beside it, the folder where
     * the server keeps its own XML settings. Elsewhere it is the "xml" folder beside the folder
     * that holds the library. The folder is created if it does not exist yet.
     */
    public static String getSettingsPath() {
        File location;
        try {
            // The code source is the library's jar file or its classes directory. Going through
            // the URI turns escapes such as %20 back into plain characters.
            location = new File(PathHelper.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot locate the plugins library", e);
        }
        // Example: WEB-INF/lib/plugins.jar gives WEB-INF/lib, and WEB-INF/classes stays
        // WEB-INF/classes. Either way the parent is WEB-INF, so the result is WEB-INF/xml.
        File libraryFolder = location.isDirectory() ? location : location.getParentFile();
        File settingsFolder = new File(libraryFolder.getParentFile(), "xml");
        // The result of mkdirs is not checked, so the path is returned even when the folder cannot
        // be created.
        settingsFolder.mkdirs();
        return settingsFolder.getPath();
    }
}
