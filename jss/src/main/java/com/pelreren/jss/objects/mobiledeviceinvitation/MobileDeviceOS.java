/*
 * Lists the device OS options an invitation can target. Each option has a display string and a
 * build prefix. A static lookup keyed by the display string lets typeForValue turn text back into
 * a constant, falling back to NONE.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import com.pelreren.jss.objects.mobiledeviceenrollmentprofile.DeviceOS;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MobileDeviceOS implements DeviceOS
{
    /**
     * NONE and ANDROID both have an empty build prefix, and NONE also has an empty display string.
     */
    NONE("", ""),
    ANDROID("ANDROID",""),
    iOS4("iOS 4", "8"),
    iOS5("iOS 5", "9"),
    iOS6("iOS 6", "10"),
    iOS7("iOS 7", "11"),
    iOS8("iOS 8", "12"),
    iOS9("iOS 9", "13"),
    iOS10("iOS 10", "14"),
    ;

    //<editor-fold defaultstate="collapsed" desc="Code pattern for the static 'lookup' method.">
    private static final Map<String, MobileDeviceOS> lookup = new HashMap<String, MobileDeviceOS>();

    static
    {
        for (MobileDeviceOS mds : EnumSet.allOf(MobileDeviceOS.class))
        {
            // Keys are display strings such as "iOS 7", not constant names such as iOS7.
            lookup.put(mds.toString(), mds);
        }
    }

    private String version;
    private String buildPrefix;

    MobileDeviceOS(String version, String buildPrefix)
    {
        this.version = version;
        this.buildPrefix = buildPrefix;
    }

    @Override
    public String toString()
    {
        return version;
    }

    /**
     * Overloads equals with a case-insensitive compare, while typeForValue is case-sensitive, so
     * "ios 7" matches iOS7 here but gives NONE there.
     */
    public boolean equals(String s)
    {
        return version.equalsIgnoreCase(s);
    }

    public static MobileDeviceOS typeForValue(String s)
    {
        // Null or unknown text, such as "iOS 11", gives NONE.
        MobileDeviceOS type = lookup.get(s);
        if (type == null)
        {
            type = NONE;
        }
        return type;
    }
//</editor-fold>

    @Override
    public String getValue()
    {
        // Returns the same display string as toString, so both methods give the lookup key.
        return version;
    }

    public String getBuildPrefix()
    {
        return buildPrefix;
    }
}
