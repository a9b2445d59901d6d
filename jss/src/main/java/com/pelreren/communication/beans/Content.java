package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * One item of a message: a request that an agent sends, or the server's reply to it. The uuid
 * and command type of a reply are those of its request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "content", propOrder = {"uuid", "commandType", "status"})
@XmlSeeAlso({RequestContent.class, ResponseContent.class})
public abstract class Content {

    // XmlSeeAlso makes JAXB load both subclasses whenever Content is bound, so an element typed as
    // Content can hold either. These three fields come before any subclass fields in the XML.
    protected String uuid;

    protected CommandType commandType;

    // Null unless set; a null field is left out of the XML rather than written empty.
    protected Status status;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String value) {
        this.uuid = value;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType value) {
        this.commandType = value;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status value) {
        this.status = value;
    }
}
