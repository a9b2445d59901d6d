/*
 * Abstract base reply whose shared fields callers fill through setters. JAXB writes these fields
 * before any that subclasses add.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * What the server answers an enrolling computer, whatever its platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enrollmentResponse", propOrder = {
    "clientCertificate", "createAccount", "localUsername", "localPassword", "hideAccount",
    "secureSSH"
})
public abstract class EnrollmentResponse {

    // A null certificate leaves its element out of the reply.
    protected CertificateResponse clientCertificate;

    // This flag and hideAccount are primitive, so both are always written, as false unless set.
    protected boolean createAccount;

    protected String localUsername;

    // Sent as plain text along with the local username.
    protected String localPassword;

    protected boolean hideAccount;

    protected boolean secureSSH;

    public void setClientCertificate(CertificateResponse value) {
        this.clientCertificate = value;
    }

    public void setCreateAccount(boolean value) {
        this.createAccount = value;
    }

    public void setLocalUsername(String value) {
        this.localUsername = value;
    }

    public void setLocalPassword(String value) {
        this.localPassword = value;
    }

    public void setHideAccount(boolean value) {
        this.hideAccount = value;
    }

    public void setSecureSSH(boolean value) {
        this.secureSSH = value;
    }
}
