/*
 * Classifies a model identifier string into a device family by case-insensitive substring match.
 */
package com.pelreren.jss.objects.classroom;

import com.pelreren.jss.utils.StringUtils;

public enum  IOSDeviceFamily {
    IPHONE, IPAD, UNKNOWN;

    /**
     * Identifiers containing "ipod" or "iphone" map to IPHONE; this is tested before "ipad".
     * "iPad6,11" gives IPAD, while blank or unmatched input gives UNKNOWN.
     */
    public static IOSDeviceFamily valueFromModel(String modelIdentifier) {
        IOSDeviceFamily result = UNKNOWN;
        if (StringUtils.isNotBlank(modelIdentifier)) {
            if (modelIdentifier.toLowerCase().contains("ipod") || modelIdentifier.toLowerCase().contains("iphone")) {
                result = IPHONE;
            } else if (modelIdentifier.toLowerCase().contains("ipad")) {
                result = IPAD;
            }
        }
        return result;
    }
}
