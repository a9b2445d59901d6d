package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rebootSettings", propOrder = {
    "noUserNoReboot", "noUserReboot", "noUserRebootIfRequired", "userNoReboot", "userReboot",
    "userRebootNow", "userRebootIfRequired", "alwaysDisplay", "recoveryKey"
})
public class RebootSettings {

    protected boolean noUserNoReboot;

    protected boolean noUserReboot;

    protected boolean noUserRebootIfRequired;

    protected boolean userNoReboot;

    protected boolean userReboot;

    protected boolean userRebootNow;

    protected boolean userRebootIfRequired;

    protected boolean alwaysDisplay;

    protected String recoveryKey;

    public void setNoUserNoReboot(boolean value) {
        this.noUserNoReboot = value;
    }

    public void setNoUserReboot(boolean value) {
        this.noUserReboot = value;
    }

    public void setNoUserRebootIfRequired(boolean value) {
        this.noUserRebootIfRequired = value;
    }

    public void setUserNoReboot(boolean value) {
        this.userNoReboot = value;
    }

    public void setUserReboot(boolean value) {
        this.userReboot = value;
    }

    public void setUserRebootNow(boolean value) {
        this.userRebootNow = value;
    }

    public void setUserRebootIfRequired(boolean value) {
        this.userRebootIfRequired = value;
    }

    public void setAlwaysDisplay(boolean value) {
        this.alwaysDisplay = value;
    }

    public void setRecoveryKey(String value) {
        this.recoveryKey = value;
    }
}
