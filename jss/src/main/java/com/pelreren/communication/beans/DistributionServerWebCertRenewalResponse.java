/*
 * Answer to DistributionServerWebCertRenewalRequest, carrying the web server certificate; if that
 * is never set, the response marshals as an empty element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerWebCertRenewalResponse", propOrder = {"webServerCertificate"})
public class DistributionServerWebCertRenewalResponse {

    protected CertificateResponse webServerCertificate;

    public void setWebServerCertificate(CertificateResponse value) {
        this.webServerCertificate = value;
    }
}
