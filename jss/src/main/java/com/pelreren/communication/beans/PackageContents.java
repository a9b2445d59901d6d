/*
 * Describes one package by its ID, its file name and a nested PackageContent list, built through
 * setters and written in that element order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "packageContents", propOrder = {"packageID", "packageFileName", "packageContent"})
public class PackageContents {

    // A primitive int, so it is written as 0 when never set.
    protected int packageID;

    protected String packageFileName;

    protected PackageContent packageContent;

    public void setPackageID(int value) {
        this.packageID = value;
    }

    public void setPackageFileName(String value) {
        this.packageFileName = value;
    }

    public void setPackageContent(PackageContent value) {
        this.packageContent = value;
    }
}
