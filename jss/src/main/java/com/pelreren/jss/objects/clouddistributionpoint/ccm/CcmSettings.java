/*
 * Mutable bean holding the connection settings for the cloud content service, with no validation
 * or defaults of its own. CcmSettingsHelper fills it from a single database row, hands the same
 * instance to every caller, and writes it back on save. Expiry times are Joda DateTime values that
 * the helper stores as epoch milliseconds.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm;

import org.joda.time.DateTime;

public class CcmSettings {
    private String ccmUrl;
    private String endpointId;
    private String bucketId;
    private String readToken;
    private String readWriteToken;
    /**
     * A single expiry instant covers both the read and read-write tokens. A stored value of 0,
     * which is what a null expiry is saved as, loads back as the epoch instant rather than null.
     */
    private DateTime readWriteTokensExpires;
    private String renewToken;
    /**
     * Stored and loaded the same way as the token expiry: a null value is saved as 0 and comes
     * back as the epoch instant.
     */
    private DateTime renewTokenExpires;
    /**
     * Loaded as true only when the stored column equals exactly 1, and saved as 1 or 0.
     */
    private boolean isValidSubscription;

    public String getCcmUrl() {
        return ccmUrl;
    }

    public void setCcmUrl(String ccmUrl) {
        this.ccmUrl = ccmUrl;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public String getReadToken() {
        return readToken;
    }

    public void setReadToken(String readToken) {
        this.readToken = readToken;
    }

    public String getReadWriteToken() {
        return readWriteToken;
    }

    public void setReadWriteToken(String readWriteToken) {
        this.readWriteToken = readWriteToken;
    }

    public DateTime getReadWriteTokensExpires() {
        return readWriteTokensExpires;
    }

    public void setReadWriteTokensExpires(DateTime readWriteTokensExpires) {
        this.readWriteTokensExpires = readWriteTokensExpires;
    }

    public String getRenewToken() {
        return renewToken;
    }

    public void setRenewToken(String renewToken) {
        this.renewToken = renewToken;
    }

    public DateTime getRenewTokenExpires() {
        return renewTokenExpires;
    }

    public void setRenewTokenExpires(DateTime renewTokenExpires) {
        this.renewTokenExpires = renewTokenExpires;
    }

    public boolean isValidSubscription() {
        return isValidSubscription;
    }

    public void setIsValidSubscription(boolean isValidSubscription) {
        this.isValidSubscription = isValidSubscription;
    }
}
