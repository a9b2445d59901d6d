/*
 * Holds how a mobile device's name is controlled: a naming mode, the name text and a naming
 * pattern. determineDeviceName chooses the name text by mode and, for FixedField, uses
 * DeviceNameSingleField to read the serial number or UDID from the device. The ResultSet
 * constructor rebuilds the mode and name from the device_name_type and managed_device_name
 * columns.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.ManagementShell;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DeviceName {
    private static final Logger jamfLog = Logger.getLogger(DeviceName.class);
    public static final int MAX_PATTERN_VALUES = 2;

    public DeviceName() {

    }

    /**
     * If reading or mapping device_name_type fails, the error is logged and the default
     * UserManaged mode stays, because the field initializers below run before this body. A code
     * with no matching type sets null rather than throwing.
     */
    public DeviceName(ResultSet rs) throws SQLException {
        try {
            deviceNameType = DeviceNameType.fromValue(rs.getInt("device_name_type"));
        } catch (Exception e) {
            jamfLog.error(e, e);
        }
        deviceNameValue = rs.getString("managed_device_name");
    }

    public DeviceName(DeviceNameType deviceNameType, String deviceNameValue) {
        this.deviceNameType = deviceNameType;
        this.deviceNameValue = deviceNameValue;
    }

    public DeviceName(DeviceNameType deviceNameType, String deviceNameValue, DeviceNamePattern deviceNamePattern) {
        this.deviceNameType = deviceNameType;
        this.deviceNameValue = deviceNameValue;
        this.deviceNamePattern = deviceNamePattern;
    }

    /**
     * These are declared after the constructors but still run before any constructor body, so they
     * are the defaults the shorter constructors keep.
     */
    private DeviceNameType deviceNameType = DeviceNameType.UserManaged;
    private String deviceNameValue = "";

    private DeviceNamePattern deviceNamePattern = new DeviceNamePattern();

    public DeviceNameType getDeviceNameType() {
        return deviceNameType;
    }

    public void setDeviceNameType(DeviceNameType deviceNameType) {
        this.deviceNameType = deviceNameType;
    }

    public String getDeviceNameValue() {
        return deviceNameValue;
    }

    public void setDeviceNameValue(String deviceNameValue) {
        this.deviceNameValue = deviceNameValue;
    }

    public DeviceNamePattern getDeviceNamePattern() {
        return deviceNamePattern;
    }

    public void setDeviceNamePattern(DeviceNamePattern deviceNamePattern) {
        this.deviceNamePattern = deviceNamePattern;
    }

    /**
     * Example: FixedField with "1" maps to UDID and returns the device's UDID. Text that is not a
     * number, or an unknown code such as "9" (fromValue gives null, so the call throws), is
     * swallowed and falls through to the device's own name, as UserManaged and SetOnce always do.
     */
    public static DeviceName determineDeviceName(DeviceNameType deviceNameType, String deviceName, ManagementShell device) {
        switch (deviceNameType) {
            case AdminManaged:
                return new DeviceName(deviceNameType, deviceName);
            case FixedField:
                try {
                    DeviceNameSingleField deviceNameSingleField = DeviceNameSingleField.fromValue(Integer.parseInt(deviceName));
                    return new DeviceName(deviceNameType, deviceNameSingleField.getFieldValue(device));
                } catch (Exception ignored) { }
        }
        return new DeviceName(deviceNameType, device.getName());
    }
}
