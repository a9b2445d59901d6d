package com.pelreren.jss.client.communication.actions.policy;

/**
 * This file represents an object that can be deployed via policies (e.g. packages, scripts, book, ipa).
 */
public interface DeployableFile
{
    int getID();

    String getDeployableFileName();

    DeployableFileType getDeployableFileType();

    /**
     * The kind of deployable file, which tells a distribution source what sort of object it is
     * serving.
     */
    public enum DeployableFileType
    {
        Package,
        Script,
        IPA,
        Ebook;
    }
}
