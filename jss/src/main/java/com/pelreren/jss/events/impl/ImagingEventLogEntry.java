/*
 * Event log entry for an imaging run on a computer, always of type Imaging. The three full
 * constructors differ only in the linked object: none, a prestage, or autorun data. Each one takes
 * the timestamp from the log's entry time and copies the device fields and the site id and name
 * from the computer. The caller's details text is stored with them.
 */
package com.pelreren.jss.events.impl;

import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.autorun.AutoRunData;
import com.pelreren.jss.objects.autorun.PreStage;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.logs.Log;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ImagingEventLogEntry extends EventLogEntry {
    public ImagingEventLogEntry() {}

    /**
     * Used when neither autorun data nor a prestage is known. It fills the object fields with -1
     * for both ids and an empty name.
     */
    public ImagingEventLogEntry(ComputerShell computer, Log log, EventLogStatus status, String details) {
        // The instant comes from the log's entry time in milliseconds and only the zone is set to
        // UTC, so the recorded moment does not shift.
        super(EventLogType.Imaging, status,
                new DateTime(log.getDateEntered().getTimeInMillis(), DateTimeZone.UTC),
                -1, -1, "",
                computer.getEventLogDeviceId(), computer.getEventLogDeviceType(), computer.getEventLogDeviceName(), computer.getEventLogDeviceSerial(), computer.getEventLogUsername(),
                computer.getSite().getID(), computer.getSite().getName(), details);
    }

    /**
     * The prestage supplies the linked object's id, type and name.
     */
    public ImagingEventLogEntry(ComputerShell computer, Log log, PreStage preStage, EventLogStatus status, String details) {
        super(EventLogType.Imaging, status,
                new DateTime(log.getDateEntered().getTimeInMillis(), DateTimeZone.UTC),
                preStage.getID(), preStage.getObjectID(), preStage.getName(),
                computer.getEventLogDeviceId(), computer.getEventLogDeviceType(), computer.getEventLogDeviceName(), computer.getEventLogDeviceSerial(), computer.getEventLogUsername(),
                computer.getSite().getID(), computer.getSite().getName(), details);
    }

    /**
     * ImagingBuilder picks this constructor over the prestage one whenever autorun data exists for
     * that prestage and computer.
     */
    public ImagingEventLogEntry(ComputerShell computer, Log log, AutoRunData autoRunData, EventLogStatus status, String details) {
        super(EventLogType.Imaging, status,
                new DateTime(log.getDateEntered().getTimeInMillis(), DateTimeZone.UTC),
                autoRunData.getID(), autoRunData.getObjectID(), autoRunData.getName(),
                computer.getEventLogDeviceId(), computer.getEventLogDeviceType(), computer.getEventLogDeviceName(), computer.getEventLogDeviceSerial(), computer.getEventLogUsername(),
                computer.getSite().getID(), computer.getSite().getName(), details);
    }
}
