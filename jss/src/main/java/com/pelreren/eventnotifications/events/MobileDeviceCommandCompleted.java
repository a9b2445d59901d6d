/*
 * Event for a finished MDM command whose event object is the event itself, so serializers see the
 * device plus the command details through its getters. Only the device is fixed at construction;
 * the command, its UUID, error fields, last push time, profile id and UUID and result status come
 * later through setters and stay null or 0 until set.
 */
package com.pelreren.eventnotifications.events;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;
import com.pelreren.eventnotifications.shellobjects.MobileDeviceEventShell;

import java.util.Date;

/**
 * A mobile device answered an MDM command. The event is its own event object, so the command and
 * its result go out with the device.
 */
public class MobileDeviceCommandCompleted extends EventType implements JAMFEventObject
{
    private final MobileDeviceEventShell mobileDevice;
    private String command;
    private String commandUUID;
    /**
     * Stays 0 unless set, so a reported 0 cannot be told apart from a code that was never set.
     */
    private int errorCode;
    private String errorDomain;
    private String errorLocalizedDescription;
    /**
     * Stored as given, so later changes to the caller's Date object show here too.
     */
    private Date lastPushSent;
    private int profileID;
    private String profileUUID;
    private String resultStatus;

    public MobileDeviceCommandCompleted(MobileDeviceEventShell mobileDevice)
    {
        // Passes null because this cannot be handed to the super constructor; the override of
        // getEventObject supplies the object instead.
        super(EventTypeIdentifier.MobileDeviceCommandCompleted, null);
        this.mobileDevice = mobileDevice;
    }

    /**
     * Returning this makes the event its own payload; JsonIgnore keeps Jackson from serializing
     * the object inside itself as a self-reference.
     */
    @JsonIgnore
    @Override
    public JAMFEventObject getEventObject()
    {
        return this;
    }

    public MobileDeviceEventShell getMobileDevice()
    {
        return mobileDevice;
    }

    public String getCommand()
    {
        return command;
    }

    public void setCommand(String command)
    {
        this.command = command;
    }

    public String getCommandUUID()
    {
        return commandUUID;
    }

    public void setCommandUUID(String commandUUID)
    {
        this.commandUUID = commandUUID;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public String getErrorDomain()
    {
        return errorDomain;
    }

    public void setErrorDomain(String errorDomain)
    {
        this.errorDomain = errorDomain;
    }

    public String getErrorLocalizedDescription()
    {
        return errorLocalizedDescription;
    }

    public void setErrorLocalizedDescription(String errorLocalizedDescription)
    {
        this.errorLocalizedDescription = errorLocalizedDescription;
    }

    public Date getLastPushSent()
    {
        return lastPushSent;
    }

    public void setLastPushSent(Date lastPushSent)
    {
        this.lastPushSent = lastPushSent;
    }

    public int getProfileID()
    {
        return profileID;
    }

    public void setProfileID(int profileID)
    {
        this.profileID = profileID;
    }

    public String getProfileUUID()
    {
        return profileUUID;
    }

    public void setProfileUUID(String profileUUID)
    {
        this.profileUUID = profileUUID;
    }

    public String getResultStatus()
    {
        return resultStatus;
    }

    public void setResultStatus(String resultStatus)
    {
        this.resultStatus = resultStatus;
    }
}
