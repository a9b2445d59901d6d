/*
 * Read-only JAXB bean of four device security flags, exposed through is-getters only; JAXB sets
 * the fields straight from the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidSecurityInformation", propOrder = {
    "deviceEncryptionEnabled", "blockEncryptionCapable", "passcodeCompliant",
    "passcodeCompliantWithConfigProfile"
})
public class AndroidSecurityInformation {

    // All four flags are primitives, so any flag whose element is missing reads false, the same as
    // an explicit false.
    protected boolean deviceEncryptionEnabled;

    protected boolean blockEncryptionCapable;

    protected boolean passcodeCompliant;

    protected boolean passcodeCompliantWithConfigProfile;

    public boolean isDeviceEncryptionEnabled() {
        return deviceEncryptionEnabled;
    }

    public boolean isBlockEncryptionCapable() {
        return blockEncryptionCapable;
    }

    public boolean isPasscodeCompliant() {
        return passcodeCompliant;
    }

    public boolean isPasscodeCompliantWithConfigProfile() {
        return passcodeCompliantWithConfigProfile;
    }
}
