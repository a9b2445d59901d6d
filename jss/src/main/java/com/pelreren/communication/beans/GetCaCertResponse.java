/*
 * Response carrying a CaCertificateChain under the caCerts element. It is set-only, and the
 * element is omitted while the chain is null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getCaCertResponse", propOrder = {"caCerts"})
public class GetCaCertResponse {

    protected CaCertificateChain caCerts;

    public void setCaCerts(CaCertificateChain value) {
        this.caCerts = value;
    }
}
