/*
 * JAXB bean holding a list of certificates, each a cert element of base64 text decoded into a byte
 * array.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "caCertificateChain", propOrder = {"cert"})
public class CaCertificateChain {

    protected List<byte[]> cert;

    // Lazily creates and returns the live list.
    public List<byte[]> getCert() {
        if (cert == null) {
            cert = new ArrayList<byte[]>();
        }
        return this.cert;
    }
}
