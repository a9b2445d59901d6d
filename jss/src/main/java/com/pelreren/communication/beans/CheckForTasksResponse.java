/*
 * Builds a reply for JAXB to marshal. Code fills it only through setters, since there are no
 * getters, and JAXB reads the fields directly and writes them as child elements in propOrder
 * order. Object fields left null are left out of the output.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkForTasksResponse", propOrder = {
    "blacklist", "globalPrefs", "selfServicePlugins", "localProfilesEnabled",
    "lastManagementFrameworkChangeID"
})
public class CheckForTasksResponse {

    protected Blacklist blacklist;

    protected GlobalPreferences globalPrefs;

    protected SelfServicePlugins selfServicePlugins;

    // A primitive, so it is always written, as false when its setter is never called.
    protected boolean localProfilesEnabled;

    protected long lastManagementFrameworkChangeID;

    public void setBlacklist(Blacklist value) {
        this.blacklist = value;
    }

    public void setGlobalPrefs(GlobalPreferences value) {
        this.globalPrefs = value;
    }

    public void setSelfServicePlugins(SelfServicePlugins value) {
        this.selfServicePlugins = value;
    }

    public void setLocalProfilesEnabled(boolean value) {
        this.localProfilesEnabled = value;
    }

    public void setLastManagementFrameworkChangeID(long value) {
        this.lastManagementFrameworkChangeID = value;
    }
}
