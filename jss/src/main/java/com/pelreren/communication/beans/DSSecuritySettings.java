/*
 * Pairs a uuid with a certificate validity flag for JAXB to marshal. The uuid is left out while
 * null, but the primitive flag is always written, as false when unset.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dsSecuritySettings", propOrder = {"uuid", "jssValidCertificate"})
public class DSSecuritySettings {

    protected String uuid;

    protected boolean jssValidCertificate;

    public void setUuid(String value) {
        this.uuid = value;
    }

    public void setJssValidCertificate(boolean value) {
        this.jssValidCertificate = value;
    }
}
