/*
 * Event log entry for a macOS configuration profile. It accepts only an OSXConfigurationProfile
 * and forwards everything through ConfigurationProfileEventLogEntry to DeployableEventLogEntry,
 * which derives ids, names and site from the profile and target.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfile;

import org.joda.time.DateTime;

public class OSXConfigurationProfileEventLogEntry extends ConfigurationProfileEventLogEntry {
    public OSXConfigurationProfileEventLogEntry() {}

    public OSXConfigurationProfileEventLogEntry(OSXConfigurationProfile configurationProfile, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target) {
        super(configurationProfile, eventTimestamp, eventLogType, eventLogStatus, target);
    }
}
