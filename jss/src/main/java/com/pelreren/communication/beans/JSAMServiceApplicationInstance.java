/*
 * Read-only binding of an instance's symbolic name and settings version. JAXB fills the fields
 * directly when unmarshalling, so the class needs no setters.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamServiceApplicationInstance", propOrder = {"symbolicName", "settingsVersion"})
public class JSAMServiceApplicationInstance {

    protected String symbolicName;

    // This is a boxed Integer, so it stays null when the element is absent instead of turning into
    // 0.
    protected Integer settingsVersion;

    public String getSymbolicName() {
        return symbolicName;
    }

    public Integer getSettingsVersion() {
        return settingsVersion;
    }
}
