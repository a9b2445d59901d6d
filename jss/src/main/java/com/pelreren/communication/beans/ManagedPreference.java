/*
 * Holds one preference payload as a string in mcxXML. JAXB writes it as text, escaping any markup
 * instead of embedding it.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "managedPreference", propOrder = {"mcxXML"})
public class ManagedPreference {

    protected String mcxXML;

    public void setMcxXML(String value) {
        this.mcxXML = value;
    }
}
