/*
 * Holds the string constants shared by the cache layer. These are the property file paths, the
 * cache-type property keys and their values, the default region name, the text of the memcached
 * endpoint-failure notification, and the cache key prefixes. The private constructor keeps the
 * class from being instantiated.
 */
package com.pelreren.jss.dal.cache;

public final class CacheConstants {

  private CacheConstants() {
  }

  public static final String CACHE_PROPERTY_FILE_LOCATION = "dal/cache.properties";

  public static final String MEMCACHED_PROPERTY_FILE_LOCATION = "dal/memcached.properties";

  public static final String EHCACHE_PROPERTY_FILE_LOCATION = "dal/ehcache.properties";

  public static final String DBAPPLIED_PROPERTY_KEY_PREFIX = "DBAPPLIED_";

  public static final String CACHE_TYPE_PROPERTY_NAME = "cache.type";

  /**
   * Built from the prefix so it always reads "DBAPPLIED_cache.type" and stays in step if either
   * part changes.
   */
  public static final String DBAPPLIED_CACHE_TYPE_PROPERTY_NAME = DBAPPLIED_PROPERTY_KEY_PREFIX + CACHE_TYPE_PROPERTY_NAME;

  public static final String EHCACHE_CACHE_TYPE = "Ehcache";

  public static final String MEMCACHED_CACHE_TYPE = "Memcached";

  public static final String DEFAULT_CACHE_REGION = "JSSCache";

  //User Notification Message Text
  public static final String MEMCACHED_ENDPOINT_FAILURE_SUBJECT = "Memcached Endpoint(s) Were Unreachable";
  public static final String MEMCACHED_ENDPOINT_FAILURE_HEADER_MESSAGE = "Memcached Endpoint(s): \n\n";
  /**
   * Takes two arguments in order: the endpoint address, then the failure cause. %n emits the
   * platform line separator, whereas the header uses a literal \n.
   */
  public static final String MEMCACHED_ENDPOINT_FAILURE_BODY_MESSAGE = "Endpoint: %s %n%nFailed to connect due to: %s %n%n";
  public static final String MEMCACHED_ENDPOINT_FAILURE_FOOTER_MESSAGE = "Please review the PelreRenServer.log to see a full stacktrace for the endpoint(s).";


  // Cache Prefixes
  public static final String IBEACON_PREFIX = "'IBeacon-'";

  /**
   * The single quotes are part of each prefix value, so every prefix is a quoted literal rather
   * than bare key text.
   */
  public static final String ATTACHMENT_ASSIGNMENT_CACHE_PREFIX = "'AttachmentAssignment-'";

  public static final String FILE_ATTACHMENT_CACHE_PREFIX = "'FileAttachment-'";

  public static final String BYO_PROFILE_CONFIGURATION_CACHE_PREFIX = "'BYOProfileConfiguration-'";

  public static final String BYO_PROFILE_CACHE_PREFIX = "'BYOProfile-'";

  public static final String PRINTER_CACHE_PREFIX = "'Printer-'";

  public static final String JSS_SERVER_URL_PREFIX = "'JSSServerURL-'";

  public static final String GSX_CONNECTION_PREFIX = "'GSXConnection-'";

}
