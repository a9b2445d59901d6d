/*
 * Base request type read by JAXB. Fields added by subclasses appear in the XML after these three.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * What a computer sends to enroll, whatever its platform.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "enrollmentRequest", propOrder = {"publicKey", "sshUsername", "sshPassword"})
public abstract class EnrollmentRequest {

    // The key arrives as base64 text and is held as raw bytes; the getter returns the array
    // itself.
    protected byte[] publicKey;

    protected String sshUsername;

    // The SSH credentials are plain strings in the message.
    protected String sshPassword;

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public String getSshPassword() {
        return sshPassword;
    }
}
