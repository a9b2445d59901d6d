package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * An event subject known only by a name and an id, such as the target of a push notification.
 */
public class GenericEventShell implements JAMFEventObject
{
    private final String name;
    private final int id;

    /**
     * Both values are fixed at construction and have no setters, so the shell cannot change after
     * it is built.
     */
    public GenericEventShell(String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public int getId()
    {
        return id;
    }
}
