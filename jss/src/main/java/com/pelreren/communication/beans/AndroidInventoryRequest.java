/*
 * JAXB bean for an Android inventory report that composes the OS, hardware, network, storage,
 * security and profile beans as child elements in propOrder sequence. JAXB fills every field
 * directly from the XML, so each getter returns null when its element was absent. Most fields also
 * have setters for building an instance in code.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidInventoryRequest", propOrder = {
    "osInfo", "hardwareInfo", "networkInfo", "storageInfo", "security", "profiles"
})
public class AndroidInventoryRequest {

    protected AndroidOSInformation osInfo;

    protected AndroidHardwareInformation hardwareInfo;

    protected AndroidNetworkInformation networkInfo;

    protected AndroidStorageInformation storageInfo;

    // Has a getter but no setter; with field access JAXB still populates it during unmarshalling,
    // while Java code can only read it.
    protected AndroidSecurityInformation security;

    protected AndroidProfiles profiles;

    public AndroidOSInformation getOsInfo() {
        return osInfo;
    }

    public void setOsInfo(AndroidOSInformation value) {
        this.osInfo = value;
    }

    public AndroidHardwareInformation getHardwareInfo() {
        return hardwareInfo;
    }

    public void setHardwareInfo(AndroidHardwareInformation value) {
        this.hardwareInfo = value;
    }

    public AndroidNetworkInformation getNetworkInfo() {
        return networkInfo;
    }

    public void setNetworkInfo(AndroidNetworkInformation value) {
        this.networkInfo = value;
    }

    public AndroidStorageInformation getStorageInfo() {
        return storageInfo;
    }

    public void setStorageInfo(AndroidStorageInformation value) {
        this.storageInfo = value;
    }

    public AndroidSecurityInformation getSecurity() {
        return security;
    }

    public AndroidProfiles getProfiles() {
        return profiles;
    }

    public void setProfiles(AndroidProfiles value) {
        this.profiles = value;
    }
}
