/*
 * Builds a new CcmClientImpl on each call, either with only a base URL or with a bucket id and all
 * three tokens.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

public class CcmClientFactoryImpl implements CcmClientFactory {
    @Override
    public CcmClient getClient(String baseUrl, String bucketId, String readToken, String readWriteToken, String renewToken) {
        return new CcmClientImpl(baseUrl, bucketId, readToken, readWriteToken, renewToken);
    }

    @Override
    public CcmClient getClient(String baseUrl) { return new CcmClientImpl(baseUrl); }
}
