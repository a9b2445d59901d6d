package com.pelreren.jss.objects.mobileiosdevice;

import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.iosdevice.IOSDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceInstalledProfile;
import com.pelreren.jss.objects.mobiledevicemanagement.AppStoreRestrictionCalculator;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MobileIOSDevice extends IOSDevice
{
    public MobileIOSDevice()
    {

    }

    /**
     * Creates a new MobileDevice object from database and fills it with database values
     *
     * @param rs ResultSet with database values
     * @throws SQLException
     */
    public MobileIOSDevice(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    @Override
    protected void init()
    {
        super.init();
    }

    @Override
    public int getObjectID()
    {
        // Fixed object type ID for this device kind; changing it changes how these objects are
        // identified elsewhere.
        return ObjectConstants.TYPE_MOBILE_DEVICE;
    }


    /**
     * Check if the device has the App Store Restriction configuration profile installed.
     */
    public boolean isAppStoreRestricted()
    {
        // check the installed profiles for the restriction
        for(MobileDeviceInstalledProfile profile: this.getInstalledConfigurationProfiles())
        {
            // The match ignores case, so an identifier differing only in letter case still counts
            // as the restriction profile.
            if(profile.getIdentifier().equalsIgnoreCase("com.pelreren.applicationaccess.restrictappstore.profile"))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if the device is currently in scope of app store restriction
     */
    public boolean isRequiresAppStoreRestriction()
    {
        // A new calculator is built on every call, so the answer reflects current scope rather
        // than anything cached on the device.
        AppStoreRestrictionCalculator appStoreCalculator = new AppStoreRestrictionCalculator();
        return appStoreCalculator.isAppStoreRestrictionRequired(this);
    }
}
