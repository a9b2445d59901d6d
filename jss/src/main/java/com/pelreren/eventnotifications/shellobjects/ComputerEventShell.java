/*
 * Holds one computer's identity, hardware, OS and assigned-user details as a mutable bean that an
 * event can carry as its subject. Nothing is set at construction: callers fill it field by field
 * through the setters, and readers get back exactly what was stored. No setter checks or changes
 * its input, so null, empty or malformed strings pass straight through. The object is not
 * synchronized, so it should be fully filled before other threads read it.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A computer as events describe it.
 */
public class ComputerEventShell implements JAMFEventObject
{
    /**
     * Each string field stays null until its setter runs, and its getter then returns null rather
     * than an empty string.
     */
    private String udid;
    private String deviceName;
    private String model;
    /**
     * The two MAC address fields are kept separately; nothing here checks their format or that
     * they differ.
     */
    private String macAddress;
    private String alternateMacAddress;
    /**
     * Serial number, OS version and OS build are stored as given strings; no version parsing or
     * comparison happens in this class.
     */
    private String serialNumber;
    private String osVersion;
    private String osBuild;
    /**
     * The assigned user's directory id is free text, unlike the numeric jssID below.
     */
    private String userDirectoryID;
    private String username;
    private String realName;
    private String emailAddress;
    private String phone;
    private String position;
    private String department;
    private String building;
    private String room;
    /**
     * A primitive int, so an id that was never set reads as 0 and cannot be told apart from a real
     * 0.
     */
    private int jssID;

    public String getUdid()
    {
        return udid;
    }

    public void setUdid(String udid)
    {
        this.udid = udid;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getModel()
    {
        return model;
    }

    public void setModel(String model)
    {
        this.model = model;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    public String getAlternateMacAddress()
    {
        return alternateMacAddress;
    }

    public void setAlternateMacAddress(String alternateMacAddress)
    {
        this.alternateMacAddress = alternateMacAddress;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getOsVersion()
    {
        return osVersion;
    }

    public void setOsVersion(String osVersion)
    {
        this.osVersion = osVersion;
    }

    public String getOsBuild()
    {
        return osBuild;
    }

    public void setOsBuild(String osBuild)
    {
        this.osBuild = osBuild;
    }

    public String getUserDirectoryID()
    {
        return userDirectoryID;
    }

    public void setUserDirectoryID(String userDirectoryID)
    {
        this.userDirectoryID = userDirectoryID;
    }

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getRealName()
    {
        return realName;
    }

    public void setRealName(String realName)
    {
        this.realName = realName;
    }

    public String getEmailAddress()
    {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress)
    {
        this.emailAddress = emailAddress;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public String getPosition()
    {
        return position;
    }

    public void setPosition(String position)
    {
        this.position = position;
    }

    public String getDepartment()
    {
        return department;
    }

    public void setDepartment(String department)
    {
        this.department = department;
    }

    public String getBuilding()
    {
        return building;
    }

    public void setBuilding(String building)
    {
        this.building = building;
    }

    public String getRoom()
    {
        return room;
    }

    public void setRoom(String room)
    {
        this.room = room;
    }

    public int getJssID()
    {
        return jssID;
    }

    /**
     * Accepts any int, negatives included; nothing here ties the value to an existing record.
     */
    public void setJssID(int jssID)
    {
        this.jssID = jssID;
    }
}
