package com.pelreren.eventnotifications;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.events.EventType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * What a monitor receives: the event, and a map of further information about it. The map always
 * holds the time the event was created under {@link InfoMapKeys#EventTimestamp}; the server adds
 * its own description and, for some events, more entries under other keys.
 */
public class JAMFEventNotificationParameter
{
    /**
     * Keys of the information map.
     */
    public enum InfoMapKeys
    {
        /** {@link Date} the parameter was created */
        EventTimestamp,
        /** the server that raised the event */
        JSSObject,
        /** event objects of the devices a smart group gained */
        GroupAddedDevices,
        /** event objects of the devices a smart group lost */
        GroupRemovedDevices
    }

    private final EventType eventType;
    /**
     * Keys are Object, not InfoMapKeys, so the server can add entries under keys of its own. The
     * map itself is returned, not a copy, so a caller's change shows in every later read.
     */
    private final Map<Object, Object> infoMap = new HashMap<Object, Object>();

    public JAMFEventNotificationParameter(EventType eventType)
    {
        this.eventType = eventType;
        // Stamped when the parameter is built, not when a monitor runs, so monitors called later
        // on the thread pool still see when it was made.
        infoMap.put(InfoMapKeys.EventTimestamp, new Date());
    }

    public EventType getEventType()
    {
        return eventType;
    }

    /**
     * The data of the event, as its event type holds it.
     */
    public JAMFEventObject getEventObject()
    {
        // Delegates to the event type, so events that are their own event object return the event
        // itself.
        return eventType.getEventObject();
    }

    public Map<Object, Object> getInfoMap()
    {
        return infoMap;
    }
}
