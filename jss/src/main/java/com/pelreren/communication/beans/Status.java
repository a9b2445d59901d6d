/*
 * Every field has a getter and a setter, so the record is both read from and written to XML
 * through its fields in the order code, title, message, extendedMessage, timestamp.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * How a content item was handled: its code, the texts for the code and when it was set.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "status", propOrder = {"code", "title", "message", "extendedMessage", "timestamp"})
public class Status {

    // A null code omits the code element; the three text fields are likewise dropped when null.
    protected StatusCode code;

    protected String title;

    protected String message;

    protected String extendedMessage;

    // A long with no unit fixed by this class; it stays 0 when never set.
    protected long timestamp;

    public StatusCode getCode() {
        return code;
    }

    public void setCode(StatusCode value) {
        this.code = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getExtendedMessage() {
        return extendedMessage;
    }

    public void setExtendedMessage(String value) {
        this.extendedMessage = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }
}
