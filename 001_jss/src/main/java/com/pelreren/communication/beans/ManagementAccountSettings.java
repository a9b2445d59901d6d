package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managementAccountSettings", propOrder = {"password", "fileVaultKey", "managementPassword"})
public class ManagementAccountSettings {

    protected String password;

    protected String fileVaultKey;

    protected String managementPassword;

    public void setPassword(String value) {
        this.password = value;
    }

    public void setFileVaultKey(String value) {
        this.fileVaultKey = value;
    }

    public void setManagementPassword(String value) {
        this.managementPassword = value;
    }
}
