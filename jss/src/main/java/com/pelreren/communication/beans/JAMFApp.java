/*
 * Maps each constant to the dotted identifier string used in XML. Renaming a constant leaves the
 * XML unchanged, while editing an XmlEnumValue string changes it.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The application that sent a message.
 */
@XmlType(name = "jamfApp")
@XmlEnum
public enum JAMFApp {

    @XmlEnumValue("com.pelreren.byoandroid")
    COM_PELREREN_BYOANDROID,
    @XmlEnumValue("com.pelreren.jamfdistributionserver")
    COM_PELREREN_JAMFDISTRIBUTIONSERVER,
    @XmlEnumValue("com.pelreren.jsam")
    COM_PELREREN_JSAM,
    @XmlEnumValue("com.pelreren.jss")
    COM_PELREREN_JSS,
    @XmlEnumValue("com.pelreren.selfserviceios")
    COM_PELREREN_SELFSERVICEIOS
}
