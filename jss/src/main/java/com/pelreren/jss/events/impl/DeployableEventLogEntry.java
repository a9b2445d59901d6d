/*
 * Fills an event log entry from a deployable object and a target device. The object supplies its
 * id, object type and name. The device supplies its id, type, name, serial and username through
 * its event log getters. The site is looked up live for the object on each construction, and
 * details are left null.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.site.SiteHelper;

import org.joda.time.DateTime;

public class DeployableEventLogEntry extends EventLogEntry {
    public DeployableEventLogEntry() {}

    public DeployableEventLogEntry(DeployableObject deployableObject, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable device) {
        super(eventLogType, eventLogStatus, eventTimestamp,
                deployableObject.getID(), deployableObject.getObjectID(), deployableObject.getName(),
                device.getEventLogDeviceId(), device.getEventLogDeviceType(), device.getEventLogDeviceName(), device.getEventLogDeviceSerial(), device.getEventLogUsername(),
                SiteHelper.getSiteForObjectLive(deployableObject), null);
    }
}
