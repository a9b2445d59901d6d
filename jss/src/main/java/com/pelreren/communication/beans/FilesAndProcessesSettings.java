/*
 * Bundles file and process settings for XML output in the order propOrder gives. The class has
 * setters only, so its values leave the program only through marshalling.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "filesAndProcessesSettings", propOrder = {
    "searchForFile", "deleteIfFound", "locateFile", "spotlightSearch", "updateLocalDB",
    "searchForProcess", "killProcess", "runCommand"
})
public class FilesAndProcessesSettings {

    protected String searchForFile;

    // Primitive booleans, such as this one, updateLocalDB and killProcess, are always written, as
    // false when never set. A null string field is left out instead.
    protected boolean deleteIfFound;

    protected String locateFile;

    protected String spotlightSearch;

    protected boolean updateLocalDB;

    protected String searchForProcess;

    protected boolean killProcess;

    // Stored and written exactly as given; nothing in this class checks or runs the command text.
    protected String runCommand;

    public void setSearchForFile(String value) {
        this.searchForFile = value;
    }

    public void setDeleteIfFound(boolean value) {
        this.deleteIfFound = value;
    }

    public void setLocateFile(String value) {
        this.locateFile = value;
    }

    public void setSpotlightSearch(String value) {
        this.spotlightSearch = value;
    }

    public void setUpdateLocalDB(boolean value) {
        this.updateLocalDB = value;
    }

    public void setSearchForProcess(String value) {
        this.searchForProcess = value;
    }

    public void setKillProcess(boolean value) {
        this.killProcess = value;
    }

    public void setRunCommand(String value) {
        this.runCommand = value;
    }
}
