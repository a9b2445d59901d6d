/*
 * Response holding one DistributionPointCertificate under the certificate element. The class
 * exposes only a setter, and leaving the certificate null drops the element from the output.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getDistributionPointCertificateResponse", propOrder = {"certificate"})
public class GetDistributionPointCertificateResponse {

    protected DistributionPointCertificate certificate;

    public void setCertificate(DistributionPointCertificate value) {
        this.certificate = value;
    }
}
