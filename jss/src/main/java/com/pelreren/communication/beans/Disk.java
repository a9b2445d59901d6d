/*
 * Read-only view of one disk described in XML. JAXB fills the fields directly on unmarshalling,
 * and callers read them only through the getters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "disk", propOrder = {
    "devEntry", "sizeMB", "type", "model", "revision", "serialNumber", "smartStatus"
})
public class Disk {

    protected String devEntry;

    // Because this field is primitive, an absent sizeMB element reads as 0, which cannot be told
    // apart from a real zero.
    protected long sizeMB;

    protected String type;

    protected String model;

    protected String revision;

    protected String serialNumber;

    protected String smartStatus;

    public String getDevEntry() {
        return devEntry;
    }

    public long getSizeMB() {
        return sizeMB;
    }

    public String getType() {
        return type;
    }

    public String getModel() {
        return model;
    }

    public String getRevision() {
        return revision;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getSmartStatus() {
        return smartStatus;
    }
}
