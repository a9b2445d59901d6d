/*
 * Wraps a reply's command data for XML binding. JAXB writes the properties of the Content base
 * class first, then commandData, the one property this class declares and lists in propOrder.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A reply item; its status tells how the request was handled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "responseContent", propOrder = {"commandData"})
public class ResponseContent extends Content {

    protected ResponseCommandData commandData;

    public ResponseCommandData getCommandData() {
        return commandData;
    }

    public void setCommandData(ResponseCommandData value) {
        this.commandData = value;
    }
}
