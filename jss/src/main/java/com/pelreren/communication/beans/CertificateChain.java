/*
 * JAXB bean holding a list of certificate elements, each base64 text mapped to a byte array.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "certificateChain", propOrder = {"certificate"})
public class CertificateChain {

    protected List<byte[]> certificate;

    // Creates the list on first call; callers add certificate byte arrays to the returned live
    // list.
    public List<byte[]> getCertificate() {
        if (certificate == null) {
            certificate = new ArrayList<byte[]>();
        }
        return this.certificate;
    }
}
