/*
 * Maps the XML tokens boot and other to constants; value() returns the token, so BOOT.value()
 * gives boot.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "partitionType")
@XmlEnum
public enum PartitionType {

    @XmlEnumValue("boot")
    BOOT("boot"),
    @XmlEnumValue("other")
    OTHER("other");

    private final String value;

    PartitionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
