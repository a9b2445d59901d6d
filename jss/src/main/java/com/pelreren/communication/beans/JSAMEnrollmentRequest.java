/*
 * Enrollment request read from XML, carrying a public key and a hostname. The byte array maps to
 * base64Binary, so the key arrives decoded as raw bytes and is null when absent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamEnrollmentRequest", propOrder = {"publicKey", "jsamHostname"})
public class JSAMEnrollmentRequest {

    protected byte[] publicKey;

    protected String jsamHostname;

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getJsamHostname() {
        return jsamHostname;
    }
}
