/*
 * Enumerates command status values for XML binding. JAXB maps each constant to the mixed-case
 * string in its XmlEnumValue, for example NOT_NOW to NotNow and COMMAND_FORMAT_ERROR to
 * CommandFormatError.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "commandStatus")
@XmlEnum
public enum CommandStatus {

    @XmlEnumValue("Acknowledged")
    ACKNOWLEDGED,
    @XmlEnumValue("CommandFormatError")
    COMMAND_FORMAT_ERROR,
    @XmlEnumValue("Error")
    ERROR,
    @XmlEnumValue("Idle")
    IDLE,
    @XmlEnumValue("NotNow")
    NOT_NOW,
    @XmlEnumValue("Unknown")
    UNKNOWN
}
