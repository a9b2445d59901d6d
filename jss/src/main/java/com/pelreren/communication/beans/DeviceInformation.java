/*
 * Carries device identity fields that JAXB reads and writes straight from the fields, not through
 * the accessors. Elements appear in the order name, serial number, uuid, then MAC addresses.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the device a message is about: by uuid, serial number, name and MAC addresses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deviceInformation", propOrder = {"name", "serialNumber", "uuid", "macAddresses"})
public class DeviceInformation {

    protected String name;

    protected String serialNumber;

    protected String uuid;

    // This nested element stays null when the XML omits it, so callers must check it before
    // reading its contents.
    protected MacAddresses macAddresses;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String value) {
        this.serialNumber = value;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public MacAddresses getMacAddresses() {
        return macAddresses;
    }

    public void setMacAddresses(MacAddresses value) {
        this.macAddresses = value;
    }
}
