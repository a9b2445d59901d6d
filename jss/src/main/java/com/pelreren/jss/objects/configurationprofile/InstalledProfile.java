/*
 * Gives an installed profile's ID, last install time as an epoch value, and whether its removal is
 * disallowed.
 */
package com.pelreren.jss.objects.configurationprofile;

public interface InstalledProfile {
    public String getProfileID();

    public long getLastInstallEpoch();

    public boolean isRemovalDisallowed();
}
