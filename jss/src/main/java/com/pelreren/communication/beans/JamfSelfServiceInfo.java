/*
 * Version, checksum, install path and a notifications flag for one component, filled by setters
 * and written by JAXB in propOrder sequence. notificationsEnabled is a primitive boolean, so it is
 * always written, as false when never set.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jamfSelfServiceInfo", propOrder = {"version", "checksum", "path", "notificationsEnabled"})
public class JamfSelfServiceInfo {

    protected String version;

    protected String checksum;

    protected String path;

    protected boolean notificationsEnabled;

    public void setVersion(String value) {
        this.version = value;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

    public void setPath(String value) {
        this.path = value;
    }

    public void setNotificationsEnabled(boolean value) {
        this.notificationsEnabled = value;
    }
}
