/*
 * Helper typed to smart groups; the no-argument constructor hands a new SmartMobileDeviceGroup to
 * the shared helper base.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

public class SmartMobileDeviceGroupHelper extends MobileDeviceGroupHelper<SmartMobileDeviceGroup>
{
    public SmartMobileDeviceGroupHelper()
    {
        this(new SmartMobileDeviceGroup());
    }

    public SmartMobileDeviceGroupHelper(SmartMobileDeviceGroup t)
    {
        super(t);
    }
}
