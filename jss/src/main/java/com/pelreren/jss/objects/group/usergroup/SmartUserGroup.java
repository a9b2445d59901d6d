/*
 * Defines the smart kind of user group: it swaps in the smart-group privilege names, display names
 * and API resource name, marks new instances as smart, and builds the dashboard link that opens a
 * group in read mode.
 */
package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;

public class SmartUserGroup extends UserGroup
{

    public SmartUserGroup()
    {
        super();
        // init runs after super() and calls super.init() first, so the smart-group strings set
        // here replace whatever the parent's init set.
        this.init();
        this.setSmart(true);
    }

    /**
     * Builds from a database row through the parent constructor only; neither init nor setSmart is
     * called here.
     */
    public SmartUserGroup(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    protected void init()
    {
        super.init();
        privilegeCreate = "Create Smart User Groups";
        privilegeRead = "Read Smart User Groups";
        privilegeUpdate = "Update Smart User Groups";
        privilegeDelete = "Delete Smart User Groups";

        humanReadableName = "Smart User Group";
        humanReadableNamePlural = "Smart User Groups";
        apiResourceName = "User Group";
    }

    @Override
    public String getDashboardObjectLink()
    {
        return "smartUserGroups.html?id=" + getID() + "&o=r";
    }
}
