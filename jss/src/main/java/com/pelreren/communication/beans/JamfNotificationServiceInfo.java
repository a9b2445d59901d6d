/*
 * Version and checksum strings for one service component, filled by setters and marshalled by JAXB
 * from the fields. A null value is simply left out of the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jamfNotificationServiceInfo", propOrder = {"version", "checksum"})
public class JamfNotificationServiceInfo {

    protected String version;

    protected String checksum;

    public void setVersion(String value) {
        this.version = value;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }
}
