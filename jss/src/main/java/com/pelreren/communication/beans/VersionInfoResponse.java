/*
 * Response bean wrapping one AppVersions element; Java code can only set it, and JAXB leaves the
 * element out while the field is null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "versionInfoResponse", propOrder = {"appVersions"})
public class VersionInfoResponse {

    protected AppVersions appVersions;

    public void setAppVersions(AppVersions value) {
        this.appVersions = value;
    }
}
