/*
 * Read-only pair of a receipt's name and type strings, filled from XML; either getter returns null
 * if its element was missing.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "receipt", propOrder = {"name", "type"})
public class Receipt {

    protected String name;

    protected String type;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
