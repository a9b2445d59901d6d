/*
 * Three item kinds, each bound to its XML string: APP to App, CONFIG_PROFILE to ConfigProfile and
 * EBOOK to EBook.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "libraryItemType")
@XmlEnum
public enum LibraryItemType {

    @XmlEnumValue("App")
    APP,
    @XmlEnumValue("ConfigProfile")
    CONFIG_PROFILE,
    @XmlEnumValue("EBook")
    EBOOK
}
