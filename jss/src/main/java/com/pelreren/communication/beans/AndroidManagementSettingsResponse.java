/*
 * JAXB bean holding two settings: an encryption flag and a jssURL string, each set by the caller.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidManagementSettingsResponse", propOrder = {"encryptionEnabled", "jssURL"})
public class AndroidManagementSettingsResponse {

    // A primitive, so it is always written, as false when never set.
    protected boolean encryptionEnabled;

    protected String jssURL;

    public void setEncryptionEnabled(boolean value) {
        this.encryptionEnabled = value;
    }

    public void setJssURL(String value) {
        this.jssURL = value;
    }
}
