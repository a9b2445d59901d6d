package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.RestAPIOperationEventShell;

/**
 * An object was read or changed through the REST API.
 */
public class RestAPIOperation extends EventType
{
    public RestAPIOperation(RestAPIOperationEventShell operation)
    {
        // The operation shell is the whole event object.
        super(EventTypeIdentifier.RestAPIOperation, operation);
    }
}
