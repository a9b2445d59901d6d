/*
 * Enrollment states exchanged as XML text, each constant bound to its own value, such as
 * MDM_ENROLL to MdmEnroll and NONE to None.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "enrollmentState")
@XmlEnum
public enum EnrollmentState {

    @XmlEnumValue("JamfAndMdmEnroll")
    JAMF_AND_MDM_ENROLL,
    @XmlEnumValue("JamfEnroll")
    JAMF_ENROLL,
    @XmlEnumValue("MdmEnroll")
    MDM_ENROLL,
    @XmlEnumValue("None")
    NONE,
    @XmlEnumValue("RemoveMdm")
    REMOVE_MDM
}
