/*
 * Holds firmware settings for XML output: a boolean flag, a password string and a mode string.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "firmwareSettings", propOrder = {"setEfiPassword", "efiPassword", "efiMode"})
public class FirmwareSettings {

    protected boolean setEfiPassword;

    protected String efiPassword;

    protected String efiMode;

    // Setter for the boolean flag. The similarly named setEfiPassword below takes a String and
    // sets the password, not the flag.
    public void setSetEfiPassword(boolean value) {
        this.setEfiPassword = value;
    }

    public void setEfiPassword(String value) {
        this.efiPassword = value;
    }

    public void setEfiMode(String value) {
        this.efiMode = value;
    }
}
