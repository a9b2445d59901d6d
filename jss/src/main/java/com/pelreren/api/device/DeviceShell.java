package com.pelreren.api.device;

/**
 * A managed device as it is handed to plug-ins, such as SCEP challenge creators.
 */
public interface DeviceShell
{
    /**
     * Plug-ins only read a device through this interface; it offers no setters.
     */
    String getDeviceName();

    String getUdid();

    String getSerialNumber();

    String getModel();

    String getModelDisplay();

    String getProduct();

    String getVersion();

    String getOsVersion();

    String getOsBuild();

    String getUserDirectoryID();

    String getRoom();
}
