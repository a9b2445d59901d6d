/*
 * Request to renew a distribution server's web certificate, carrying only the key request;
 * getWebServerKey returns null when that element is missing.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerWebCertRenewalRequest", propOrder = {"webServerKey"})
public class DistributionServerWebCertRenewalRequest {

    protected KeyRequest webServerKey;

    public KeyRequest getWebServerKey() {
        return webServerKey;
    }
}
