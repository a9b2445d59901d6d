/*
 * Four install states of a library item, each bound to an XML string; for example, UPDATE_NEEDED
 * maps to UpdateNeeded and NOT_INSTALLED to NotInstalled.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "libraryItemState")
@XmlEnum
public enum LibraryItemState {

    @XmlEnumValue("Installed")
    INSTALLED,
    @XmlEnumValue("Installing")
    INSTALLING,
    @XmlEnumValue("NotInstalled")
    NOT_INSTALLED,
    @XmlEnumValue("UpdateNeeded")
    UPDATE_NEEDED
}
