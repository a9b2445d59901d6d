/*
 * Read-only JAXB bean for a policy check request, carrying trigger, usernames, id, day, hour and
 * minute, network requirement, version, reported IP and processor. It has getters only, so its
 * values come from JAXB, which sets the fields directly during unmarshalling.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "checkForPoliciesRequest", propOrder = {
    "trigger", "username", "selfServiceUsername", "id", "day", "hour", "minute",
    "networkRequirement", "version", "reportedIP", "processor"
})
public class CheckForPoliciesRequest {

    protected String trigger;

    protected String username;

    protected String selfServiceUsername;

    // A boxed Integer, so unlike the other numeric fields it returns null when its element is
    // absent.
    protected Integer id;

    protected String day;

    // Primitive ints, so a missing hour or minute element reads 0, the same as an explicit 0.
    protected int hour;

    protected int minute;

    protected String networkRequirement;

    protected String version;

    protected String reportedIP;

    protected String processor;

    public String getTrigger() {
        return trigger;
    }

    public String getUsername() {
        return username;
    }

    public String getSelfServiceUsername() {
        return selfServiceUsername;
    }

    public Integer getId() {
        return id;
    }

    public String getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public String getNetworkRequirement() {
        return networkRequirement;
    }

    public String getVersion() {
        return version;
    }

    public String getReportedIP() {
        return reportedIP;
    }

    public String getProcessor() {
        return processor;
    }
}
