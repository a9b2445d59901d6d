/*
 * Holds one request entry read by unmarshalling: an entity type and id, two usernames, and a
 * remove flag. All accessors are getters, so the values come only from JAXB filling the fields.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "installMDM", propOrder = {"entityType", "username", "selfServiceUsername", "entityId", "remove"})
public class InstallMDM {

    protected EntityType entityType;

    protected String username;

    protected String selfServiceUsername;

    protected int entityId;

    protected boolean remove;

    public EntityType getEntityType() {
        return entityType;
    }

    public String getUsername() {
        return username;
    }

    public String getSelfServiceUsername() {
        return selfServiceUsername;
    }

    public int getEntityId() {
        return entityId;
    }

    // Reads false when the element was absent, just as entityId reads 0.
    public boolean isRemove() {
        return remove;
    }
}
