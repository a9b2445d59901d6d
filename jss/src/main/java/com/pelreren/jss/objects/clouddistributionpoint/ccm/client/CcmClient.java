/*
 * Describes a client for one CCM bucket: file listing, lookup, upload and delete, token renewal,
 * validation and revocation, bucket setup, usage reports and an activation check. The getters and
 * setters expose the base URL, bucket id and three tokens that CcmClientImpl builds its requests
 * from, so they have to be set by a factory, by setters or by initializeBucket before
 * bucket-scoped calls.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import java.io.InputStream;
import java.util.List;

import org.joda.time.DateTime;

public interface CcmClient {

    List<EndpointFileDTO> getAllFiles();

    EndpointFileDTO getFileInfo(String filename);

    EndpointFileDTO getFileVersionInfo(String filename, int version);

    boolean deleteFile(String filename);

    EndpointFileDTO uploadFile(String filename, InputStream fileStream, long size);

    EndpointFileDTO uploadFilePart(String filename, InputStream fileStream, long size, long chunk, long chunks);

    List<AccessTokenDTO> renewAccessTokens();

    boolean validateReadToken();

    boolean validateReadWriteToken();

    boolean validateRenewToken();

    List<AccessTokenDTO> reinitializeBucket(String activationCode);

    boolean revokeTokens();

    BucketDTO initializeBucket(String endpointId, String activationCode);

    DataUsageDTO getDataUsage(DateTime startDate, DateTime endDate);

    String getReadToken();

    void setReadToken(String token);

    String getReadWriteToken();

    void setReadWriteToken(String token);

    String getRenewToken();

    void setRenewToken(String token);

    String getBucketId();

    void setBucketId(String bucketId);

    String getBaseUrl();

    void setBaseUrl(String baseUrl);

    boolean isCCMAllowed(String activationCode);

}
