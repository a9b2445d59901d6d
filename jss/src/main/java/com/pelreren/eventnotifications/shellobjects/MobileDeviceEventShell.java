/*
 * Holds one mobile device's identity, model, OS, network and radio identifiers and assigned-user
 * details as a mutable bean that an event carries as its subject. Callers fill it through the
 * setters after construction, and readers get the stored values back unchanged; no setter
 * validates or normalizes its input. Unlike the computer shell, it holds no contact or location
 * fields other than the room.
 */
package com.pelreren.eventnotifications.shellobjects;

import com.pelreren.eventnotifications.eventobjects.JAMFEventObject;

/**
 * A mobile device as events describe it.
 */
public class MobileDeviceEventShell implements JAMFEventObject
{
    private String udid;
    private String deviceName;
    /**
     * model and modelDisplay are independent strings; neither is derived from the other, so
     * callers must set both.
     */
    private String model;
    private String modelDisplay;
    private String serialNumber;
    /**
     * version and osVersion are also separate fields with no link between them here; this class
     * does not decide which one a reader should use.
     */
    private String version;
    private String osVersion;
    private String osBuild;
    private String wifiMacAddress;
    private String bluetoothMacAddress;
    /**
     * The radio identifiers are plain strings with no format or checksum check, and they stay null
     * wherever no setter is called.
     */
    private String imei;
    private String icciID;
    /**
     * Free-text directory id of the assigned user, separate from username.
     */
    private String userDirectoryID;
    private String username;
    private String room;
    /**
     * Defaults to 0 when never set, since it is a primitive int, so 0 cannot be told apart from
     * unset.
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

    public String getModelDisplay()
    {
        return modelDisplay;
    }

    public void setModelDisplay(String modelDisplay)
    {
        this.modelDisplay = modelDisplay;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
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

    public String getWifiMacAddress()
    {
        return wifiMacAddress;
    }

    public void setWifiMacAddress(String wifiMacAddress)
    {
        this.wifiMacAddress = wifiMacAddress;
    }

    public String getBluetoothMacAddress()
    {
        return bluetoothMacAddress;
    }

    public void setBluetoothMacAddress(String bluetoothMacAddress)
    {
        this.bluetoothMacAddress = bluetoothMacAddress;
    }

    public String getImei()
    {
        return imei;
    }

    public void setImei(String imei)
    {
        this.imei = imei;
    }

    public String getIcciID()
    {
        return icciID;
    }

    public void setIcciID(String icciID)
    {
        this.icciID = icciID;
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

    public void setJssID(int jssID)
    {
        this.jssID = jssID;
    }
}
