/*
 * Maps the XML tokens Mac and Windows to constants; value() returns the token, whose case differs
 * from name(), e.g. MAC.value() is Mac.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "platform")
@XmlEnum
public enum Platform {

    @XmlEnumValue("Mac")
    MAC("Mac"),
    @XmlEnumValue("Windows")
    WINDOWS("Windows");

    private final String value;

    Platform(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
