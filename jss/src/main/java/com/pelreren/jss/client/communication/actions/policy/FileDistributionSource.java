/*
 * Resolves a DeployableFile to a FileSource giving its full URL, relative path and server
 * settings.
 */
package com.pelreren.jss.client.communication.actions.policy;

public interface FileDistributionSource
{
    FileSource getFileSource(DeployableFile file);

    public static class FileSource
    {
        public String fullUrl;
        public String relativePath;
        public ServerSettings serverSettings;
    }
}
