/*
 * Holds one extension attribute of the windows kind for XML binding. It has the same id, name and
 * script as the osx variant, plus scriptType, which is written last. Only setters exist, and JAXB
 * reads the fields directly.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "extensionAttributeWindows", propOrder = {"id", "name", "script", "scriptType"})
public class ExtensionAttributeWindows {

    protected int id;

    protected String name;

    protected String script;

    protected String scriptType;

    public void setId(int value) {
        this.id = value;
    }

    public void setName(String value) {
        this.name = value;
    }

    public void setScript(String value) {
        this.script = value;
    }

    public void setScriptType(String value) {
        this.scriptType = value;
    }
}
