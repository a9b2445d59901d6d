/*
 * Lists IBeacon items as repeated iBeacon elements.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iBeacons", propOrder = {"iBeacon"})
public class IBeacons {

    protected List<IBeacon> iBeacon;

    // Creates the list on first call. IBeacon values are added to the returned list, because there
    // is no setter.
    public List<IBeacon> getIBeacon() {
        if (iBeacon == null) {
            iBeacon = new ArrayList<IBeacon>();
        }
        return this.iBeacon;
    }
}
