/*
 * Holds the bundle identifier of an app lock target, an optional expiry and an installation
 * status, and decides whether the lock still applies. An app lock counts when the identifier is
 * non-blank, the status is not NOT_INSTALLED, and there is either no expiry or an expiry later
 * than now. A URL lock further requires the mobilesafari identifier and at least one URL lock
 * bookmark that ClassroomHelper finds for the device. The update method passes this object and a
 * device id to ClassroomHelper.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;

import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

public class AppLockInfo {

    private static final Logger jamfLog = Logger.getLogger(AppLockInfo.class);

    private String identifier;
    private GregorianCalendar expires;

    /**
     * The default UNKNOWN still counts as valid in isLegitAppLock, since only NOT_INSTALLED is
     * rejected.
     */
    private AppInstallationStatus installationStatus = AppInstallationStatus.UNKNOWN;

    public AppLockInfo() {
        this.identifier = "";
        this.expires = null;
    }

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String newValue) {
        this.identifier = newValue;
    }

    public GregorianCalendar getExpires() {
        return this.expires;
    }

    /**
     * The epoch is in milliseconds, as Date(long) expects. A null Long fails on unboxing, and each
     * call replaces the calendar with a new one in the default time zone.
     */
    public void setExpires(Long epoch) {
        final Date date = new Date(epoch);
        this.expires = new GregorianCalendar();
        this.expires.setTime(date);
        jamfLog.debug("Seting AppLockInfo.expires: " + this.expires);
    }

    public boolean isLegitAppLock() {

        final boolean validIdentifier = StringUtils.isNotBlank(this.identifier) &&
                AppInstallationStatus.NOT_INSTALLED != this.getInstallationStatus();

        // A null expiry means the lock never lapses. The comparison is strict, so an expiry equal
        // to the current time counts as expired.
        return validIdentifier && (
                (this.expires == null) ||
                        (this.expires != null && this.expires.getTimeInMillis() > DateUtils.now())
        );
    }

    public boolean isLegitUrlLock(MobileDevice md) {
        // Because of short-circuiting, the bookmark lookup runs only after the cheaper checks
        // pass; md must be non-null when it does.
        return isLegitAppLock() &&
                identifier.equals("com.apple.mobilesafari") &&
                !ClassroomHelper.getInstance().lookupUrlLockBookmarks(md.getId()).isEmpty();
    }

    public AppInstallationStatus getInstallationStatus() {
        return installationStatus;
    }

    public void setInstallationStatus(AppInstallationStatus status) {
        installationStatus = status;
    }

    public void update(int deviceId) {
        ClassroomHelper.getInstance().updateAppLockInfo(this, deviceId);
    }
}
