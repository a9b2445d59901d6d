/*
 * Builds Cancelled install event entries for one deployed object. There is one entry for each
 * device whose install record is Started and, when asked, one for each device whose install
 * Failed. build looks the object up by a UID made from its id and type, then reads its name and
 * site once. It takes a single UTC timestamp and passes each list of deployment details from
 * EventLogHelper to buildEntriesFromDeployments, which appends to one shared list.
 */
package com.pelreren.jss.events.builders;

import com.pelreren.jss.deployment.DeploymentDetail;
import com.pelreren.jss.events.EventLogEntry;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.JamfUID;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.site.Site;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class CancelMDMInstallEvents implements EventLogBuilder {
    private int objectId;
    private int objectType;

    private boolean includeFailures;

    /**
     * Takes the type before the id, the reverse of the field order. includeFailures decides
     * whether failed installs are cancelled as well.
     */
    public CancelMDMInstallEvents(int objectType, int objectId, boolean includeFailures) {
        this.objectType = objectType;
        this.objectId = objectId;

        this.includeFailures = includeFailures;
    }


    @Override
    public List<EventLogEntry> build() {
        CRUDObject object = ObjectConstants.getObjectForUID(JamfUID.toString(objectId, objectType), null);
        String objectName = object.getName();

        Site site = object.getSite();

        // One timestamp is shared by every entry built in this call, so all the cancellations
        // carry the same time.
        DateTime dateTime = new DateTime(DateTimeZone.UTC);
        List<EventLogEntry> events = new ArrayList<>();

        // Start build starting statuses for cancelling.
        List<DeploymentDetail> details = EventLogHelper.getInstance().getDeploymentDetails(objectType, objectId, EventLogType.Install, EventLogStatus.Started);
        // Started entries are added first and Failed ones after, so the list keeps that order. A
        // device that appears in both queries gets one entry from each.
        buildEntriesFromDeployments(objectName, dateTime, site, details, events);

        // build any failed MDM Installs
        if (includeFailures) {
            details = EventLogHelper.getInstance().getDeploymentDetails(objectType, objectId, EventLogType.Install, EventLogStatus.Failed);
            buildEntriesFromDeployments(objectName, dateTime, site, details, events);
        }

        return events;
    }

    /**
     * Appends instead of returning so both status queries fill one list. Each entry is an Install
     * with status Cancelled and takes the object's site, not the device's; username and details
     * stay null.
     */
    private void buildEntriesFromDeployments(String objectName, DateTime eventTimestamp, Site site, List<DeploymentDetail> deploymentDetails, List<EventLogEntry> events) {
        for (DeploymentDetail detail : deploymentDetails) {
            events.add(new EventLogEntry(EventLogType.Install, EventLogStatus.Cancelled, eventTimestamp,
                    objectId, objectType, objectName,
                    detail.getDeviceId(), detail.getDeviceType(), detail.getDeviceName(), detail.getDeviceSerial(), null,
                    site.getID(), site.getName(), null));
        }
    }
}
