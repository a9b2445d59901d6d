package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "firmwareSettings", propOrder = {"efiPassword"})
public class FirmwareSettings {

    protected String efiPassword;

    public void setEfiPassword(String value) {
        this.efiPassword = value;
    }
}
