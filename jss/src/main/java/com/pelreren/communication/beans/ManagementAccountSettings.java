/*
 * Account settings made of a password action, a password, a random password length, a fileVaultKey
 * and a management password, all filled through setters and marshalled from the fields. Each value
 * is stored as given, with no check that ties passwordAction to the other fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managementAccountSettings", propOrder = {
    "passwordAction", "password", "randomPasswordLength", "fileVaultKey", "managementPassword"
})
public class ManagementAccountSettings {

    protected String passwordAction;

    protected String password;

    // Primitive int, so it is written as 0 when never set.
    protected int randomPasswordLength;

    protected String fileVaultKey;

    protected String managementPassword;

    public void setPasswordAction(String value) {
        this.passwordAction = value;
    }

    public void setPassword(String value) {
        this.password = value;
    }

    public void setRandomPasswordLength(int value) {
        this.randomPasswordLength = value;
    }

    public void setFileVaultKey(String value) {
        this.fileVaultKey = value;
    }

    public void setManagementPassword(String value) {
        this.managementPassword = value;
    }
}
