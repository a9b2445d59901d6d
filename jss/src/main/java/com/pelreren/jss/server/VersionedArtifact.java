/*
 * Value object pairing an artifact's version and checksum with a flag marking it as a legacy
 * build; all three are set only by the constructor.
 */
package com.pelreren.jss.server;

public class VersionedArtifact
{
    private boolean legacyArtifact;
    private String version;
    private String checksum;

    public VersionedArtifact(String version, String checksum, boolean legacyArtifact)
    {
        this.version = version;
        this.checksum = checksum;
        this.legacyArtifact = legacyArtifact;
    }

    public String getVersion()
    {
        return version;
    }

    public String getChecksum()
    {
        return checksum;
    }

    public boolean isLegacyArtifact()
    {
        return legacyArtifact;
    }
}
