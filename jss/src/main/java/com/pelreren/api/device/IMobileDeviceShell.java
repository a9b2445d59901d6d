package com.pelreren.api.device;

/**
 * A mobile device as it is handed to plug-ins.
 */
public interface IMobileDeviceShell extends DeviceShell
{
    /**
     * Two radio addresses here, where a computer exposes only getMacAddress.
     */
    String getWifiMacAddress();

    String getBluetoothMacAddress();

    String getImei();

    String getIcciID();
}
