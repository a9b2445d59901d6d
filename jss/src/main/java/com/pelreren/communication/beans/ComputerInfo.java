/*
 * Holds an id, a name and a default netboot server id, which JAXB marshals in that order. It is
 * filled through setters and read by JAXB from the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computerInfo", propOrder = {"id", "name", "defaultNetbootServerId"})
public class ComputerInfo {

    protected int id;

    protected String name;

    protected int defaultNetbootServerId;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setDefaultNetbootServerId(int value) {
        this.defaultNetbootServerId = value;
    }
}
