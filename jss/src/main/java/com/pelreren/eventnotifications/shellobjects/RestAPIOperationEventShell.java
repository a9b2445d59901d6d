/*
 * Records one operation done through the REST API: the object's name, type name and id, the
 * username the operation was authorized as, the kind of operation and whether it succeeded. Unlike
 * the other shells, it implements RestAPIEventObject and uses that type's nested
 * RestAPIOperationType for the operation kind.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.RestAPIEventObject;

/**
 * An operation done through the REST API.
 */
public class RestAPIOperationEventShell implements RestAPIEventObject
{
    private String objectName;
    private String objectTypeName;
    /**
     * An int that reads 0 when it was never set.
     */
    private int objectID;
    private String authorizedUsername;
    /**
     * Stays null until setRestAPIOperationType runs, so readers must handle a missing operation
     * kind.
     */
    private RestAPIEventObject.RestAPIOperationType restAPIOperationType;
    /**
     * Defaults to false, so an operation reads as failed until the flag is set.
     */
    private boolean operationSuccessful;

    public String getObjectName()
    {
        return objectName;
    }

    public void setObjectName(String objectName)
    {
        this.objectName = objectName;
    }

    public String getObjectTypeName()
    {
        return objectTypeName;
    }

    public void setObjectTypeName(String objectTypeName)
    {
        this.objectTypeName = objectTypeName;
    }

    public int getObjectID()
    {
        return objectID;
    }

    public void setObjectID(int objectID)
    {
        this.objectID = objectID;
    }

    public String getAuthorizedUsername()
    {
        return authorizedUsername;
    }

    public void setAuthorizedUsername(String authorizedUsername)
    {
        this.authorizedUsername = authorizedUsername;
    }

    public RestAPIEventObject.RestAPIOperationType getRestAPIOperationType()
    {
        return restAPIOperationType;
    }

    public void setRestAPIOperationType(RestAPIEventObject.RestAPIOperationType restAPIOperationType)
    {
        this.restAPIOperationType = restAPIOperationType;
    }

    public boolean isOperationSuccessful()
    {
        return operationSuccessful;
    }

    public void setOperationSuccessful(boolean operationSuccessful)
    {
        this.operationSuccessful = operationSuccessful;
    }
}
