package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A request item; its command data holds the element that its command type names.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "requestContent", propOrder = {"commandData"})
public class RequestContent extends Content {

    // Null when the request has no commandData element, so callers must check it before reading a
    // command from it.
    protected RequestCommandData commandData;

    public RequestCommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(RequestCommandData value) {
        this.commandData = value;
    }
}
