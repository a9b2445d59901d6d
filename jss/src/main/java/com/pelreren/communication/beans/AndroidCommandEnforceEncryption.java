/*
 * Holds an enforce-encryption command to be written as XML by JAXB, with its three fields set
 * through setters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCommandEnforceEncryption", propOrder = {"encryptionEnabled", "jssURL", "uuid"})
public class AndroidCommandEnforceEncryption {

    // A primitive, so it is always written and reads false unless set.
    protected boolean encryptionEnabled;

    protected String jssURL;

    protected String uuid;

    public void setEncryptionEnabled(boolean value) {
        this.encryptionEnabled = value;
    }

    public void setJssURL(String value) {
        this.jssURL = value;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }
}
