/*
 * Plain mutable record of one account: its ID, name, email, group membership IDs, current site,
 * available sites, and the timezone, locale, date format, privileges and level names resolved for
 * it. Each setter stores the reference it is given, and the getter returns that same reference, so
 * lists and maps are shared with the caller rather than copied. The nested Identifier carries
 * nothing but a fixed account ID.
 */
package com.pelreren.jss.core.objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An account as the services see it: its name, ID, group memberships, current site and the
 * privileges and preferences the server resolved for it.
 */
public class Account
{
    /**
     * Names a stored account by its ID, for lookups that start from neither a name nor an
     * IAccount.
     */
    public static class Identifier
    {
        /**
         * Final and set only by the constructor, so an Identifier never changes after it is
         * created.
         */
        private final int id;

        public Identifier( int id )
        {
            this.id = id;
        }

        public int getID()
        {
            return id;
        }
    }

    private int ID;
    private String name;
    private String email;
    private boolean isMultiSiteAdmin;
    /**
     * Starts as an empty list, so getGroupMembershipIDs works before any setter call;
     * setGroupMembershipIDs swaps in the caller's list itself, which may be fixed-size, as
     * Arrays.asList is in the token test.
     */
    private List<Integer> groupMembershipIDs = new ArrayList<Integer>();
    /**
     * -1 until a site is chosen, as for the stored account.
     */
    private int currentSiteID = -1;
    private List<Site> availableSites;
    private String timezoneRegionName;
    private Locale languageLocale;
    private String dateFormatPattern;
    /**
     * Maps a site ID to the privilege names held on that site; null until setPrivilegesBySiteID is
     * called.
     */
    private Map<Integer, List<String>> privilegesBySiteID;
    private List<String> privileges;
    private String privilegeLevelName;
    private String accessLevelName;
    private String localTimezoneID;

    public int getID()
    {
        return ID;
    }

    public void setID( int ID )
    {
        this.ID = ID;
    }

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public void setEmail( String email )
    {
        this.email = email;
    }

    public void setIsMultiSiteAdmin( boolean isMultiSiteAdmin )
    {
        this.isMultiSiteAdmin = isMultiSiteAdmin;
    }

    /**
     * Returns the live list, so adding to it changes this account.
     */
    public List<Integer> getGroupMembershipIDs()
    {
        return groupMembershipIDs;
    }

    public void setGroupMembershipIDs( List<Integer> groupMembershipIDs )
    {
        this.groupMembershipIDs = groupMembershipIDs;
    }

    public int getCurrentSiteID()
    {
        return currentSiteID;
    }

    public void setCurrentSiteID( int currentSiteID )
    {
        this.currentSiteID = currentSiteID;
    }

    public void setAvailableSites( List<Site> availableSites )
    {
        this.availableSites = availableSites;
    }

    public void setTimezoneRegionName( String timezoneRegionName )
    {
        this.timezoneRegionName = timezoneRegionName;
    }

    public void setLanguageLocale( Locale languageLocale )
    {
        this.languageLocale = languageLocale;
    }

    public void setDateFormatPattern( String dateFormatPattern )
    {
        this.dateFormatPattern = dateFormatPattern;
    }

    public void setPrivilegesBySiteID( Map<Integer, List<String>> privilegesBySiteID )
    {
        this.privilegesBySiteID = privilegesBySiteID;
    }

    public void setPrivileges( List<String> privileges )
    {
        this.privileges = privileges;
    }

    public void setPrivilegeLevelName( String privilegeLevelName )
    {
        this.privilegeLevelName = privilegeLevelName;
    }

    public void setAccessLevelName( String accessLevelName )
    {
        this.accessLevelName = accessLevelName;
    }

    public void setLocalTimezoneID( String localTimezoneID )
    {
        this.localTimezoneID = localTimezoneID;
    }
}
