/*
 * Incoming device record with an identifier string and a lastBackupDate long, both filled by JAXB
 * on the fields. A missing date reads back as 0.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mobileDevice", propOrder = {"deviceIdentifier", "lastBackupDate"})
public class MobileDevice {

    protected String deviceIdentifier;

    protected long lastBackupDate;

    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    public long getLastBackupDate() {
        return lastBackupDate;
    }
}
