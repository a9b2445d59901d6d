/*
 * Fixed list of outcome codes, each bound in XML to a numeric string. Codes group by thousands:
 * the x000 entry of each block is the generic or unknown case and later entries in that block are
 * specific ones, for example 3000 GenericAuthenticationError then 3003 DeviceNotFound.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of processing one content item. Its value is the number that travels in the status
 * element; its title and message come from JAMFStatusCodeFactory.
 */
@XmlType(name = "statusCode")
@XmlEnum
public enum StatusCode {

    /**
     * StatusOK, "0", sits alone outside the thousand blocks.
     */
    @XmlEnumValue("0")
    StatusOK("0"),
    @XmlEnumValue("1000")
    UnknownException("1000"),
    @XmlEnumValue("1001")
    InvalidMessageError("1001"),
    @XmlEnumValue("1002")
    InvalidMessageContentError("1002"),
    @XmlEnumValue("1003")
    InvalidDeviceInformation("1003"),
    @XmlEnumValue("2000")
    UnknownJSSException("2000"),
    @XmlEnumValue("2001")
    JSSInitializationException("2001"),
    @XmlEnumValue("2002")
    CRUDOperationException("2002"),
    @XmlEnumValue("2003")
    PolicyExecutionError("2003"),
    @XmlEnumValue("2004")
    DistributionServerInventoryUpdateError("2004"),
    @XmlEnumValue("2005")
    ErrorUpdatingManagementPassword("2005"),
    @XmlEnumValue("3000")
    GenericAuthenticationError("3000"),
    @XmlEnumValue("3001")
    InvalidLoginParameters("3001"),
    @XmlEnumValue("3002")
    InvalidPermissions("3002"),
    @XmlEnumValue("3003")
    DeviceNotFound("3003"),
    @XmlEnumValue("4000")
    GenericSecurityException("4000"),
    @XmlEnumValue("4001")
    InvalidDeviceSignature("4001"),
    @XmlEnumValue("4002")
    CertificateCreationException("4002");

    /**
     * Duplicates the XmlEnumValue text, so changing one without the other makes value() disagree
     * with what the XML contains.
     */
    private final String value;

    StatusCode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }
}
