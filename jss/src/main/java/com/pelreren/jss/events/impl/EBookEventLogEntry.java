/*
 * Event log entry for an eBook deployment. The full constructor passes the eBook and target
 * straight to DeployableEventLogEntry, which reads ids, names and site from them.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ebook.EBook;

import org.joda.time.DateTime;

public class EBookEventLogEntry extends DeployableEventLogEntry {
    public EBookEventLogEntry() {}

    public EBookEventLogEntry(EBook eBook, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, AppleMDMCapable target) {
        super(eBook, eventTimestamp, eventLogType, eventLogStatus, target);
    }
}
