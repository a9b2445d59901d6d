/*
 * Plain JAXB bean for the androidHardwareInformation type, holding baseband version and battery
 * level as strings in that element order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidHardwareInformation", propOrder = {"basebandVersion", "batteryLevel"})
public class AndroidHardwareInformation {

    protected String basebandVersion;

    // Kept as a String, so JAXB copies the text as received with no numeric parsing or range
    // check.
    protected String batteryLevel;

    public String getBasebandVersion() {
        return basebandVersion;
    }

    public void setBasebandVersion(String value) {
        this.basebandVersion = value;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String value) {
        this.batteryLevel = value;
    }
}
