package com.pelreren.jss.dal.cache.memcached;

import com.pelreren.jss.dal.cache.CacheConstants;
import com.pelreren.jss.dal.configuration.helper.FailingEndpoint;
import com.pelreren.jss.dal.configuration.helper.MemcachedConnectionHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.usernotification.UserNotificationService;

/**
 * User notification callback used for memcached endpoint failure notification to admin
 */
public class CacheUserNotificationCallback extends UserNotificationService.UserNotificationCallback {

  /*
   * Memcached Connection Helper
   */
  private MemcachedConnectionHelper memcachedConnectionHelper;

  @Override
  public String getSubject() {
    return CacheConstants.MEMCACHED_ENDPOINT_FAILURE_SUBJECT;
  }

  @Override
  public String getMessage() {

    StringBuilder message = new StringBuilder();
    message.append(CacheConstants.MEMCACHED_ENDPOINT_FAILURE_HEADER_MESSAGE);

    // Only endpoints not yet reported are listed, and each is marked reported once added, so
    // building the message changes state; a second call will not repeat them.
    for (FailingEndpoint endpoint : getMemcachedConnectionHelper().getEndpointsStillToReport()) {
      message.append(String.format(CacheConstants.MEMCACHED_ENDPOINT_FAILURE_BODY_MESSAGE, endpoint.getInetSocketAddress(), endpoint.getException()));
      endpoint.setBeenReportedToAdmin(true);
    }

    message.append(CacheConstants.MEMCACHED_ENDPOINT_FAILURE_FOOTER_MESSAGE);
    return message.toString();
  }

  /**
   * Special getter that lazily instantiates the connection helper
   * Note: this getter will do the instantiating from the spring context if it hasn't been instantiated.
   *
   * @return the memcachedConnectionHelper
   */
  private MemcachedConnectionHelper getMemcachedConnectionHelper() {
    // Resolved on first use rather than at construction, so this object can be created before the
    // helper bean exists.
    if (memcachedConnectionHelper == null) {
      memcachedConnectionHelper = SpringBridge.beans().getMemcachedConnectionHelper();
    }
    return memcachedConnectionHelper;
  }
}
