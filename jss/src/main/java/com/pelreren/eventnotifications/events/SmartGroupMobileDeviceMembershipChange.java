package com.pelreren.eventnotifications.events;

import com.pelreren.eventnotifications.shellobjects.GroupEventShell;

/**
 * The members of a smart mobile device group changed; the devices added and removed are in the information map.
 */
public class SmartGroupMobileDeviceMembershipChange extends EventType
{
    public SmartGroupMobileDeviceMembershipChange(GroupEventShell group)
    {
        // Only the group travels here; monitors read member changes under GroupAddedDevices and
        // GroupRemovedDevices.
        super(EventTypeIdentifier.SmartGroupMobileDeviceMembershipChange, group);
    }
}
