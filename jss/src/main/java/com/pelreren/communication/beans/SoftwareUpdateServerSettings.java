/*
 * Settings for one software update server: id, display name, address, port and a system-wide flag,
 * set from Java and written from the fields in propOrder.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "softwareUpdateServerSettings", propOrder = {"id", "displayName", "address", "port", "systemWide"})
public class SoftwareUpdateServerSettings {

    protected int id;

    protected String displayName;

    // Address is a free string and port a separate plain int, so an unset port is sent as 0.
    protected String address;

    protected int port;

    protected boolean systemWide;

    public void setId(int value) {
        this.id = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public void setSystemWide(boolean value) {
        this.systemWide = value;
    }
}
