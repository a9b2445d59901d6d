package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "maintenanceSettings", propOrder = {"selfHealPackages"})
public class MaintenanceSettings {

    protected boolean selfHealPackages;

    public void setSelfHealPackages(boolean value) {
        this.selfHealPackages = value;
    }
}
