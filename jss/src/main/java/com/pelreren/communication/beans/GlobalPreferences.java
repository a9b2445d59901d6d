/*
 * Collects global preference values into one XML type whose children follow the propOrder list
 * exactly. Every field has a setter and none has a getter, so the values are read only through
 * marshalled output. The fields mix nested types, strings and primitives. The nested and string
 * fields can be null and then write no element, while every boolean and int is always written.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Field names and propOrder entries must match one to one. Adding a field without listing it here
 * makes JAXB reject the class when its context is built.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "globalPreferences", propOrder = {
    "enrollment", "enrollmentInformation", "backgroundHooks", "checkinFrequency", "createHooks",
    "createStartupScript", "hookDisplay", "hookHideRestore", "hookLog", "hookMCX", "hookPolicies",
    "jssUrl", "maxClockSkew", "monitorUsage", "monitorBeacons", "startupLog", "startupMCX",
    "startupPolicies", "startupSSH", "validCertificate", "checkinTrigger", "packageValidationLevel"
})
public class GlobalPreferences {

    // enrollment and enrollmentInformation are separate objects; setting one neither sets nor
    // checks the other.
    protected EnrollmentState enrollment;

    protected EnrollmentInformation enrollmentInformation;

    // Each boolean field is written as false unless its setter was called with true, so a setter
    // that was never called cannot be told apart from an explicit false.
    protected boolean backgroundHooks;

    // No unit or range is checked here. Like maxClockSkew and packageValidationLevel, an unset
    // value marshals as 0.
    protected int checkinFrequency;

    protected boolean createHooks;

    protected boolean createStartupScript;

    protected boolean hookDisplay;

    protected boolean hookHideRestore;

    protected boolean hookLog;

    protected boolean hookMCX;

    protected boolean hookPolicies;

    // Written exactly as passed in; the string is not parsed or validated here.
    protected String jssUrl;

    protected int maxClockSkew;

    protected boolean monitorUsage;

    protected boolean monitorBeacons;

    protected boolean startupLog;

    protected boolean startupMCX;

    protected boolean startupPolicies;

    protected boolean startupSSH;

    protected boolean validCertificate;

    protected String checkinTrigger;

    protected int packageValidationLevel;

    public void setEnrollment(EnrollmentState value) {
        this.enrollment = value;
    }

    public void setEnrollmentInformation(EnrollmentInformation value) {
        this.enrollmentInformation = value;
    }

    public void setBackgroundHooks(boolean value) {
        this.backgroundHooks = value;
    }

    public void setCheckinFrequency(int value) {
        this.checkinFrequency = value;
    }

    public void setCreateHooks(boolean value) {
        this.createHooks = value;
    }

    public void setCreateStartupScript(boolean value) {
        this.createStartupScript = value;
    }

    public void setHookDisplay(boolean value) {
        this.hookDisplay = value;
    }

    public void setHookHideRestore(boolean value) {
        this.hookHideRestore = value;
    }

    public void setHookLog(boolean value) {
        this.hookLog = value;
    }

    public void setHookMCX(boolean value) {
        this.hookMCX = value;
    }

    public void setHookPolicies(boolean value) {
        this.hookPolicies = value;
    }

    public void setJssUrl(String value) {
        this.jssUrl = value;
    }

    public void setMaxClockSkew(int value) {
        this.maxClockSkew = value;
    }

    public void setMonitorUsage(boolean value) {
        this.monitorUsage = value;
    }

    public void setMonitorBeacons(boolean value) {
        this.monitorBeacons = value;
    }

    public void setStartupLog(boolean value) {
        this.startupLog = value;
    }

    public void setStartupMCX(boolean value) {
        this.startupMCX = value;
    }

    public void setStartupPolicies(boolean value) {
        this.startupPolicies = value;
    }

    public void setStartupSSH(boolean value) {
        this.startupSSH = value;
    }

    public void setValidCertificate(boolean value) {
        this.validCertificate = value;
    }

    public void setCheckinTrigger(String value) {
        this.checkinTrigger = value;
    }

    public void setPackageValidationLevel(int value) {
        this.packageValidationLevel = value;
    }
}
