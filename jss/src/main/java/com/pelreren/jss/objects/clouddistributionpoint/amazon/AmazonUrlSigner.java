/*
 * Produces CloudFront URLs signed with a canned policy for a cloud distribution point. Each signed
 * URL is cached under its unsigned URL in a static map that all threads share. A cached URL is
 * handed out again until a fifth of the configured lifetime has passed. After that, the next
 * request signs the URL afresh and replaces the entry. A signing failure is logged and returns
 * null, and the cache is not touched.
 */
package com.pelreren.jss.objects.clouddistributionpoint.amazon;

import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;
import com.pelreren.jss.objects.clouddistributionpoint.CloudDistributionPoint;
import com.pelreren.jss.utils.DateUtils;

import java.security.PrivateKey;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class AmazonUrlSigner {

    private static Logger jamfLog = Logger.getLogger(AmazonUrlSigner.class);

    private final static ConcurrentHashMap<String, SignedUrlCacheEntry> SIGNED_URL_CACHE = new ConcurrentHashMap<String, SignedUrlCacheEntry>();

    /**
     * Share of the signed URL's lifetime during which the cached copy is reused. At 0.2, any URL
     * served from cache still has at least 80% of its lifetime left.
     */
    private final static double SIGNED_URL_CACHE_THRESHOLD_FACTOR = 0.2;

    /**
     * The map entry is checked first and its validity tested. Only on a miss or an expired entry
     * is a new signature made and stored. Returns null if signing throws.
     */
    protected static String obtainSignedUrl(String unsignedUrl, CloudDistributionPoint cloudDistributionPoint) {
        String signedUrl = null;

        SignedUrlCacheEntry signedUrlCacheEntry = SIGNED_URL_CACHE.get(unsignedUrl);

        if (signedUrlCacheEntry != null && signedUrlCacheEntry.isValid()) {
            signedUrl = signedUrlCacheEntry.getSignedUrl();
        } else {
            // getExpiration is read as seconds. For example, 3600 gives 3,600,000 ms, so the URL
            // expires in one hour and the cache entry after 720,000 ms, which is twelve minutes.
            long preconfiguredTtlMillis = TimeUnit.SECONDS.toMillis(cloudDistributionPoint.getExpiration());
            Date expiration = new Date(System.currentTimeMillis() + preconfiguredTtlMillis);
            Date cacheInvalidation = cacheInvalidationDate(preconfiguredTtlMillis, SIGNED_URL_CACHE_THRESHOLD_FACTOR);

            try {
                signedUrl = signUrl(unsignedUrl, cloudDistributionPoint.getKeyPairId(), cloudDistributionPoint.getPrivateKey(), expiration);
                signedUrlCacheEntry = new SignedUrlCacheEntry(signedUrl, cacheInvalidation);
                SIGNED_URL_CACHE.put(unsignedUrl, signedUrlCacheEntry);
            } catch (Exception e) {
                jamfLog.error("Problem signing Amazon CloudFront url " + unsignedUrl, e);
            }
        }

        return signedUrl;
    }

    /**
     * The product is truncated to whole milliseconds and added to DateUtils.now() to give the
     * instant the entry stops being valid.
     */
    private static Date cacheInvalidationDate(long ttlMillis, double cacheThresholdFactor) {
        long cacheIntervalMillis = (long) (ttlMillis * cacheThresholdFactor);
        return new Date(DateUtils.now() + cacheIntervalMillis);
    }

    private static String signUrl(String url, String keyPairId, PrivateKey privateKey, Date expiration) throws RuntimeException {
        return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(url, keyPairId, privateKey, expiration);
    }
}
