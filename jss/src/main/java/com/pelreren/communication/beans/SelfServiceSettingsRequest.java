/*
 * Client-reported settings: capability flags, an InfoMap, a push token, the app build type and an
 * integrity value, read through getters after XML binding fills the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceSettingsRequest", propOrder = {
    "iBeaconCapable", "locationServicesEnabled", "infoMapRequest", "pushToken", "appType",
    "jailbroken"
})
public class SelfServiceSettingsRequest {

    // Boxed Boolean like locationServicesEnabled, so a missing element leaves it null instead of
    // false.
    protected Boolean iBeaconCapable;

    protected Boolean locationServicesEnabled;

    protected InfoMap infoMapRequest;

    protected String pushToken;

    protected AppBuild appType;

    // Named jailbroken but typed SystemIntegrity, so it carries that type's value rather than a
    // yes/no flag.
    protected SystemIntegrity jailbroken;

    public Boolean isIBeaconCapable() {
        return iBeaconCapable;
    }

    public Boolean isLocationServicesEnabled() {
        return locationServicesEnabled;
    }

    public InfoMap getInfoMapRequest() {
        return infoMapRequest;
    }

    public String getPushToken() {
        return pushToken;
    }

    public AppBuild getAppType() {
        return appType;
    }

    public SystemIntegrity getJailbroken() {
        return jailbroken;
    }
}
