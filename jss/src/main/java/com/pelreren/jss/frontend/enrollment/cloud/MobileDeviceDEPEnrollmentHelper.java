/*
 * Mobile-device variant of the prestage enrollment helper. A UDID lookup loads the device and
 * fills in its details. A new enrollment gets an empty iOS device object. Before each update, a
 * device name taken from a mobile-device prestage replaces the device's name, and the invitation
 * reads the UDID from device.
 */
package com.pelreren.jss.frontend.enrollment.cloud;

import com.pelreren.jss.mdm.enrollment.MDMInvitationHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevice.DeviceName;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.objects.users.User;

import javax.servlet.http.HttpServletRequest;

public class MobileDeviceDEPEnrollmentHelper extends DEPEnrollmentHelper<MobileDevice> {

    public MobileDeviceDEPEnrollmentHelper(DeviceEnrollmentPrestage prestage, HttpServletRequest request) {
        super(prestage, request);
    }

    public MobileDevice getDeviceByUDID(String udid) {
        // Unlike the computer variant, device is overwritten even when the lookup returns null.
        device = MobileDeviceHelper.getDefaultInstance().getDeviceByUUID(udid);
        if (device != null) {
            MobileDeviceHelper.getInstance(device).fillMobileDeviceDetails(device);
        }
        return device;
    }

    @Override
    public MobileDevice createNewDevice() {
        // No fields are set on the new device, unlike the computer variant.
        device = new MobileIOSDevice();
        return device;
    }

    @Override
    public void updateUser(User user, LocationInformation li) {
        MobileDeviceHelper.getDefaultInstance().updateUser(getFinalObject(), user, li);
    }

    @Override
    public void aboutToUpdate() {
        // The name is set before the base aboutToUpdate runs. If the prestage is not a
        // MobileDevicePrestage or no name is returned, the device's current name is kept.
        DeviceName dn = getDeviceName();
        if (dn != null) {
            device.setDeviceName(dn);
        }

        super.aboutToUpdate();
    }

    private DeviceName getDeviceName() {
        DeviceName dn = null;
        if (getPrestage() instanceof MobileDevicePrestage) {
            MobileDevicePrestage mdp = (MobileDevicePrestage) getPrestage();
            // The current device is passed so the prestage helper can pick the next name for it.
            dn = MobileDevicePrestageHelper.getNextMobileDeviceName(mdp, device);
        }
        return dn;
    }

    @Override
    public String getEnrollmentInvitation() {
        return MDMInvitationHelper.createInvitationForUUID(device.getUdid());
    }
}
