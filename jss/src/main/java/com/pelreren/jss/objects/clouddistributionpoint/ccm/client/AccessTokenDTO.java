/*
 * Carries an access token for a bucket as three mutable fields: the token text, its
 * AccessTokenType and a Joda DateTime expiry. Jackson reads and writes these fields through the
 * getters and setters. @JsonInclude with its default value writes each field even when it is null,
 * so a token without an expiry serializes with an explicit null.
 */
package com.pelreren.jss.objects.clouddistributionpoint.ccm.client;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import org.joda.time.DateTime;

/**
 * Data Transfer Object to describe an access token issued by CCM for a bucket.
 */
@JsonSerialize
public class AccessTokenDTO {

    @JsonInclude
    private String token;

    @JsonInclude
    private AccessTokenType type;

    @JsonInclude
    private DateTime expires;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AccessTokenType getType() {
        return type;
    }

    public void setType(AccessTokenType type) {
        this.type = type;
    }

    public DateTime getExpires() {
        return expires;
    }

    public void setExpires(DateTime expires) {
        this.expires = expires;
    }
}
