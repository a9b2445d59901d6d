/*
 * Turns one deployable object and a collection of device targets into event log entries, at most
 * one per target. The fields are public and there is a no-arg constructor, so callers may set them
 * directly before calling build. The object's own buildEvent decides what each entry holds.
 */
package com.pelreren.jss.events.builders;

import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

public class DeployableObjectBuilder implements EventLogBuilder {
    public static Logger jamfLog = Logger.getLogger(DeployableObjectBuilder.class);

    public DeployableObject deployableObject;
    public DateTime eventTimestamp;
    public EventLogType eventLogType;
    public EventLogStatus eventLogStatus;
    public Collection<AppleMDMCapable> targets;

    public DeployableObjectBuilder() {}

    public DeployableObjectBuilder(DeployableObject deployableObject, DateTime eventTimestamp, EventLogType eventLogType,
                                   EventLogStatus eventLogStatus, Collection<AppleMDMCapable> targets)
    {
        this.deployableObject = deployableObject;
        this.eventTimestamp = eventTimestamp;
        this.eventLogType = eventLogType;
        this.eventLogStatus = eventLogStatus;
        this.targets = targets;
    }

    @Override
    public List<EventLogEntry> build() {
        // With no object there is nothing to describe, so an empty immutable list is returned and
        // targets is not read.
        if (deployableObject == null) {
            jamfLog.debug("Can't build command without selfServiceObject");
            return Collections.emptyList();
        }

        // Sized for one entry per target. Each buildEvent result goes through addIfNonNull instead
        // of a plain add, so a target need not yield an entry.
        List<EventLogEntry> events = new ArrayList<>(targets.size());
        for (AppleMDMCapable target : targets) {
            CollectionUtils.addIfNonNull(events, deployableObject.buildEvent(eventTimestamp, eventLogType, eventLogStatus, target));
        }

        return events;
    }
}
