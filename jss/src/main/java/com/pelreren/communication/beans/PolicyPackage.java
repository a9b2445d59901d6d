/*
 * Describes one package that a policy applies: its ID, name, action string, a set of install
 * flags, a file name, an OS requirement string, a checksum with a validation level and its
 * distribution sources. It exposes only setters, so it is built in code and marshalled with fields
 * in propOrder sequence. Packages holds a list of these, each written as a package element.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "policyPackage", propOrder = {
    "id", "name", "action", "fillExistingUsers", "fillUserTemplate", "updateAutorun", "filename",
    "osRequirement", "ifSwu", "rebootRequired", "isAdobeInstall", "isAdobeUpdater",
    "suppressFromDock", "ignoreConflicts", "isOSInstall", "checksum", "packageValidationLevel",
    "distributionSources"
})
public class PolicyPackage {

    // A primitive int, so it is written as 0 when never set.
    protected int id;

    protected String name;

    // A free string here, unlike PolicyDockItem, whose action is an enum.
    protected String action;

    // This and the other flag fields are independent primitive booleans, each always written, as
    // false when unset; none is derived from another within this type.
    protected boolean fillExistingUsers;

    protected boolean fillUserTemplate;

    protected boolean updateAutorun;

    protected String filename;

    protected String osRequirement;

    protected boolean ifSwu;

    protected boolean rebootRequired;

    protected boolean isAdobeInstall;

    protected boolean isAdobeUpdater;

    protected boolean suppressFromDock;

    protected boolean ignoreConflicts;

    protected boolean isOSInstall;

    // Stored as given; this type neither computes nor checks the checksum.
    protected String checksum;

    // A primitive int, written as 0 when never set.
    protected int packageValidationLevel;

    // A nested object, left out of the XML while null.
    protected DistributionSources distributionSources;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public void setFillExistingUsers(boolean value) {
        this.fillExistingUsers = value;
    }

    public void setFillUserTemplate(boolean value) {
        this.fillUserTemplate = value;
    }

    public void setUpdateAutorun(boolean value) {
        this.updateAutorun = value;
    }

    public void setFilename(String value) {
        this.filename = value;
    }

    public void setOsRequirement(String value) {
        this.osRequirement = value;
    }

    public void setIfSwu(boolean value) {
        this.ifSwu = value;
    }

    public void setRebootRequired(boolean value) {
        this.rebootRequired = value;
    }

    public void setIsAdobeInstall(boolean value) {
        this.isAdobeInstall = value;
    }

    public void setIsAdobeUpdater(boolean value) {
        this.isAdobeUpdater = value;
    }

    public void setSuppressFromDock(boolean value) {
        this.suppressFromDock = value;
    }

    public void setIgnoreConflicts(boolean value) {
        this.ignoreConflicts = value;
    }

    public void setIsOSInstall(boolean value) {
        this.isOSInstall = value;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

    public void setPackageValidationLevel(int value) {
        this.packageValidationLevel = value;
    }

    public void setDistributionSources(DistributionSources value) {
        this.distributionSources = value;
    }
}
