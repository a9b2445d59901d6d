/*
 * Incoming message holding a public key as raw bytes and a URI string. JAXB fills the fields
 * directly and maps the byte array from base64 text in the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "keyRequest", propOrder = {"publicKey", "uri"})
public class KeyRequest {

    protected byte[] publicKey;

    protected String uri;

    public byte[] getPublicKey() {
        return publicKey;
    }

    public String getUri() {
        return uri;
    }
}
