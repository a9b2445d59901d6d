package com.pelreren.jss.objects.classroom;

import com.pelreren.VersionUtils;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;

import java.util.List;

/**
 * An app that comes with Apple's operating system, as listed in the built-in apps configuration
 * files (JSON): its bundle id and name, and, for iOS apps, from which OS version and on which
 * kinds of device (model names such as "iPad") it is there. A missing version or model list
 * means every version or every device.
 */
public class AppleBuiltInApp {

    private String bundleId;
    private String appName;
    private String minimumOSVersion;
    private List<String> models;

    public String getBundleId() {
        return bundleId;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * A device whose OS version cannot be compared counts as having the app.
     */
    public boolean isInstalledOn(MobileIOSDevice mobileDevice) {
        if (minimumOSVersion != null && !minimumOSVersion.isEmpty()
                && !VersionUtils.isVersionGreaterThanOrEqual(minimumOSVersion, mobileDevice.getOperatingSystemVersion(), true)) {
            return false;
        }
        // This check comes after the version check, so a device below the minimum is excluded
        // whatever its model.
        if (models == null || models.isEmpty()) {
            return true;
        }
        // Models match as case-insensitive substrings, so "iPad" also matches "iPad Pro". A device
        // with no model matches only an empty model entry.
        String deviceModel = mobileDevice.getModel() == null ? "" : mobileDevice.getModel().toLowerCase();
        for (String model : models) {
            if (deviceModel.contains(model.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
}
