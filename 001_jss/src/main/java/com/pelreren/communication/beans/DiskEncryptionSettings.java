package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "diskEncryptionSettings", propOrder = {"managementUsername", "managementPassword", "authRestart"})
public class DiskEncryptionSettings {

    protected String managementUsername;

    protected String managementPassword;

    protected boolean authRestart;

    public void setManagementUsername(String value) {
        this.managementUsername = value;
    }

    public void setManagementPassword(String value) {
        this.managementPassword = value;
    }

    public void setAuthRestart(boolean value) {
        this.authRestart = value;
    }
}
