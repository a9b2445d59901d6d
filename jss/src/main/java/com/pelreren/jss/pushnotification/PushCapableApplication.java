/*
 * Maps each push-capable app build to a fixed integer and back. The constants carry values -2 to
 * 1, and a static HashMap built from them gives reverse lookup by value, which fromValue and
 * fromComm both use. getValues and getTypes expose that map's keys and values.
 */
package com.pelreren.jss.pushnotification;

import com.pelreren.communication.beans.AppBuild;

import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum PushCapableApplication {

    ANDROID_AGENT                   (-2),
    IOS_SELF_SERVICE_APPSTORE       (-1),
    IOS_SELF_SERVICE_ENTERPRISE     (0),
    IOS_SELF_SERVICE_DEVELOPER      (1);

    /**
     * Enum constants are created before static fields are initialized, so getLookupMap can iterate
     * all four constants here.
     */
    private static final Map<Integer, PushCapableApplication> lookup = getLookupMap();

    private static Map<Integer, PushCapableApplication> getLookupMap() {
        Map<Integer, PushCapableApplication> tempLookup = new HashMap<Integer, PushCapableApplication>();
        for (PushCapableApplication enumVal : EnumSet.allOf(PushCapableApplication.class)) {
            // Values are distinct, so no constant overwrites another in the map.
            tempLookup.put(enumVal.getValue(), enumVal);
        }
        return tempLookup;
    }

    private Integer value;

    PushCapableApplication(Integer value) {
        this.value = value;
    }

    public static Set<Integer> getValues() {
        // Returns the map's key set view itself, not a copy.
        return lookup.keySet();
    }

    public static Collection<PushCapableApplication> getTypes() {
        return lookup.values();
    }

    public Integer getValue() {
        return value;
    }

    public static PushCapableApplication fromValue(Integer value) {
        // Returns null for any integer with no constant, e.g. 2 or 5, and for null.
        return lookup.get(value);
    }

    public static PushCapableApplication fromComm(AppBuild commBuildType) {
        // Looks up by the integer AppBuild.value() returns, so a null commBuildType throws
        // NullPointerException and an unmatched value gives null.
        return fromValue(commBuildType.value());
    }

}
