/*
 * Check-in response, sent as a list of commands followed by an optional interval.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "jsamCheckinResponse", propOrder = {"commands", "checkinIntervalSeconds"})
public class JSAMCheckinResponse {

    // Each command is written as an lpsSettingsUpdateCommand element, the only subtype mapped
    // here. On reading, that element name produces a JSAMLpsSettingsUpdateCommand.
    @XmlElements({
        @XmlElement(name = "lpsSettingsUpdateCommand", type = JSAMLpsSettingsUpdateCommand.class)
    })
    protected List<JSAMCommand> commands;

    // An Integer, so leaving it null omits the element.
    protected Integer checkinIntervalSeconds;

    public List<JSAMCommand> getCommands() {
        if (commands == null) {
            commands = new ArrayList<JSAMCommand>();
        }
        return this.commands;
    }

    public void setCheckinIntervalSeconds(Integer value) {
        this.checkinIntervalSeconds = value;
    }
}
