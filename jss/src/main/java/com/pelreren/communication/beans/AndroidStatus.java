/*
 * Enum of three Android status values; each @XmlEnumValue gives the capitalized text, such as
 * Idle, used in XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "androidStatus")
@XmlEnum
public enum AndroidStatus {

    @XmlEnumValue("Acknowledged")
    ACKNOWLEDGED,
    @XmlEnumValue("Error")
    ERROR,
    @XmlEnumValue("Idle")
    IDLE
}
