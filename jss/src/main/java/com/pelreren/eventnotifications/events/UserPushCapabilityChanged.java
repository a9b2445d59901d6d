package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.shellobjects.UserEventShell;

/**
 * A user gained or lost the ability to get user-level MDM push notifications. The event is its
 * own event object.
 */
public class UserPushCapabilityChanged extends EventType implements JAMFEventObject
{
    private final UserEventShell user;
    private final boolean pushCapable;

    public UserPushCapabilityChanged(UserEventShell user, boolean pushCapable)
    {
        // Null goes to the superclass; the override returns this, so the user and the flag go out
        // together.
        super(EventTypeIdentifier.UserPushCapabilityChanged, null);
        this.user = user;
        this.pushCapable = pushCapable;
    }

    /**
     * Without JsonIgnore, serializing would follow this getter back into the same event.
     */
    @JsonIgnore
    @Override
    public JAMFEventObject getEventObject()
    {
        return this;
    }

    public UserEventShell getUser()
    {
        return user;
    }

    public boolean isPushCapable()
    {
        return pushCapable;
    }
}
