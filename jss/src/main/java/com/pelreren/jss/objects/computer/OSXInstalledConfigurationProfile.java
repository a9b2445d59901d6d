package com.pelreren.jss.objects.computer;

import com.pelreren.jss.objects.configurationprofile.InstalledProfile;

/**
 * A configuration profile installed on a computer, for the computer itself (blank username) or for
 * one of its users. The id is that of the known OS X configuration profile; -1 means none, -2 the
 * server's own MDM profile.
 */
public class OSXInstalledConfigurationProfile implements InstalledProfile
{
    /**
     * Any value is kept, including the -1 and -2 markers; nothing checks it against known
     * profiles.
     */
    private int id = -1;
    private String username = "";
    private String profileID = "";
    /**
     * Stays -1 until an install time is set, the same not-set marker as id.
     */
    private long lastInstallEpoch = -1;
    private boolean removalDisallowed = false;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * Stored as given; a null is not turned into the blank that marks a computer-level profile.
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

    /**
     * The identifier (UUID) the profile was reported or submitted with.
     */
    @Override
    public String getProfileID()
    {
        return profileID;
    }

    public void setProfileID(String profileID)
    {
        this.profileID = profileID;
    }

    @Override
    public long getLastInstallEpoch()
    {
        return lastInstallEpoch;
    }

    public void setLastInstallEpoch(long lastInstallEpoch)
    {
        this.lastInstallEpoch = lastInstallEpoch;
    }

    @Override
    public boolean isRemovalDisallowed()
    {
        return removalDisallowed;
    }

    public void setRemovalDisallowed(boolean removalDisallowed)
    {
        this.removalDisallowed = removalDisallowed;
    }
}
