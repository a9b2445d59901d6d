/*
 * Reply to an enrollment: the jssURL string plus certificate responses for the client and web
 * server keys.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerEnrollmentResponse", propOrder = {"jssURL", "clientCertificate", "webServerCertificate"})
public class DistributionServerEnrollmentResponse {

    protected String jssURL;

    // These pair with the clientKey and webServerKey of DistributionServerEnrollmentRequest, and
    // each one that is null is left out.
    protected CertificateResponse clientCertificate;

    protected CertificateResponse webServerCertificate;

    public void setJssURL(String value) {
        this.jssURL = value;
    }

    public void setClientCertificate(CertificateResponse value) {
        this.clientCertificate = value;
    }

    public void setWebServerCertificate(CertificateResponse value) {
        this.webServerCertificate = value;
    }
}
