/*
 * Status values for the enable-user request; the only constant maps to and from the XML text
 * UserCancelled.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "enableUserMDMStatus")
@XmlEnum
public enum EnableUserMDMStatus {

    @XmlEnumValue("UserCancelled")
    USER_CANCELLED
}
