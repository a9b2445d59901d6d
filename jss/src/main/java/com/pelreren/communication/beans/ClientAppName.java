/*
 * Lists the client application names JAXB accepts. Each constant is read and written as the string
 * in its XmlEnumValue, so CASPER_ADMIN appears as CasperAdmin rather than as its Java name.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "clientAppName")
@XmlEnum
public enum ClientAppName {

    @XmlEnumValue("CasperAdmin")
    CASPER_ADMIN,
    @XmlEnumValue("CasperImaging")
    CASPER_IMAGING,
    @XmlEnumValue("CasperRemote")
    CASPER_REMOTE,
    @XmlEnumValue("Composer")
    COMPOSER,
    @XmlEnumValue("Recon")
    RECON
}
