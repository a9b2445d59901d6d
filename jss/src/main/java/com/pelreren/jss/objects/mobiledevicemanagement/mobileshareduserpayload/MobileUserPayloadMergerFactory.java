/*
 * Maps a payload type identifier to a new merger: restrictions for the application access type,
 * home screen layout for the layout type, and null for anything else.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.mobileshareduserpayload;

public class MobileUserPayloadMergerFactory {

    private MobileUserPayloadMergerFactory() {
        super();
        // should not be used (utility class)
    }

    public static MobileUserPayloadMerger getPayloadMergerForType(String payloadType) {
        // A null payloadType throws NullPointerException here; callers treat a null return as an
        // unsupported type.
        if (payloadType.equals("com.apple.applicationaccess")) {
            return new RestrictionsUserPayloadMerger();
        }

        if (payloadType.equals("com.apple.homescreenlayout")) {
            return new HomeScreenLayoutPayloadMerger();
        }

        return null;
    }

}
