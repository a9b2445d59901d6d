/*
 * Holds a bucket id and its access tokens, mapped by Jackson from the bucket-creation response
 * that initializeBucket reads.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Transfer Object to describe a bucket as known to CCM.
 */
@JsonSerialize
public class BucketDTO {

    @JsonInclude
    private String bucketId;

    /**
     * Starts as an empty list, so a response that omits tokens gives an empty list rather than
     * null; an explicit null in the response still replaces it through the setter.
     */
    @JsonInclude
    private List<AccessTokenDTO> tokens = new ArrayList<>();

    public String getBucketId() {
        return bucketId;
    }

    public void setBucketId(String bucketId) {
        this.bucketId = bucketId;
    }

    public List<AccessTokenDTO> getTokens() {
        return tokens;
    }

    public void setTokens(List<AccessTokenDTO> tokens) {
        this.tokens = tokens;
    }

}
