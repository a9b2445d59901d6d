/*
 * Holds four strings read from XML by JAXB: an action, a username, a reported IP and a binary
 * version. With no setters, only JAXB fills the fields. The getters hand the values back
 * unchanged, each null when its element was absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computerUsageLogRequest", propOrder = {"action", "username", "reportedIp", "jamfBinaryVersion"})
public class ComputerUsageLogRequest {

    protected String action;

    protected String username;

    protected String reportedIp;

    protected String jamfBinaryVersion;

    public String getAction() {
        return action;
    }

    public String getUsername() {
        return username;
    }

    public String getReportedIp() {
        return reportedIp;
    }

    public String getJamfBinaryVersion() {
        return jamfBinaryVersion;
    }
}
