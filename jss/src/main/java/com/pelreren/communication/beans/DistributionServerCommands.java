/*
 * Collects the commands sent to a distribution server. Single commands are set directly and left
 * out when null, while file additions and removals are lists filled through their getters. JAXB
 * writes everything in propOrder order.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerCommands", propOrder = {
    "securitySettings", "updateInventory", "addFile", "removeFile", "distributionPoint",
    "updateWebServerCertificate"
})
public class DistributionServerCommands {

    protected DSSecuritySettings securitySettings;

    protected DSCommandUpdateInventory updateInventory;

    // These lists are created on the first getter call. A list never touched stays null, and both
    // a null list and an empty list write no elements.
    protected List<DSCommandAddFile> addFile;

    protected List<DSCommandRemoveFile> removeFile;

    // Unlike the other single commands, this one also has a getter, so it can be read back after
    // being set.
    protected DSCommandDistributionPoint distributionPoint;

    protected DSCommandUpdateWebServerCertificate updateWebServerCertificate;

    public void setSecuritySettings(DSSecuritySettings value) {
        this.securitySettings = value;
    }

    public void setUpdateInventory(DSCommandUpdateInventory value) {
        this.updateInventory = value;
    }

    public List<DSCommandAddFile> getAddFile() {
        if (addFile == null) {
            addFile = new ArrayList<DSCommandAddFile>();
        }
        return this.addFile;
    }

    public List<DSCommandRemoveFile> getRemoveFile() {
        if (removeFile == null) {
            removeFile = new ArrayList<DSCommandRemoveFile>();
        }
        return this.removeFile;
    }

    public DSCommandDistributionPoint getDistributionPoint() {
        return distributionPoint;
    }

    public void setDistributionPoint(DSCommandDistributionPoint value) {
        this.distributionPoint = value;
    }

    public void setUpdateWebServerCertificate(DSCommandUpdateWebServerCertificate value) {
        this.updateWebServerCertificate = value;
    }
}
