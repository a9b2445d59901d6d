/*
 * Builds or finds the computer record for a prestage enrollment, using the serial number, OS build
 * and product identifier read from the device data when the helper is constructed. Existing
 * computers are found by UDID and reloaded in detailed form. New ones get computer access rights,
 * the stored identifiers and a name built from the serial. create and update wrap the base steps
 * with computer-specific work. The invitation reads the UDID from device, so a lookup or creation
 * must have set it first.
 */
package com.pelreren.jss.frontend.enrollment.cloud;

import com.pelreren.jss.mdm.enrollment.MDMInvitationHelper;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMAccessRights;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentPrestage;
import com.pelreren.jss.objects.users.User;

import javax.servlet.http.HttpServletRequest;

public class ComputerDEPEnrollmentHelper extends DEPEnrollmentHelper<Computer> {

    String serialNumber;
    String osBuild;
    String productType;

    public ComputerDEPEnrollmentHelper(DeviceEnrollmentPrestage prestage, HttpServletRequest request, DefaultData data) {
        super(prestage, request);

        // The three values are read once here but used only if createNewDevice runs; the casts
        // throw ClassCastException if an entry is not a String.
        serialNumber = (String) data.get("SERIAL");
        osBuild = (String) data.get("VERSION");
        productType = (String) data.get("PRODUCT");
    }

    @Override
    public Computer getDeviceByUDID(String udid) {
        ComputerShell shell = ComputerHelper.getComputerByUDID(udid);
        // When no shell matches, device is left as it was, so the method returns whatever device
        // already held rather than forcing null.
        if (shell != null)
            device = ComputerHelper.lookupDetailedComputer(shell.getID());
        return device;
    }

    @Override
    public Computer createNewDevice() {
        device = new Computer();
        device.setMdmAccessRights(MDMAccessRights.getComputerAccessRights());
        device.setSerialNumber(serialNumber);
        // For example, serial "C02X1" gives the name "DEP - C02X1"; a null serial gives "DEP -
        // null" through string concatenation.
        device.setName("DEP - " + device.getSerialNumber());
        device.setOperatingSystemBuild(osBuild);
        device.setModelIdentifier(productType);
        return device;
    }

    @Override
    public void create() {
        super.create();
        // Runs after super.create() so the report update acts on the device as the base creation
        // step left it.
        device.updateWithReport(null);
    }

    @Override
    public void update() {
        // Management account data is deleted before the base update runs, so that update proceeds
        // without it.
        ComputerHelper.deleteManagementAccountInformation(device);
        super.update();
    }

    @Override
    public void updateUser(User user, LocationInformation li) {
        ComputerHelper.updateUser(getFinalObject(), user, li);
    }

    @Override
    public String getEnrollmentInvitation() {
        return MDMInvitationHelper.createInvitationForUUID(device.getUdid());
    }
}
