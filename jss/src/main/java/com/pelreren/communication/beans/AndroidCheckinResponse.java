/*
 * Holds the reply to a check-in, built through its setter and written out by JAXB; a null commands
 * field is left out of the XML.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "androidCheckinResponse", propOrder = {"commands"})
public class AndroidCheckinResponse {

    protected AndroidCommands commands;

    public void setCommands(AndroidCommands value) {
        this.commands = value;
    }
}
