/*
 * Builds Amazon S3 and CloudFront clients from an access key and secret key. Each call gets its
 * own fresh client configuration. That configuration takes its proxy host, port and credentials
 * from the global HTTP proxy settings, read at the moment the client is created, whenever those
 * settings exist and are enabled.
 */
package com.pelreren.jss.objects.clouddistributionpoint.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.cloudfront.AmazonCloudFrontClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.pelreren.jss.utils.externalcomm.ExternalCommunicationSettingsHelper;
import com.pelreren.jss.utils.externalcomm.HttpProxySettings;

public class AmazonS3ClientFactory {

    public AmazonS3Client getAmazonS3Client(String awsAccessKey, String awsSecretKey) {
        BasicAWSCredentials credentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
        ClientConfiguration clientConfiguration = getConfig();
        return new AmazonS3Client(credentials, clientConfiguration);
    }

    public AmazonCloudFrontClient getAmazonCloudFrontClient(String awsAccessKey, String awsSecretKey) {
        BasicAWSCredentials credentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);
        ClientConfiguration clientConfiguration = getConfig();
        return new AmazonCloudFrontClient(credentials, clientConfiguration);
    }

    /**
     * Creates a new ClientConfiguration on every call. When the proxy settings are null or
     * disabled, no proxy values are set and the library defaults stand.
     */
    private ClientConfiguration getConfig() {
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        HttpProxySettings proxySettings = ExternalCommunicationSettingsHelper.getHttpProxySettings();
        if (proxySettings != null && proxySettings.isProxyEnabled()) {
            clientConfiguration.setProxyHost(proxySettings.getProxyHost());
            clientConfiguration.setProxyPort(proxySettings.getProxyPort());
            // Username and password are copied together with host and port whenever the proxy is
            // enabled, whatever values the settings hold.
            clientConfiguration.setProxyUsername(proxySettings.getAuthUsername());
            clientConfiguration.setProxyPassword(proxySettings.getAuthPassword());
        }
        return clientConfiguration;
    }
}
