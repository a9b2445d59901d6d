/*
 * Names a file to remove by name, FileType and uuid. It is filled through setters only and
 * marshalled by JAXB from the fields in that order, and a field left null is left out of the
 * output.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dsCommandRemoveFile", propOrder = {"name", "type", "uuid"})
public class DSCommandRemoveFile {

    protected String name;

    protected FileType type;

    protected String uuid;

    public void setName(String value) {
        this.name = value;
    }

    public void setType(FileType value) {
        this.type = value;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }
}
