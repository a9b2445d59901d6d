/*
 * Answer to a distribution server check-in, holding only the commands block. A null commands value
 * leaves the element out, so the reply then carries no commands.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "distributionServerCheckinResponse", propOrder = {"commands"})
public class DistributionServerCheckinResponse {

    protected DistributionServerCommands commands;

    public DistributionServerCommands getCommands() {
        return commands;
    }

    public void setCommands(DistributionServerCommands value) {
        this.commands = value;
    }
}
