/*
 * Reply with update-channel flags, an InfoMap, beacon availability and the user login type; only
 * setters exist, and XML binding reads the fields directly in propOrder.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceSettingsResponse", propOrder = {
    "appStoreUpdates", "inHouseUpdates", "infoMapResponse", "beaconsAvailable", "userLoginType"
})
public class SelfServiceSettingsResponse {

    // The three boolean fields are primitives, so any left unset are still written, as false.
    protected boolean appStoreUpdates;

    protected boolean inHouseUpdates;

    protected InfoMap infoMapResponse;

    protected boolean beaconsAvailable;

    // A null value leaves userLoginType out of the output, unlike the booleans.
    protected UserLoginType userLoginType;

    public void setAppStoreUpdates(boolean value) {
        this.appStoreUpdates = value;
    }

    public void setInHouseUpdates(boolean value) {
        this.inHouseUpdates = value;
    }

    public void setInfoMapResponse(InfoMap value) {
        this.infoMapResponse = value;
    }

    public void setBeaconsAvailable(boolean value) {
        this.beaconsAvailable = value;
    }

    public void setUserLoginType(UserLoginType value) {
        this.userLoginType = value;
    }
}
