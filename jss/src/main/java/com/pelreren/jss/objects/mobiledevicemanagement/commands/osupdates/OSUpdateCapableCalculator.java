/*
 * Decides which Apple-managed devices may receive OS update commands, and filters lists down to
 * those devices.
 */
package com.pelreren.jss.objects.mobiledevicemanagement.commands.osupdates;

import com.google.common.collect.Lists;
import com.pelreren.jss.frontend.enrollment.EnrollmentAssociationHelper;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;

import java.util.List;

public class OSUpdateCapableCalculator {

    public <T extends ManagementShell & AppleMDMCapable> List<AppleMDMCapable> getCapableDevices(List<T> devices) {
        // Builds a new list that keeps input order and leaves the given list unchanged.
        List<AppleMDMCapable> filteredDevices = Lists.newArrayList();
        for (T device : devices) {
            if (isDeviceOSUpdateCapable(device)) {
                filteredDevices.add(device);
            }
        }

        return filteredDevices;
    }

    public <T extends ManagementShell & AppleMDMCapable> boolean isDeviceOSUpdateCapable(T device) {
        Object enrollment = EnrollmentAssociationHelper.readAssociation(device);
        // A device counts as prestage-enrolled only when its enrollment association is a
        // DeviceEnrollmentPrestage; a missing association gives false.
        boolean depEnrolled = enrollment != null && enrollment instanceof DeviceEnrollmentPrestage;
        if (device instanceof MobileDevice) {
            MobileDevice d = ((MobileDevice)device);
            // Mobile devices also need iOS 9 or later and must be managed and supervised;
            // computers need OS version 10.11.0 or later and must be managed, with no supervision
            // check.
            return depEnrolled && d.isIosVersionAtLeast(MobileDeviceOS.iOS9) && d.isManaged() && device.isSupervised();
        } else if (device instanceof Computer) {
            Computer c = ((Computer)device);
            return depEnrolled && c.isOperatingSystemVersionGreaterThanOrEqual("10.11.0") && device.isManaged();
        }

        // Any other device type is never capable.
        return false;
    }
}
