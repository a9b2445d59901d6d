/*
 * Pairs a signed URL with the instant its cache entry lapses. isValid compares against the current
 * clock, so an entry goes stale by itself without being removed.
 */
package com.pelreren.jss.objects.clouddistributionpoint.amazon;

import java.util.Date;

class SignedUrlCacheEntry {

    private String signedUrl;
    private Date cacheInvalidation;

    public SignedUrlCacheEntry(String signedUrl, Date cacheInvalidation) {
        this.signedUrl = signedUrl;
        this.cacheInvalidation = cacheInvalidation;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public boolean isValid() {
        return new Date().before(cacheInvalidation);
    }
}
