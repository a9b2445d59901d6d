/*
 * Outgoing message carrying a distribution point's HTTP certificate name and raw certificate
 * bytes.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionPointCertificate", propOrder = {"distributionPointId", "httpCertificateName", "httpCertificateData"})
public class DistributionPointCertificate {

    protected int distributionPointId;

    protected String httpCertificateName;

    // Marshalled as base64 text; a null array omits the element.
    protected byte[] httpCertificateData;

    public void setDistributionPointId(int value) {
        this.distributionPointId = value;
    }

    public void setHttpCertificateName(String value) {
        this.httpCertificateName = value;
    }

    public void setHttpCertificateData(byte[] value) {
        this.httpCertificateData = value;
    }
}
