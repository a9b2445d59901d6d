/*
 * Binds one self-service notification message: its text, subject, message id and the entity it
 * refers to, written in that order. Only messageId has a getter; the other fields can only be set.
 * The two int fields are always written, as 0 when unset.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "selfServiceNotificationMessage", propOrder = {"messageText", "messageSubject", "messageId", "entityId", "entityType"})
public class SelfServiceNotificationMessage {

    protected String messageText;

    protected String messageSubject;

    protected int messageId;

    protected int entityId;

    protected EntityType entityType;

    public void setMessageText(String value) {
        this.messageText = value;
    }

    public void setMessageSubject(String value) {
        this.messageSubject = value;
    }

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int value) {
        this.messageId = value;
    }

    public void setEntityId(int value) {
        this.entityId = value;
    }

    // A null entity type leaves the entityType element out, while entityId is still written.
    public void setEntityType(EntityType value) {
        this.entityType = value;
    }
}
