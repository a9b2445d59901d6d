/*
 * Holds an app name and a long identifier for a UI notification, set and read through plain
 * accessors, and declares one negative int constant.
 */
package com.pelreren.jss.frontend.notification;

public class VppLicenseNotificationData implements JsonUINotificationData {
    public static final int FULL_LICENSE_SYNC = -1;
    String appName;
    long adamId;
    
    public String getAppName() {
        return appName;
    }

    public long getAdamId() {
        return adamId;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAdamId(long adamId) {
        this.adamId = adamId;
    }

}
