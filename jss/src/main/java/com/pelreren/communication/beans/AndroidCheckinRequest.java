/*
 * Holds a check-in request read from XML by JAXB, which sets the fields directly; code only reads
 * them through the getters, and any absent element leaves its field null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCheckinRequest", propOrder = {"status", "deviceToken", "uuid"})
public class AndroidCheckinRequest {

    protected AndroidStatus status;

    protected String deviceToken;

    protected String uuid;

    public AndroidStatus getStatus() {
        return status;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public String getUuid() {
        return uuid;
    }
}
