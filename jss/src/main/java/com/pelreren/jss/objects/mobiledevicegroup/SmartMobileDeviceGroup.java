/*
 * Smart mobile device group type: init fills in the privilege and display names the shared base
 * uses, and the dashboard link points at the smart group page, so ID 5 gives
 * smartMobileDeviceGroups.html?id=5&o=r.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

public class SmartMobileDeviceGroup extends MobileDeviceGroup
{
    public SmartMobileDeviceGroup()
    {
        init();
    }

    @Override
    protected void init()
    {
        super.init();

        privilegeCreate = "Create Smart Mobile Device Groups";
        privilegeRead = "Read Smart Mobile Device Groups";
        privilegeUpdate = "Update Smart Mobile Device Groups";
        privilegeDelete = "Delete Smart Mobile Device Groups";

        humanReadableName = "Smart Mobile Device Group";
        humanReadableNamePlural = "Smart Mobile Device Groups";

        apiResourceName = "Mobile Device Group";
    }

    @Override
    public String getDashboardObjectLink()
    {
        return "smartMobileDeviceGroups.html?id=" + getID() + "&o=r";
    }
}
