package com.pelreren.eventnotifications.eventobjects;

/**
 * The data an event carries to its monitors and, serialized to JSON or XML through its getters,
 * to webhooks.
 */
public interface JAMFEventObject
{
}
