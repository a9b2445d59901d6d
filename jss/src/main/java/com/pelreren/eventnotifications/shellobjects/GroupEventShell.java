/*
 * Describes a group as a mutable bean holding a numeric id, a name, and flags for whether it is a
 * smart group and whether it holds computers; setters store values unchecked.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A computer or mobile device group as events describe it.
 */
public class GroupEventShell implements JAMFEventObject
{
    private int jssid;
    private String name;
    private boolean smartGroup;
    /**
     * Both flags default to false, so a shell whose flags were never set reads as a non-smart,
     * non-computer group.
     */
    private boolean computer;

    public int getJSSID()
    {
        return jssid;
    }

    public void setJSSID(int jssid)
    {
        this.jssid = jssid;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public boolean isSmartGroup()
    {
        return smartGroup;
    }

    public void setSmartGroup(boolean smartGroup)
    {
        this.smartGroup = smartGroup;
    }

    public boolean isComputer()
    {
        return computer;
    }

    public void setComputer(boolean computer)
    {
        this.computer = computer;
    }
}
