/*
 * Groups optional Android command beans into one androidCommands element, written in the fixed
 * propOrder sequence. Each field is set on its own through its setter, and JAXB reads the fields
 * directly. Any field left null is omitted from the output, so a caller includes only the commands
 * it wants sent.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCommands", propOrder = {
    "clearPascode", "settings", "lockDevice", "enforceEncryption", "unmanage", "updateInventory"
})
public class AndroidCommands {

    // Each Java field name must match its propOrder entry exactly, or JAXB rejects the class when
    // building its context.
    protected AndroidCommandClearPasscode clearPascode;

    protected AndroidCommandSettings settings;

    protected AndroidCommandLockDevice lockDevice;

    protected AndroidCommandEnforceEncryption enforceEncryption;

    protected AndroidCommandUnmange unmanage;

    protected AndroidCommandUpdateInventory updateInventory;

    public void setClearPascode(AndroidCommandClearPasscode value) {
        this.clearPascode = value;
    }

    public void setSettings(AndroidCommandSettings value) {
        this.settings = value;
    }

    public void setLockDevice(AndroidCommandLockDevice value) {
        this.lockDevice = value;
    }

    public void setEnforceEncryption(AndroidCommandEnforceEncryption value) {
        this.enforceEncryption = value;
    }

    public void setUnmanage(AndroidCommandUnmange value) {
        this.unmanage = value;
    }

    public void setUpdateInventory(AndroidCommandUpdateInventory value) {
        this.updateInventory = value;
    }
}
