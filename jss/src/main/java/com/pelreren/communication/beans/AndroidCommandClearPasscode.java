/*
 * Holds a clear-passcode command to be written as XML by JAXB; both fields are set through setters
 * and, when still null, are omitted.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCommandClearPasscode", propOrder = {"uuid", "passcode"})
public class AndroidCommandClearPasscode {

    protected String uuid;

    protected String passcode;

    public void setUuid(String value) {
        this.uuid = value;
    }

    public void setPasscode(String value) {
        this.passcode = value;
    }
}
