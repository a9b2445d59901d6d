/*
 * Response wrapper around one PackageContents element; while the field is null, JAXB leaves that
 * element out of the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packageContentsResponse", propOrder = {"packageContents"})
public class PackageContentsResponse {

    protected PackageContents packageContents;

    public void setPackageContents(PackageContents value) {
        this.packageContents = value;
    }
}
