/*
 * Write-only description of one downloadable plugin: setters fill the fields and XML binding reads
 * them directly, in propOrder from filename to downloadURL.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServicePlugin", propOrder = {"filename", "id", "name", "priority", "version", "downloadURL"})
public class SelfServicePlugin {

    protected String filename;

    protected int id;

    protected String name;

    // Sent as a plain int, so an unset priority goes out as 0 rather than being omitted.
    protected int priority;

    protected int version;

    protected String downloadURL;

    public void setFilename(String value) {
        this.filename = value;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setPriority(int value) {
        this.priority = value;
    }

    public void setVersion(int value) {
        this.version = value;
    }

    public void setDownloadURL(String value) {
        this.downloadURL = value;
    }
}
