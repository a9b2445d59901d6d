/*
 * Maps invitation types to stored integer codes and back; both lookups fall back to URL when
 * nothing matches, so an unknown value such as 7, or a null or lower-case name such as "email",
 * yields URL.
 */
package com.pelreren.jss.objects.volumepurchaseprograminvitation;

public enum VPPInvitationType
{
    URL(0), EMAIL(1);

    private int value;

    VPPInvitationType(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public static VPPInvitationType typeForValue(int value)
    {
        VPPInvitationType type = URL;

        for(VPPInvitationType t : VPPInvitationType.values())
        {
            if(t.getValue() == value)
            {
                type = t;
                break;
            }
        }

        return type;
    }

    public static VPPInvitationType typeForName(String name)
    {
        VPPInvitationType type = URL;

        for(VPPInvitationType t : VPPInvitationType.values())
        {
            if(t.name().equals(name))
            {
                type = t;
                break;
            }
        }

        return type;
    }
}
