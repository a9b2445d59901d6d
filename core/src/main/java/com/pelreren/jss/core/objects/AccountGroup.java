/*
 * Plain holder of one account group, filled only through setters: its ID, name, access and
 * privilege level names, privilege names, site ID and member user IDs. The lists are kept as the
 * references passed in.
 */
package com.pelreren.jss.core.objects;

import java.util.List;

/**
 * An account group: its access and privilege levels, privileges, site and member accounts.
 */
public class AccountGroup
{
    private int ID;
    private String name;
    private String accessLevelName;
    private String privilegeLevelName;
    private List<String> privileges;
    /**
     * An unset siteID stays 0, unlike the -1 that Site and Account start with for no site.
     */
    private int siteID;
    private List<Integer> memberUserIDs;

    public void setID( int ID )
    {
        this.ID = ID;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setAccessLevelName( String accessLevelName )
    {
        this.accessLevelName = accessLevelName;
    }

    public void setPrivilegeLevelName( String privilegeLevelName )
    {
        this.privilegeLevelName = privilegeLevelName;
    }

    public void setPrivileges( List<String> privileges )
    {
        this.privileges = privileges;
    }

    public void setSiteID( int siteID )
    {
        this.siteID = siteID;
    }

    public void setMemberUserIDs( List<Integer> memberUserIDs )
    {
        this.memberUserIDs = memberUserIDs;
    }
}
