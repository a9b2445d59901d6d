/*
 * Kinds of versioned artifact, each with a fixed flag telling whether a legacy build is enabled;
 * every kind except OTHER has it set.
 */
package com.pelreren.jss.server;

public enum VersionedArtifactType
{
    JAMF_BINARY(true),
    JAMF_AGENT(true),
    JAMF_HELPER(true),
    JAMF_NOTIFICATION_SERVICE(true),
    OSX_SELF_SERVICE(true),
    OTHER(false);

    private boolean legacyEnabled;

    private VersionedArtifactType(boolean legacy)
    {
        this.legacyEnabled = legacy;
    }

    public boolean isLegacyEnabled()
    {
        return legacyEnabled;
    }
}
