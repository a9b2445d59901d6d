package com.pelreren.jss.edu;

import com.pelreren.jss.objects.users.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an education profile needs to know about one classroom a device takes part in: its
 * beacon, its teachers and students, and its device groups keyed by group ID.
 */
public class ClassroomMembership
{
    private int classroomId;
    private int beaconId;
    private String classroomName;
    /**
     * These collections are created once and returned live by their getters, so callers fill them
     * in place. The teacher and student lists keep duplicates.
     */
    private final List<User> teachers = new ArrayList<User>();
    private final List<User> students = new ArrayList<User>();
    /**
     * Keyed by group ID, so adding a group under an existing ID replaces the earlier one. HashMap
     * iteration order is not defined.
     */
    private final Map<Integer, ClassroomGroupMembership> deviceGroups = new HashMap<Integer, ClassroomGroupMembership>();

    public int getClassroomId()
    {
        return classroomId;
    }

    public void setClassroomId(int classroomId)
    {
        this.classroomId = classroomId;
    }

    public int getBeaconId()
    {
        return beaconId;
    }

    public void setBeaconId(int beaconId)
    {
        this.beaconId = beaconId;
    }

    public String getClassroomName()
    {
        return classroomName;
    }

    public void setClassroomName(String classroomName)
    {
        this.classroomName = classroomName;
    }

    public List<User> getTeachers()
    {
        return teachers;
    }

    public List<User> getStudents()
    {
        return students;
    }

    public Map<Integer, ClassroomGroupMembership> getDeviceGroups()
    {
        return deviceGroups;
    }
}
