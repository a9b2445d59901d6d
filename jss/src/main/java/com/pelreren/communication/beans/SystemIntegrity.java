/*
 * Three integrity states; each XmlEnumValue maps a constant to its capitalized XML text, so
 * COMPROMISED is written as "Compromised".
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "systemIntegrity")
@XmlEnum
public enum SystemIntegrity {

    @XmlEnumValue("Unknown")
    UNKNOWN,
    @XmlEnumValue("Normal")
    NORMAL,
    @XmlEnumValue("Compromised")
    COMPROMISED
}
