/*
 * JAXB bean pairing one certificate, written as base64 from its byte array, with a
 * CertificateChain of further certificates.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificateResponse", propOrder = {"certificate", "chain"})
public class CertificateResponse {

    protected byte[] certificate;

    // Left null, the chain element is omitted.
    protected CertificateChain chain;

    public void setCertificate(byte[] value) {
        this.certificate = value;
    }

    public void setChain(CertificateChain value) {
        this.chain = value;
    }
}
