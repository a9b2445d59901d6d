/*
 * Helper typed to static groups; the no-argument constructor hands a new StaticMobileDeviceGroup
 * to the shared helper base.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

public class StaticMobileDeviceGroupHelper extends MobileDeviceGroupHelper<StaticMobileDeviceGroup>
{
    public StaticMobileDeviceGroupHelper()
    {
        this(new StaticMobileDeviceGroup());
    }

    public StaticMobileDeviceGroupHelper(StaticMobileDeviceGroup group)
    {
        super(group);
    }
}
