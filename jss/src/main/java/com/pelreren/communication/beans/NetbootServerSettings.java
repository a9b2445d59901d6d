/*
 * Describes one server entry by id, display name, address, args, file and device, filled through
 * setters and marshalled from the fields in that order. The five text values are plain strings
 * stored without checks, and id is an int written as 0 if never set.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "netbootServerSettings", propOrder = {"id", "displayName", "address", "args", "file", "device"})
public class NetbootServerSettings {

    protected int id;

    protected String displayName;

    protected String address;

    protected String args;

    protected String file;

    protected String device;

    public void setId(int value) {
        this.id = value;
    }

    public void setDisplayName(String value) {
        this.displayName = value;
    }

    public void setAddress(String value) {
        this.address = value;
    }

    public void setArgs(String value) {
        this.args = value;
    }

    public void setFile(String value) {
        this.file = value;
    }

    public void setDevice(String value) {
        this.device = value;
    }
}
