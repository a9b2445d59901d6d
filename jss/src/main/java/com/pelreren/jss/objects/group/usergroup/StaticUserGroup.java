/*
 * Defines the static kind of user group: it swaps in the static-group privilege names, display
 * names and API resource name, and builds the dashboard link that opens a group in read mode.
 * Unlike the smart kind, the no-argument constructor does not call setSmart.
 */
package com.pelreren.jss.objects.group.usergroup;

import java.sql.ResultSet;
import java.sql.SQLException;

public class StaticUserGroup extends UserGroup
{

    public StaticUserGroup()
    {
        super();
        init();
    }

    public StaticUserGroup(ResultSet rs) throws SQLException
    {
        super(rs);
    }

    protected void init()
    {
        super.init();
        privilegeCreate = "Create Static User Groups";
        privilegeRead = "Read Static User Groups";
        privilegeUpdate = "Update Static User Groups";
        privilegeDelete = "Delete Static User Groups";

        humanReadableName = "Static User Group";
        humanReadableNamePlural = "Static User Groups";
        apiResourceName = "User Group";
    }

    @Override
    public String getDashboardObjectLink()
    {
        return "staticUserGroups.html?id=" + getID() + "&o=r";
    }
}
