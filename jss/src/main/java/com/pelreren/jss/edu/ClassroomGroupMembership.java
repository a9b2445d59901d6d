package com.pelreren.jss.edu;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A mobile device group shared with a classroom, with the serial numbers of its devices.
 */
public class ClassroomGroupMembership
{
    private int groupId;
    private String groupName;
    /**
     * A LinkedHashSet drops duplicate serial numbers and keeps insertion order. The getter returns
     * this live set, so callers add to it directly.
     */
    private final Set<String> serialNos = new LinkedHashSet<String>();

    public int getGroupId()
    {
        return groupId;
    }

    public void setGroupId(int groupId)
    {
        this.groupId = groupId;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public Set<String> getSerialNos()
    {
        return serialNos;
    }
}
