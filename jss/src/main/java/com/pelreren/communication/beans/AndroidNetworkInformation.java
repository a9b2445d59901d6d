/*
 * Plain JAXB bean for the androidNetworkInformation type, carrying phone number, Wi-Fi IP address
 * and IMEI as strings with matching getters and setters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidNetworkInformation", propOrder = {"phoneNumber", "wifiIpAddress", "imei"})
public class AndroidNetworkInformation {

    protected String phoneNumber;

    // Stored as free text; JAXB does no address format check, so any string in the element is
    // accepted as is.
    protected String wifiIpAddress;

    protected String imei;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String value) {
        this.phoneNumber = value;
    }

    public String getWifiIpAddress() {
        return wifiIpAddress;
    }

    public void setWifiIpAddress(String value) {
        this.wifiIpAddress = value;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String value) {
        this.imei = value;
    }
}
