package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The MAC addresses of a device, each with the name of its interface.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "macAddresses", propOrder = {"macAddress"})
public class MacAddresses {

    protected List<MacAddress> macAddress;

    // Creates the list on first use, so it never returns null. An empty list marshals as no
    // macAddress elements.
    public List<MacAddress> getMacAddress() {
        if (macAddress == null) {
            macAddress = new ArrayList<MacAddress>();
        }
        return this.macAddress;
    }
}
