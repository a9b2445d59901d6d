/*
 * Pairs an MDM command UUID with the device it concerns, as a plain mutable holder: neither field
 * is checked, so either may be null or replaced after construction.
 */
package com.pelreren.jss.mdm.actions;

import com.pelreren.jss.objects.AppleMDMCapable;

public class MDMAction {

    private String commandUUID;
    private AppleMDMCapable device;

    public MDMAction(String commandUUID, AppleMDMCapable device) {
        this.commandUUID = commandUUID;
        this.device = device;
    }

    public String getCommandUUID() {
        return commandUUID;
    }

    public void setCommandUUID(String commandUUID) {
        this.commandUUID = commandUUID;
    }

    public AppleMDMCapable getDevice() {
        return device;
    }

    public void setDevice(AppleMDMCapable device) {
        this.device = device;
    }
}
