/*
 * Pairs each self-service login level with a display label and a stored integer, turns stored
 * integers back into levels, and builds select options from every level in declaration order.
 */
package com.pelreren.jss.objects.mobiledevicemanagementframework;

import com.pelreren.jss.frontend.InputField;

import java.util.Arrays;
import java.util.List;

public enum MobileDeviceSelfServiceLoginLevel
{
    NotRequired("No login", 0),
    Anonymous("Allow users to log in to the login menu", 1),
    Required("Require login with an LDAP account or a JSS user account", 2);

    private String key;
    private int value;

    private MobileDeviceSelfServiceLoginLevel(String key, int value)
    {
        this.key = key;
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public String getKey()
    {
        return key;
    }

    public static MobileDeviceSelfServiceLoginLevel getSelfServiceLoginLevelFromDBValue(int value)
    {
        List<MobileDeviceSelfServiceLoginLevel> values = Arrays.asList(MobileDeviceSelfServiceLoginLevel.values());
        // The lookup goes by position in declaration order, so it relies on each constant's value
        // matching its ordinal (0, 1, 2). For example, 2 gives Required, and a value outside 0 to
        // 2 throws IndexOutOfBoundsException.
        return values.get(value);
    }

    public static InputField.SelectOptions getOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (MobileDeviceSelfServiceLoginLevel level : MobileDeviceSelfServiceLoginLevel.values())
        {
            options.addOption(level.getValue(), level.getKey());
        }
        return options;
    }
}
