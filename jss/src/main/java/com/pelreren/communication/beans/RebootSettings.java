/*
 * Carries the reboot choices that go with a policy: seven flags named for user and no-user cases,
 * a delay count, a message with a display flag, a reboot target with its specified value and a
 * netboot server number, and fileVault2 reboot data. Only setters exist, so it is built in code
 * and marshalled in propOrder sequence.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rebootSettings", propOrder = {
    "noUserNoReboot", "noUserReboot", "noUserRebootIfRequired", "userNoReboot", "userReboot",
    "userRebootNow", "userRebootIfRequired", "rebootIn", "message", "alwaysDisplay", "rebootTo",
    "rebootToSpecified", "rebootToNetBootServer", "fileVault2Reboot", "recoveryKey"
})
public class RebootSettings {

    // These seven flags are independent booleans; nothing in this type links them, so the caller
    // decides which combination to set, and each is written, as false when unset.
    protected boolean noUserNoReboot;

    protected boolean noUserReboot;

    protected boolean noUserRebootIfRequired;

    protected boolean userNoReboot;

    protected boolean userReboot;

    protected boolean userRebootNow;

    protected boolean userRebootIfRequired;

    // A primitive int with no unit given in this type; unset means 0.
    protected int rebootIn;

    protected String message;

    protected boolean alwaysDisplay;

    protected String rebootTo;

    protected String rebootToSpecified;

    // An int, not a name; written as 0 when unset.
    protected int rebootToNetBootServer;

    protected boolean fileVault2Reboot;

    // A string carried as given alongside fileVault2Reboot; left out while null.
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

    public void setRebootIn(int value) {
        this.rebootIn = value;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public void setAlwaysDisplay(boolean value) {
        this.alwaysDisplay = value;
    }

    public void setRebootTo(String value) {
        this.rebootTo = value;
    }

    public void setRebootToSpecified(String value) {
        this.rebootToSpecified = value;
    }

    public void setRebootToNetBootServer(int value) {
        this.rebootToNetBootServer = value;
    }

    public void setFileVault2Reboot(boolean value) {
        this.fileVault2Reboot = value;
    }

    public void setRecoveryKey(String value) {
        this.recoveryKey = value;
    }
}
