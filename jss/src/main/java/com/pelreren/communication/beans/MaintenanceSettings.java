/*
 * Nine independent boolean switches for maintenance tasks, set one at a time and marshalled by
 * JAXB from the fields in propOrder sequence. There are no getters, so the object only carries the
 * chosen switches outward. Each is a primitive boolean, so every switch is written on each
 * marshal, as false unless its setter was called with true.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "maintenanceSettings", propOrder = {
    "updateInventory", "resetComputerName", "updatePrebindings", "fixPermissions",
    "selfHealPackages", "fixByHostFiles", "flushSystemCache", "flushUserCache", "verifyDisk"
})
public class MaintenanceSettings {

    // The order of these field declarations does not matter; propOrder alone fixes the element
    // order in the XML.
    protected boolean updateInventory;

    protected boolean resetComputerName;

    protected boolean updatePrebindings;

    protected boolean fixPermissions;

    protected boolean selfHealPackages;

    protected boolean fixByHostFiles;

    protected boolean flushSystemCache;

    protected boolean flushUserCache;

    protected boolean verifyDisk;

    public void setUpdateInventory(boolean value) {
        this.updateInventory = value;
    }

    public void setResetComputerName(boolean value) {
        this.resetComputerName = value;
    }

    public void setUpdatePrebindings(boolean value) {
        this.updatePrebindings = value;
    }

    public void setFixPermissions(boolean value) {
        this.fixPermissions = value;
    }

    public void setSelfHealPackages(boolean value) {
        this.selfHealPackages = value;
    }

    public void setFixByHostFiles(boolean value) {
        this.fixByHostFiles = value;
    }

    public void setFlushSystemCache(boolean value) {
        this.flushSystemCache = value;
    }

    public void setFlushUserCache(boolean value) {
        this.flushUserCache = value;
    }

    public void setVerifyDisk(boolean value) {
        this.verifyDisk = value;
    }
}
