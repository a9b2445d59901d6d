/*
 * Outgoing disk encryption settings: an id, management account credentials and flag, a key type,
 * certificate bytes, and login and logout behaviour. Callers fill it through setters, and JAXB
 * marshals the fields in propOrder order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "diskEncryptionSettings", propOrder = {
    "id", "managementUsername", "managementPassword", "keyType", "cert", "managementAccountEnabled",
    "defer", "forceAtLogin", "dontAskAtLogout", "authRestart"
})
public class DiskEncryptionSettings {

    // Primitive fields are always marshalled, so any field left unset goes out as 0 or false
    // rather than being omitted.
    protected int id;

    protected String managementUsername;

    protected String managementPassword;

    protected int keyType;

    // Written as base64 text; a null array omits the element.
    protected byte[] cert;

    protected boolean managementAccountEnabled;

    protected boolean defer;

    // Unlike the neighbouring flags, this is an int rather than a boolean, and nothing here limits
    // its range.
    protected int forceAtLogin;

    protected boolean dontAskAtLogout;

    protected boolean authRestart;

    public void setId(int value) {
        this.id = value;
    }

    public void setManagementUsername(String value) {
        this.managementUsername = value;
    }

    public void setManagementPassword(String value) {
        this.managementPassword = value;
    }

    public void setKeyType(int value) {
        this.keyType = value;
    }

    public void setCert(byte[] value) {
        this.cert = value;
    }

    public void setManagementAccountEnabled(boolean value) {
        this.managementAccountEnabled = value;
    }

    public void setDefer(boolean value) {
        this.defer = value;
    }

    public void setForceAtLogin(int value) {
        this.forceAtLogin = value;
    }

    public void setDontAskAtLogout(boolean value) {
        this.dontAskAtLogout = value;
    }

    public void setAuthRestart(boolean value) {
        this.authRestart = value;
    }
}
