package com.pelreren.api.device;

/**
 * A computer as it is handed to plug-ins.
 */
public interface IComputerShell extends DeviceShell
{
    /**
     * A computer exposes one MAC address, where a mobile device reports Wi-Fi and Bluetooth ones.
     */
    String getMacAddress();
}
