package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A configuration profile about to be installed, with the device and user it goes to.
 * A monitor may answer with a changed payload.
 */
public class InstallProfileEventShell implements JAMFEventObject
{
    /**
     * The profile about to go to the device; a non-empty String answered for InstallProfile takes
     * its place.
     */
    private String payload;
    private String deviceUUID;
    private String username;
    private String email;

    public String getPayload()
    {
        return payload;
    }

    public void setPayload(String payload)
    {
        this.payload = payload;
    }

    public String getDeviceUUID()
    {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID)
    {
        this.deviceUUID = deviceUUID;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }
}
