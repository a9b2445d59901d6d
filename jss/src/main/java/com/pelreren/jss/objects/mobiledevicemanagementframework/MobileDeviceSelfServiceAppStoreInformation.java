/*
 * Holds the self service app's App Store identifiers. JAXB reads them from a configuration XML
 * file, and any element missing from the file keeps its built-in default.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MobileDeviceSelfServiceAppStoreInformation implements Serializable
{
    private static final long serialVersionUID = 1L;

    private String adamID = "718509958";
    private String bundleID = "com.pelreren.selfservice";

    public String getAdamID() {
        return adamID;
    }
    public void setAdamID(String adamID) {
        this.adamID = adamID;
    }
    public String getBundleID() {
        return bundleID;
    }
    public void setBundleID(String bundleID) {
        this.bundleID = bundleID;
    }
}
