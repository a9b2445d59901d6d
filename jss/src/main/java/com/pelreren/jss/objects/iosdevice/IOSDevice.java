/*
 * Base for iOS mobile devices: both constructors defer to MobileDevice, and inflating from a shell
 * runs the parent's inflate first, then adds application certificates to this device.
 */
package com.pelreren.jss.objects.iosdevice;

import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;

import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class IOSDevice extends MobileDevice {

    public IOSDevice () {
        super();
    }

    public IOSDevice (ResultSet rs) throws SQLException {
        super(rs);
    }

    @Override
    public void inflate (MobileDeviceShell shell) {
        super.inflate(shell);
        addApplicationCertificates(this);
    }
}
