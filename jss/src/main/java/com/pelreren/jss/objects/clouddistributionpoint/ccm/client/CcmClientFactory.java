package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

/**
 * Factory to build CcmClient objects.
 */
public interface CcmClientFactory {

    /**
     * Creates a CcmClient using only the specified address, without bucket or access tokens.
     *
     * @param baseUrl      The base URL for CCM, including protocol and any override paths
     * @return The configured client.
     */
    public CcmClient getClient(String baseUrl);

    /**
     * Creates a CcmClient using the specified address, bucket and access tokens.
     *
     * @param baseUrl       The base URL for CCM, including protocol and any override paths
     * @param bucketId   The bucket identifier
     * @param readToken  The read-only access token
     * @param readWriteToken The read-write access token
     * @param renewToken   The renew access token
     * @return The configured client.
     */
    public CcmClient getClient(String baseUrl, String bucketId, String readToken, String readWriteToken, String renewToken);
}
