package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GroupEventShell;

/**
 * The members of a smart computer group changed; the devices added and removed are in the information map.
 */
public class SmartGroupComputerMembershipChange extends EventType
{
    public SmartGroupComputerMembershipChange(GroupEventShell group)
    {
        // Only the group travels here; monitors read member changes under GroupAddedDevices and
        // GroupRemovedDevices.
        super(EventTypeIdentifier.SmartGroupComputerMembershipChange, group);
    }
}
