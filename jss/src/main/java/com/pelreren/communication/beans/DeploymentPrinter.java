/*
 * Describes a printer for JAXB to marshal, with text settings such as deviceUri, cupsName,
 * location and model, binary contents, ids and a default flag. Every field is set through a setter
 * and none has a getter. JAXB reads the fields directly and writes them in propOrder order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "deploymentPrinter", propOrder = {
    "osRequirement", "deviceUri", "cupsName", "location", "contents", "id", "name", "action",
    "categoryId", "model", "makeDefault", "notes", "info"
})
public class DeploymentPrinter {

    protected String osRequirement;

    protected String deviceUri;

    protected String cupsName;

    protected String location;

    // JAXB writes a byte array as base64Binary text, and a null array is left out.
    protected byte[] contents;

    protected int id;

    protected String name;

    protected String action;

    protected int categoryId;

    protected String model;

    protected boolean makeDefault;

    protected String notes;

    protected String info;

    public void setOsRequirement(String value) {
        this.osRequirement = value;
    }

    public void setDeviceUri(String value) {
        this.deviceUri = value;
    }

    public void setCupsName(String value) {
        this.cupsName = value;
    }

    public void setLocation(String value) {
        this.location = value;
    }

    // Stores the caller's array itself, not a copy, so changing its bytes afterwards changes what
    // gets marshalled.
    public void setContents(byte[] value) {
        this.contents = value;
    }

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setAction(String value) {
        this.action = value;
    }

    public void setCategoryId(int value) {
        this.categoryId = value;
    }

    public void setModel(String value) {
        this.model = value;
    }

    // Primitive flag, always written, as false unless set.
    public void setMakeDefault(boolean value) {
        this.makeDefault = value;
    }

    public void setNotes(String value) {
        this.notes = value;
    }

    public void setInfo(String value) {
        this.info = value;
    }
}
