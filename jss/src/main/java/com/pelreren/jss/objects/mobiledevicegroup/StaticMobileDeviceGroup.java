/*
 * Static mobile device group type: init sets static privilege and display names but keeps the same
 * API resource name as smart groups, and the dashboard link for ID 5 is
 * staticMobileDeviceGroups.html?id=5&o=r.
 */
package com.pelreren.jss.objects.mobiledevicegroup;

public class StaticMobileDeviceGroup extends MobileDeviceGroup
{
    public StaticMobileDeviceGroup()
    {
        init();
    }

    @Override
    protected void init()
    {
        super.init();

        privilegeCreate = "Create Static Mobile Device Groups";
        privilegeRead = "Read Static Mobile Device Groups";
        privilegeUpdate = "Update Static Mobile Device Groups";
        privilegeDelete = "Delete Static Mobile Device Groups";

        humanReadableName = "Static Mobile Device Group";
        humanReadableNamePlural = "Static Mobile Device Groups";

        apiResourceName = "Mobile Device Group";
    }

    @Override
    public String getDashboardObjectLink()
    {
        return "staticMobileDeviceGroups.html?id=" + getID() + "&o=r";
    }
}
