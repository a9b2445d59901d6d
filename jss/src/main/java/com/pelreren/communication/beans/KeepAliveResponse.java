/*
 * Reply to a keep-alive, built through setters and marshalled from the fields in propOrder
 * sequence. duration is an int, expires a long and isNew a boolean, and all three primitives are
 * written even when never set.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "keepAliveResponse", propOrder = {"duration", "expires", "isNew"})
public class KeepAliveResponse {

    protected int duration;

    protected long expires;

    protected boolean isNew;

    public void setDuration(int value) {
        this.duration = value;
    }

    public void setExpires(long value) {
        this.expires = value;
    }

    public void setIsNew(boolean value) {
        this.isNew = value;
    }
}
