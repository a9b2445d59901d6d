/*
 * Maps three file kinds to the exact strings written in XML, for example MOBILE_DEVICE_APP to
 * MobileDeviceApp.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "fileType")
@XmlEnum
public enum FileType {

    @XmlEnumValue("EBook")
    E_BOOK,
    @XmlEnumValue("MobileDeviceApp")
    MOBILE_DEVICE_APP,
    @XmlEnumValue("Package")
    PACKAGE
}
