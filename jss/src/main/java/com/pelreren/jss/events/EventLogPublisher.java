package com.pelreren.jss.events;

import com.pelreren.jss.events.builders.CancelMDMInstallEvents;
import com.pelreren.jss.events.builders.DeployableObjectBuilder;
import com.pelreren.jss.events.builders.EventLogBuilder;
import com.pelreren.jss.events.builders.ImagingBuilder;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.actions.MDMRequestDataLayer;
import com.pelreren.jss.mdm.actions.requests.StatusUpdate;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeployableObject;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.logs.Log;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.objects.osxconfigurationprofile.OSXConfigurationProfileHelper;

import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Singleton for publishing event information.
 * <p>
 * This is another singleton pattern and to get an instance of it you would call
 * <p>
 * EventLogPublisher.getInstance()
 * <p>
 * The call to the getInstance() provides thread safe, and almost instantaneous
 * access once instantiated.
 */
public class EventLogPublisher {

    private static Logger jamfLog = Logger.getLogger(EventLogPublisher.class);

    /**
     * Helper
     */
    protected static EventLogHelper helper = EventLogHelper.getInstance();

    /**
     * The singleton instance
     */
    protected static EventLogPublisher instance = new EventLogPublisher();

    /**
     * Get that instance in a thread safe manner
     *
     * @return This singleton
     */
    public static EventLogPublisher getInstance() {
        return instance;
    }

    /**
     * Takes an EventLogBuilder and publishes the message.
     * <p>
     * Puts the incoming builder on the processing queue.
     *
     * @param eventBuilder EventLogBuilder
     */
    public void publish(EventLogBuilder eventBuilder) {
        // Adding also initializes the queue on first use; if the queue is full the builder is
        // dropped with only a warning.
        EventLogQueue.getInstance().addEventBuilder(eventBuilder);
    }

    /**
     * Publish an event logging message by passing in the components needed to create it.
     * <p>
     * A builder gets put on a queue and when the next thread is ready it will take the next
     * builder and start the process of creating the event messages.
     *
     * @param deployableObject  JSSObject
     * @param eventTimestamp    DateTime
     * @param eventLogType      EventLogType
     * @param eventLogStatus    EventLogStatus
     * @param mobileDevices Collection of devices/users to create the events for
     */
    public void publishObjectEvents(DeployableObject deployableObject, DateTime eventTimestamp, EventLogType eventLogType, EventLogStatus eventLogStatus, Collection<AppleMDMCapable> mobileDevices) {
        publish(new DeployableObjectBuilder(deployableObject, eventTimestamp, eventLogType, eventLogStatus, mobileDevices));
    }

    /**
     * Retrieve an mdm command and generate event log entry if possible.
     *
     * @param mdmc   MobileDeviceManagementCommand
     * @param status EventLogStatus
     * @param target MobileDevice
     */
    public void publishMDMEvent(MobileDeviceManagementCommand mdmc, EventLogStatus status, AppleMDMCapable target) {
        publishMDMEvent(mdmc, status, Collections.singleton(target));
    }

    /**
     * Retrieve an mdm command and generate event log entry if possible.
     *
     * @param mdmc   MobileDeviceManagementCommand
     * @param status EventLogStatus
     * @param targets devices/users
     */
    public void publishMDMEvent(MobileDeviceManagementCommand mdmc, EventLogStatus status, Collection<AppleMDMCapable> targets) {

        // A null status is refused as well as a null command, though the log message names only
        // the command.
        if ((null == mdmc) || (null == status)) {
            jamfLog.debug("Can't build event; MDM command is null");
            return;
        }

        // Does the command type tell us the appropriate event type?
        EventLogType eventLogType = helper.getEventType(mdmc);
        // Commands with no matching event type produce no event.
        if (null == eventLogType) {
            return; // we don't generate events based on some commands
        }

        // fetch the object associated with the command.
        // Known objects: OSXConfigurationProfile and IOSConfigurationProfile
        SelfServiceObject object = null;

        // What kind of command is this?
        if (mdmc.getMdmType() == MDMCapableType.Computer || mdmc.getMdmType() == MDMCapableType.User) {
            // Use the OSX profile table and try to get the object by its ID.
            object = OSXConfigurationProfileHelper.getOSXConfigurationProfileByID(mdmc.getProfileID(), true);

        } else if (mdmc.getMdmType() == MDMCapableType.iPhone) {
            // Use the IOS profile table and try to get the object by its ID.
            object = IOSConfigurationProfileHelper.getIOSConfigurationProfileByID(mdmc.getProfileID(), true);
        } else {
            jamfLog.debug("Don't know how to build event for mdm command: " + mdmc.getCommand());
            return;
        }

        // The event time comes from the command, not the moment of publishing.
        DateTime dateTimeSent = helper.getEventTimestamp(mdmc);

        publishObjectEvents(object, dateTimeSent, eventLogType, status, targets);
    }


    /**
     * This event retrieve the mdm command that went with this
     * status update, if any and publish the event.
     *
     * @param <T>    The MDM Request data layer we are publishing
     * @param status the StatusUpdate that represents the new status
     */
    public <T extends MDMRequestDataLayer> void publishMDMEvent(StatusUpdate<T> status) {
        // The status is mapped before the command lookup, so it is computed even when no command
        // is later found.
        EventLogStatus eventLogStatus = EventLogHelper.getInstance().getEventStatus(status);
        MobileDeviceManagementCommand mdmc = status.getPrevCommand();
        // Falls back to looking the command up by UUID when the update carries no previous
        // command; if that also finds none, the called overload returns without publishing.
        if (mdmc == null) {
            mdmc = MDMHelper.getCommandByUUID(status.getCommandUUID());
        }
        publishMDMEvent(mdmc, eventLogStatus, status.getDevice());
    }

    public void cancelMDMInstallEvents(int objectType, int objectId, boolean includeFailures) {
        publish(new CancelMDMInstallEvents(objectType, objectId, includeFailures));
    }

    public void publishImagingEvent(ComputerShell computer, Log log, int prestageID, EventLogStatus eventLogStatus, String[] detailLines) {
        publish(new ImagingBuilder(computer, log, prestageID, eventLogStatus, detailLines));
    }
}
