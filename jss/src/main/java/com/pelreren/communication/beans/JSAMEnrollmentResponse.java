/*
 * Response holding a CertificateResponse in the clientCertificate element. Only a setter is
 * provided, and a null certificate writes no element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamEnrollmentResponse", propOrder = {"clientCertificate"})
public class JSAMEnrollmentResponse {

    protected CertificateResponse clientCertificate;

    public void setClientCertificate(CertificateResponse value) {
        this.clientCertificate = value;
    }
}
