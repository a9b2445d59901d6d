/*
 * Maps invitation status strings to enum constants. A static lookup keyed by each constant's
 * lowercase text lets typeForValue fall back to NONE for unknown input.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum MobileDeviceInvitationStatus
{
    NONE(""),
    FAILED("failed"),
    ACCEPTED("accepted"),
    PENDING("pending");

    //<editor-fold defaultstate="collapsed" desc="Code pattern for the static 'lookup' method.">
    private static final Map<String, MobileDeviceInvitationStatus> lookup = new HashMap<String, MobileDeviceInvitationStatus>();

    static
    {
        for (MobileDeviceInvitationStatus mds : EnumSet.allOf(MobileDeviceInvitationStatus.class))
        {
            // Keys are the lowercase values returned by toString, so the map holds four entries,
            // including "" for NONE.
            lookup.put(mds.toString(), mds);
        }
    }

    private String value;

    MobileDeviceInvitationStatus(String status)
    {
        value = status;
    }

    @Override
    public String toString()
    {
        return value;
    }

    /**
     * Overloads equals rather than overriding it. FAILED.equals("FAILED") is true even though
     * typeForValue("FAILED") gives NONE.
     */
    public boolean equals(String s)
    {
        return value.equalsIgnoreCase(s);
    }

    /**
     * The lookup is an exact, case-sensitive map get. Null or unknown text gives NONE.
     */
    public static MobileDeviceInvitationStatus typeForValue(String s)
    {
        MobileDeviceInvitationStatus type = lookup.get(s);
        if (type == null)
        {
            type = NONE;
        }
        return type;
    }
}
//</editor-fold>
