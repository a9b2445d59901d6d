/*
 * Describes a beacon for XML output: a uuid string, the jssId, an identifier string, and major and
 * minor ints, in that order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "iBeacon", propOrder = {"uuid", "jssId", "identifier", "major", "minor"})
public class IBeacon {

    protected String uuid;

    protected int jssId;

    protected String identifier;

    protected int major;

    protected int minor;

    public void setUuid(String value) {
        this.uuid = value;
    }

    public void setJssId(int value) {
        this.jssId = value;
    }

    public void setIdentifier(String value) {
        this.identifier = value;
    }

    // major and minor are plain ints with no range check, so any int passes through. An unset
    // value marshals as 0.
    public void setMajor(int value) {
        this.major = value;
    }

    public void setMinor(int value) {
        this.minor = value;
    }
}
