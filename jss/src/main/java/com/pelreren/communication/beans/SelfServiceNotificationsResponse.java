/*
 * Reply with a badge count followed by the messages wrapper, written in that element order.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationsResponse", propOrder = {"badgeCount", "messages"})
public class SelfServiceNotificationsResponse {

    protected int badgeCount;

    // No getter exists; it is set through setMessages, and a null value leaves the element out of
    // the XML.
    protected SelfServiceNotificationMessages messages;

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int value) {
        this.badgeCount = value;
    }

    public void setMessages(SelfServiceNotificationMessages value) {
        this.messages = value;
    }
}
