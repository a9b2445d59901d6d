/*
 * Holds one extension attribute of the osx kind as an XML type, written as id, name and script in
 * that order. JAXB reads the fields directly, and the class offers only setters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extensionAttributeOsx", propOrder = {"id", "name", "script"})
public class ExtensionAttributeOsx {

    protected int id;

    protected String name;

    protected String script;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setScript(String value) {
        this.script = value;
    }
}
