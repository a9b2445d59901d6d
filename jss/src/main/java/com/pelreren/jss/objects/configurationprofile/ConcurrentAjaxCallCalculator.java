/*
 * Works out once, on first use, how many ajax calls the configuration profile list views may run
 * at once. The MySQL version check picks which system property is read, and a missing property
 * gives 1. The value is parsed and logged, and the same instance serves every later call.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.database.MySqlVersionChecker;

import org.apache.log4j.Logger;

public class ConcurrentAjaxCallCalculator {

  private static final Logger jamfLog = Logger.getLogger(ConcurrentAjaxCallCalculator.class);
  private static final String CONFIG_PROFILE_LIST_VIEW_CONCURRENT_CALLS_ALLOWED_MYSQL_55 = "configprofiles.listview.concurrentcallsallowed.mysql55";
  private static final String CONFIG_PROFILE_LIST_VIEW_CONCURRENT_CALLS_ALLOWED_MYSQL_56 = "configprofiles.listview.concurrentcallsallowed.mysql56";
  private static final int DEFAULT_CONCURRENT_CALLS = 1;

  private static ConcurrentAjaxCallCalculator INSTANCE;

  private int concurrentAjaxCallsAllowed = 0;

  private ConcurrentAjaxCallCalculator() {
    String propertyKey = null;

    if (MySqlVersionChecker.getInstance().isFiveFiveOrEarlier()) {
      propertyKey = CONFIG_PROFILE_LIST_VIEW_CONCURRENT_CALLS_ALLOWED_MYSQL_55;
    } else {
      propertyKey = CONFIG_PROFILE_LIST_VIEW_CONCURRENT_CALLS_ALLOWED_MYSQL_56;
    }

    String prop = System.getProperty(propertyKey, Integer.toString(DEFAULT_CONCURRENT_CALLS));
    // A non-numeric property value makes parseInt throw NumberFormatException, so getInstance
    // throws and INSTANCE stays null, and the next call tries again.
    concurrentAjaxCallsAllowed = Integer.parseInt(prop);
    jamfLog.debug("Setting concurrent ajax calls allowed in config profiles list views to " + concurrentAjaxCallsAllowed);

  }

  public static ConcurrentAjaxCallCalculator getInstance() {
    if (INSTANCE == null) {
      INSTANCE = new ConcurrentAjaxCallCalculator();
    }
    return INSTANCE;
  }

  public int getConcurrentAjaxCallsAllowed() {
    return concurrentAjaxCallsAllowed;
  }

}
