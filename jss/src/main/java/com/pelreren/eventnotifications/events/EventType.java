package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * An event the server announces to its monitors: what happened (the identifier) and what it
 * happened to (the event object). Each kind of event is a subclass.
 */
public abstract class EventType
{
    /**
     * Every kind of event. Webhooks are stored under these names, so a constant must not be
     * renamed.
     */
    public enum EventTypeIdentifier
    {
        UnknownEvent,
        APNFeedbackReceived,
        ComputerAdded,
        ComputerCheckIn,
        ComputerInventoryCompleted,
        ComputerPolicyFinished,
        ComputerPushCapabilityChanged,
        EventLogDequeue,
        EventLogDrop,
        InstallProfile,
        JSSShutdown,
        JSSStartup,
        MobileDeviceCheckIn,
        MobileDeviceCommandCompleted,
        MobileDeviceEnrolled,
        MobileDevicePushSent,
        MobileDeviceUnEnrolled,
        PatchSoftwareTitleUpdated,
        PushSent,
        RestAPIOperation,
        /**
         * Raised by SCEPChallengeRequested; this constant's name differs from that class's name.
         */
        SCEPChallenge,
        SmartGroupComputerMembershipChange,
        SmartGroupMobileDeviceMembershipChange,
        UserPushCapabilityChanged
    }

    private final EventTypeIdentifier identifier;
    private final JAMFEventObject eventObject;

    /**
     * Subclasses that are their own event object pass null here and override getEventObject.
     */
    protected EventType(EventTypeIdentifier identifier, JAMFEventObject eventObject)
    {
        this.identifier = identifier;
        this.eventObject = eventObject;
    }

    /**
     * Ignored in JSON, so a serialized event holds only the subclass's own getters; toString still
     * gives the name.
     */
    @JsonIgnore
    public EventTypeIdentifier getIdentifier()
    {
        return identifier;
    }

    /**
     * The data of the event. Events that carry more than their subject are their own event object.
     */
    @JsonIgnore
    public JAMFEventObject getEventObject()
    {
        return eventObject;
    }

    /**
     * True when the server waits for the monitors and reads their responses; otherwise the
     * monitors are called on the thread pool and their responses are dropped.
     */
    @JsonIgnore
    public boolean isResponseRespected()
    {
        // Events whose answers decide something, InstallProfile and SCEPChallengeRequested,
        // override this to return true.
        return false;
    }

    @Override
    public String toString()
    {
        // Gives the constant's name, for example "ComputerCheckIn", the same name webhooks are
        // stored under.
        return identifier.name();
    }
}
