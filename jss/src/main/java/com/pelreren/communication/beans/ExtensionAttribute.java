/*
 * Incoming id and value pair read by field access; a missing id reads as 0 and a missing value as
 * null.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extensionAttribute", propOrder = {"id", "value"})
public class ExtensionAttribute {

    protected int id;

    protected String value;

    public int getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
