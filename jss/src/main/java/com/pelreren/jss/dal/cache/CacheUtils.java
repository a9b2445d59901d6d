package com.pelreren.jss.dal.cache;

import com.pelreren.jss.dal.exception.DataAccessLayerException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Utility methods used cache subsystem
 */
@Component
public class CacheUtils {

  private static final Logger jamfLog = Logger.getLogger(CacheUtils.class);

  public static final String DEFAULT_CHARSET_STRING = "UTF-8";

  /**
   * Ensures that a cache key can be stored in memcached and is ascii only readable. (memcached does not allow for cache
   * keys with spaces, etc.). Can be decoded by {@link java.net.URLDecoder#decode(java.lang.String, java.lang.String)}
   * with the same DEFAULT_CHARSET_STRING used for encoding to retrieve original cache key.
   *
   * @param cacheKey the cache key to encode
   * @return the URL encoded cache key
   */
  public static String cacheKeyEncode(String cacheKey) {
    // URLEncoder turns a space into "+" and other non-alphanumerics into %XX, so "a b/c" becomes
    // "a+b%2Fc", which has no spaces.
    String encodedCacheKey = null;
    // A null key is rejected with an exception rather than passed through.
    if (cacheKey == null) {
      throw new DataAccessLayerException("Cache key string to be encoded cannot be null");
    }
    try {
      encodedCacheKey = URLEncoder.encode(cacheKey, DEFAULT_CHARSET_STRING);
    } catch (UnsupportedEncodingException e) {
      jamfLog.error("Error URL encoding cache key " + cacheKey, e);
      throw new DataAccessLayerException("Error URL encoding cache key " + cacheKey);
    }
    return encodedCacheKey;
  }


}
