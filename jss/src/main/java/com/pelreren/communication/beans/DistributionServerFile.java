/*
 * One file a distribution server reports, with its name, checksum bytes and FileType.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerFile", propOrder = {"name", "checksum", "type"})
public class DistributionServerFile {

    protected String name;

    // Carried as base64 text, and no checksum algorithm is fixed here. The getter returns the
    // array itself, so changing it changes this object.
    protected byte[] checksum;

    protected FileType type;

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public byte[] getChecksum() {
        return checksum;
    }

    public void setChecksum(byte[] value) {
        this.checksum = value;
    }

    public FileType getType() {
        return type;
    }

    public void setType(FileType value) {
        this.type = value;
    }
}
