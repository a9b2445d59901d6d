package com.pelreren.eventnotifications.eventobjects;

/**
 * The data of an operation done through the REST API.
 */
public interface RestAPIEventObject extends JAMFEventObject
{
    /**
     * The constant names match the HTTP methods of the REST operation.
     */
    enum RestAPIOperationType
    {
        GET, POST, PUT, DELETE
    }
}
