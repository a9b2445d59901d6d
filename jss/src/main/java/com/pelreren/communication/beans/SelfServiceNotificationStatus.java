/*
 * Notification states carried as integers in XML: the Integer-based enum binding writes each
 * constant as its number, 1 through 4.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "selfServiceNotificationStatus")
@XmlEnum(Integer.class)
public enum SelfServiceNotificationStatus {

    @XmlEnumValue("1")
    NEW(1),
    @XmlEnumValue("2")
    UNREAD(2),
    @XmlEnumValue("3")
    READ(3),
    @XmlEnumValue("4")
    DELETED(4);

    /**
     * The int returned by value(), kept equal to each constant's XmlEnumValue text.
     */
    private final int value;

    SelfServiceNotificationStatus(int v) {
        value = v;
    }

    public int value() {
        return value;
    }
}
