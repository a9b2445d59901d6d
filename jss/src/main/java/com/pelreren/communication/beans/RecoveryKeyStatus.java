/*
 * Unlike PartitionType and Platform it has no value(), so name() gives VALID while the XML uses
 * Valid.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "recoveryKeyStatus")
@XmlEnum
public enum RecoveryKeyStatus {

    @XmlEnumValue("Valid")
    VALID,
    @XmlEnumValue("Invalid")
    INVALID,
    @XmlEnumValue("Unknown")
    UNKNOWN
}
