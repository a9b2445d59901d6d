/*
 * Event log entry for an iOS configuration profile. It accepts only an IOSConfigurationProfile and
 * forwards everything through ConfigurationProfileEventLogEntry to DeployableEventLogEntry, which
 * derives ids, names and site from the profile and target.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;

import org.joda.time.DateTime;

public class IOSConfigurationProfileEventLogEntry extends ConfigurationProfileEventLogEntry {
    public IOSConfigurationProfileEventLogEntry() {}

    public IOSConfigurationProfileEventLogEntry(IOSConfigurationProfile configurationProfile, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target) {
        super(configurationProfile, eventTimestamp, eventLogType, eventLogStatus, target);
    }
}
