/*
 * Wraps a repeated iBeaconProximity list that is filled by unmarshalling.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iBeaconProximities", propOrder = {"iBeaconProximity"})
public class IBeaconProximities {

    protected List<IBeaconProximity> iBeaconProximity;

    // Returns the live list, creating an empty one when no elements were read, so callers can
    // iterate without a null check.
    public List<IBeaconProximity> getIBeaconProximity() {
        if (iBeaconProximity == null) {
            iBeaconProximity = new ArrayList<IBeaconProximity>();
        }
        return this.iBeaconProximity;
    }
}
