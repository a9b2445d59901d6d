/*
 * Reports two last run times, each both as milliseconds and as a Date.
 */
package com.pelreren.jss.managementextensions.mbeantypes;

import java.util.Date;

public interface LastClusterRunTimeMBean extends JamfMBean {

    long getLastRunTimeMillis();
    Date getLastRunTime();

    long getLastDigestRunTimeMillis();
    Date getLastDigestRunTime();

}
