/*
 * Request naming one command by string id and one entity by id and EntityType, read through
 * getters after XML binding fills the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "statusRequest", propOrder = {"commandId", "entityId", "entityType"})
public class StatusRequest {

    protected String commandId;

    // Primitive int, so a missing entityId element reads as 0.
    protected int entityId;

    protected EntityType entityType;

    public String getCommandId() {
        return commandId;
    }

    public int getEntityId() {
        return entityId;
    }

    public EntityType getEntityType() {
        return entityType;
    }
}
