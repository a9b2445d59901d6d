/*
 * Response carrying an IBeacons wrapper under the iBeacons element, which takes its name from the
 * field. It is set-only, and a null wrapper is omitted.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iBeaconListingResponse", propOrder = {"iBeacons"})
public class IBeaconListingResponse {

    protected IBeacons iBeacons;

    public void setIBeacons(IBeacons value) {
        this.iBeacons = value;
    }
}
