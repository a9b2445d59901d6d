/*
 * Describes a printer read from XML: location, name, model and uri strings, exposed only through
 * getters. Any missing element reads back as null, and uri is kept as a plain string.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "inventoryPrinter", propOrder = {"location", "name", "model", "uri"})
public class InventoryPrinter {

    protected String location;

    protected String name;

    protected String model;

    protected String uri;

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getModel() {
        return model;
    }

    public String getUri() {
        return uri;
    }
}
