/*
 * Binds a repeated message element to a list of notification messages, read and written through
 * the field.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationMessages", propOrder = {"message"})
public class SelfServiceNotificationMessages {

    protected List<SelfServiceNotificationMessage> message;

    // Never returns null: it creates the list on first call and hands back the live list, which
    // callers fill directly because no setter exists.
    public List<SelfServiceNotificationMessage> getMessage() {
        if (message == null) {
            message = new ArrayList<SelfServiceNotificationMessage>();
        }
        return this.message;
    }
}
