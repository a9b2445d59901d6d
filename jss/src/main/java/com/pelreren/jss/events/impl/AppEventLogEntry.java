/*
 * Event log entry for an app deployment. The full constructor passes the app and target straight
 * to DeployableEventLogEntry, which fills the object, device and site fields.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.app.App;

import org.joda.time.DateTime;

public class AppEventLogEntry extends DeployableEventLogEntry {
    public AppEventLogEntry() {}

    public AppEventLogEntry(App app, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target) {
        super(app, eventTimestamp, eventLogType, eventLogStatus, target);
    }
}
