/*
 * Pairs each invitation type with a fixed integer code. typeForValue and typeForName fall back to
 * URL when nothing matches.
 */
package com.pelreren.jss.objects.mobiledeviceinvitation;

public enum MobileDeviceInvitationType
{
    URL(0),
    EMAIL(1),
    COMM(2),
    CONFIGURATOR(3);
    private int value;

    MobileDeviceInvitationType(int typeValue)
    {
        value = typeValue;
    }

    public int getValue()
    {
        return value;
    }

    //<editor-fold defaultstate="collapsed" desc="Code pattern for the static 'lookup' method.">
    public static MobileDeviceInvitationType typeForValue(int i)
    {
        // URL is the default, so an unknown code such as 7 maps to URL, just as a real 0 does.
        MobileDeviceInvitationType type = URL;
        for (MobileDeviceInvitationType t : MobileDeviceInvitationType.values())
        {
            if (t.getValue() == i)
            {
                type = t;
                break;
            }
        }
        return type;
    }

    public static MobileDeviceInvitationType typeForName(String s)
    {
        // Matches the exact constant name, so "EMAIL" gives EMAIL, but "email" or null falls back
        // to URL.
        MobileDeviceInvitationType type = URL;
        for (MobileDeviceInvitationType t : MobileDeviceInvitationType.values())
        {
            if (t.name().equals(s))
            {
                type = t;
                break;
            }
        }
        return type;
    }
//</editor-fold>
}
