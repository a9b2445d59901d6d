/*
 * Holds one proximity reading for unmarshalling: a jssId, a proximity string and a timestamp. The
 * timestamp is a Long, so it reads as null when absent, whereas jssId reads as 0.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iBeaconProximity", propOrder = {"jssId", "proximity", "timestamp"})
public class IBeaconProximity {

    protected int jssId;

    protected String proximity;

    protected Long timestamp;

    public int getJssId() {
        return jssId;
    }

    public String getProximity() {
        return proximity;
    }

    public Long getTimestamp() {
        return timestamp;
    }
}
