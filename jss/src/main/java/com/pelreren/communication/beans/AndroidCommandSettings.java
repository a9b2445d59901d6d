/*
 * Groups the settings to install and to remove under one uuid for JAXB, each list holding
 * AndroidCommandSetting entries.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCommandSettings", propOrder = {"uuid", "installSettings", "removeSettings"})
public class AndroidCommandSettings {

    protected String uuid;

    protected List<AndroidCommandSetting> installSettings;

    protected List<AndroidCommandSetting> removeSettings;

    public void setUuid(String value) {
        this.uuid = value;
    }

    // Creates the list on first call and returns it live, so callers fill it by adding to it; JAXB
    // does the same when reading.
    public List<AndroidCommandSetting> getInstallSettings() {
        if (installSettings == null) {
            installSettings = new ArrayList<AndroidCommandSetting>();
        }
        return this.installSettings;
    }

    // Same lazy creation as the install list; a list whose getter is never called stays null and
    // is not written.
    public List<AndroidCommandSetting> getRemoveSettings() {
        if (removeSettings == null) {
            removeSettings = new ArrayList<AndroidCommandSetting>();
        }
        return this.removeSettings;
    }
}
