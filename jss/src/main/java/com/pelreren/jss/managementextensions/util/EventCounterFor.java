package com.pelreren.jss.managementextensions.util;

import com.pelreren.eventnotifications.events.EventType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type as an event counter for an EventType
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EventCounterFor {

    /**
     * The event type to count
     */
    EventType.EventTypeIdentifier eventType();

}
