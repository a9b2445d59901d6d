/*
 * Binds one entry of a mark-as request, pairing a message id with the status to record. Only
 * getters exist, so entries are filled by unmarshalling and then read by callers.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationMarkAsEntry", propOrder = {"messageId", "messageStatus"})
public class SelfServiceNotificationMarkAsEntry {

    protected int messageId;

    protected SelfServiceNotificationStatus messageStatus;

    public int getMessageId() {
        return messageId;
    }

    public SelfServiceNotificationStatus getMessageStatus() {
        return messageStatus;
    }
}
