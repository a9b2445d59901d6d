/*
 * Outgoing metrics payload, filled through setters and marshalled by JAXB from its fields in
 * propOrder sequence; it has no getters. Version, UUID and license type are strings, the five
 * device counts are ints, and two nested objects carry distributions and object counts.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The figures that a server reports about itself to the metrics service.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jssMetricsRequest", propOrder = {
    "jssVersion", "jssUuid", "licenseType", "managedDevices", "managedPersonalDevices",
    "managedMacs", "inventoryOnlyDevices", "inventoryOnlyMacs", "frequencyDistributions",
    "jssSettings"
})
public class JSSMetricsRequest {

    protected String jssVersion;

    protected String jssUuid;

    protected String licenseType;

    // All five counts are primitive ints, so a count that is never set is still marshalled, as 0,
    // rather than left out.
    protected int managedDevices;

    protected int managedPersonalDevices;

    protected int managedMacs;

    protected int inventoryOnlyDevices;

    protected int inventoryOnlyMacs;

    // The nested objects stay null until they are set, and JAXB leaves out a null element instead
    // of writing an empty one.
    protected FrequencyDistributions frequencyDistributions;

    protected JSSSettings jssSettings;

    public void setJssVersion(String value) {
        this.jssVersion = value;
    }

    public void setJssUuid(String value) {
        this.jssUuid = value;
    }

    public void setLicenseType(String value) {
        this.licenseType = value;
    }

    public void setManagedDevices(int value) {
        this.managedDevices = value;
    }

    public void setManagedPersonalDevices(int value) {
        this.managedPersonalDevices = value;
    }

    public void setManagedMacs(int value) {
        this.managedMacs = value;
    }

    public void setInventoryOnlyDevices(int value) {
        this.inventoryOnlyDevices = value;
    }

    public void setInventoryOnlyMacs(int value) {
        this.inventoryOnlyMacs = value;
    }

    public void setFrequencyDistributions(FrequencyDistributions value) {
        this.frequencyDistributions = value;
    }

    public void setJssSettings(JSSSettings value) {
        this.jssSettings = value;
    }
}
