/*
 * Check-in request read from XML: the installed application instances, followed by strings for
 * operating system, version and last reported IP. All of them are exposed through getters only.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamCheckinRequest", propOrder = {
    "installedApplications", "operatingSystem", "osVersion", "lastReportedIp"
})
public class JSAMCheckinRequest {

    protected List<JSAMServiceApplicationInstance> installedApplications;

    protected String operatingSystem;

    protected String osVersion;

    protected String lastReportedIp;

    // Returns an empty live list rather than null when no installedApplications elements were
    // present.
    public List<JSAMServiceApplicationInstance> getInstalledApplications() {
        if (installedApplications == null) {
            installedApplications = new ArrayList<JSAMServiceApplicationInstance>();
        }
        return this.installedApplications;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public String getOsVersion() {
        return osVersion;
    }

    // Kept as a string exactly as received; it is not parsed as an address here.
    public String getLastReportedIp() {
        return lastReportedIp;
    }
}
