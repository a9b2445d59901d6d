/*
 * Status of one command: its id, status, error code and message, metadata entries, and the entity
 * it concerns. Command id, status and error code can be read and written, while error message and
 * the entity fields are set-only.
 */
package com.pelreren.communication.beans;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "mdmStatus", propOrder = {
    "commandId", "status", "errorCode", "errorMessage", "metadata", "entityId", "entityType"
})
public class MDMStatus {

    protected String commandId;

    protected CommandStatus status;

    // Primitive int, so 0 is both the default and the value sent for an unset error code.
    protected int errorCode;

    protected String errorMessage;

    protected List<Metadata> metadata;

    protected int entityId;

    protected EntityType entityType;

    public String getCommandId() {
        return commandId;
    }

    public void setCommandId(String value) {
        this.commandId = value;
    }

    public CommandStatus getStatus() {
        return status;
    }

    public void setStatus(CommandStatus value) {
        this.status = value;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int value) {
        this.errorCode = value;
    }

    public void setErrorMessage(String value) {
        this.errorMessage = value;
    }

    // Creates the list on the first call and returns the same list every time after, so entries
    // are added here; there is no setter.
    public List<Metadata> getMetadata() {
        if (metadata == null) {
            metadata = new ArrayList<Metadata>();
        }
        return this.metadata;
    }

    public void setEntityId(int value) {
        this.entityId = value;
    }

    public void setEntityType(EntityType value) {
        this.entityType = value;
    }
}
