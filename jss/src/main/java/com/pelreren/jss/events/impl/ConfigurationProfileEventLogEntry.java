/*
 * Abstract parent for configuration profile event entries. It adds no fields and only narrows the
 * deployable object to a ConfigurationProfile. Its full constructor is protected, so such entries
 * are created through subclasses.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfile;

import org.joda.time.DateTime;

public abstract class ConfigurationProfileEventLogEntry extends DeployableEventLogEntry {
    public ConfigurationProfileEventLogEntry() {}

    protected ConfigurationProfileEventLogEntry(ConfigurationProfile configurationProfile, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus status, AppleMDMCapable device) {
        super(configurationProfile, eventTimestamp, eventLogType, status, device);
    }
}
