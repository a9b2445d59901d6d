/*
 * Reply carrying a profile as raw bytes. JAXB writes the byte array as base64 text, and a null
 * profile is omitted.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mdmProfileResponse", propOrder = {"profile"})
public class MDMProfileResponse {

    protected byte[] profile;

    public void setProfile(byte[] value) {
        this.profile = value;
    }
}
