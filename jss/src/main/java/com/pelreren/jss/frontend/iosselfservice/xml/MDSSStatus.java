/*
 * Status values for Self Service responses, each tied to the XML text in its XmlEnumValue and
 * keeping the same text in value for lookup.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "MDSSStatus")
@XmlEnum
public enum MDSSStatus {

    @XmlEnumValue("failed")
    FAILED("failed"),
    @XmlEnumValue("pending")
    PENDING("pending"),
    @XmlEnumValue("redirect")
    REDIRECT("redirect"),
    @XmlEnumValue("redirectebook")
    REDIRECTEBOOK("redirectebook"),
    @XmlEnumValue("success")
    SUCCESS("success"),
    @XmlEnumValue("INVITATION_ERROR")
    INVITATION_ERROR("INVITATION_ERROR");
    private final String value;

    MDSSStatus(String v) {
        value = v;
    }

    /**
     * A linear search by exact, case-sensitive text, so "Failed" or null matches nothing and
     * throws IllegalArgumentException.
     */
    public static MDSSStatus fromValue(String v) {
        for (MDSSStatus c : MDSSStatus.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }

}
