/*
 * JAXB bean describing a device's Android OS and build in nine elements, written in propOrder
 * sequence. Eight are strings passed through as text and one is an int. JAXB reads and writes the
 * fields directly, so the accessors serve only Java callers.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidOSInformation", propOrder = {
    "codeName", "device", "buildNumber", "incrementalVersion", "model", "product", "releaseVersion",
    "sdkVersion", "manufacturer"
})
public class AndroidOSInformation {

    protected String codeName;

    protected String device;

    protected String buildNumber;

    protected String incrementalVersion;

    protected String model;

    protected String product;

    protected String releaseVersion;

    // The only primitive field, so it reads 0 when its element is absent and is always written
    // during marshalling, unlike the string fields, which are omitted when null.
    protected int sdkVersion;

    protected String manufacturer;

    public String getCodeName() {
        return codeName;
    }

    public void setCodeName(String value) {
        this.codeName = value;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String value) {
        this.device = value;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(String value) {
        this.buildNumber = value;
    }

    public String getIncrementalVersion() {
        return incrementalVersion;
    }

    public void setIncrementalVersion(String value) {
        this.incrementalVersion = value;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String value) {
        this.model = value;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String value) {
        this.product = value;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public void setReleaseVersion(String value) {
        this.releaseVersion = value;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int value) {
        this.sdkVersion = value;
    }

    // This getter has no matching setter; the value is set only when JAXB fills the field from
    // XML.
    public String getManufacturer() {
        return manufacturer;
    }
}
