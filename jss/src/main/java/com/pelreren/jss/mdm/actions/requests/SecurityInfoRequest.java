/*
 * Applies a device's SecurityInfo reply to the stored mobile device record. loadPlist pulls the
 * hardware encryption capability value and the three passcode flags from the SecurityInfo
 * dictionary. For iOS devices only, processUpdate loads the device by ID, copies those values onto
 * it and saves it with the SECURITY update criteria. The capability value is also decoded into a
 * list of enum constants for the getter.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SecurityInfoRequest extends InventoryResponse {

    private Long hardwareEncryptionCapabiliesNum;
    private List<HardwareEncryptionCapabilities> hardwareEncryptionCaps;
    private Boolean passcodeCompliant;
    private Boolean passcodeCompliantWithProfiles;
    private Boolean passcodePresent;

    public SecurityInfoRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist plist) {
        super(mdmSignature, requestContent, device, plist);
    }

    /**
     * Updates Security Info for Mobile Device when a status is returned from mdm.
     *
     * @param request  the originating request.
     * @param response the current function does nothing with this var.
     * @return success of processing the update.
     */
    @Override
    public boolean processUpdate(HttpServletRequest request, HttpServletResponse response) {
        // Computers and other device types fall through to false without touching any record.
        boolean success = false;

        switch (getDevice().getManageableType()) {
            case IOS:
                MobileDevice md = MobileDeviceHelper.getDefaultInstance().getDevice(getDevice().getID());
                success = securityInfo(md);
                break;

            case COMPUTER:
            default:
                break;
        }
        return success;

    }

    private boolean securityInfo(MobileDevice md) {

        // A reply without HardwareEncryptionCaps keeps the stored value.
        if (hardwareEncryptionCapabiliesNum != null) {
            md.setHardwareEncryptionCapabilities(hardwareEncryptionCapabiliesNum.intValue());
        }
        // Passcode flags are copied as read, so a missing key passes null to the setters, unlike
        // the encryption value guarded above.
        md.setPasscodeIsCompliant(passcodeCompliant);
        md.setPasscodeIsCompliantWithProfile(passcodeCompliantWithProfiles);
        md.setPasscodePresent(passcodePresent);

        // When another update is pending only the security fields are saved; otherwise
        // MDM_RECALCULATE is added to the update criteria.
        if (isUpdatePending()) {
            return md.update(null, CRUDHelper.UpdateCriteria.SECURITY);
        }
        else {
            return md.update(null, CRUDHelper.UpdateCriteria.SECURITY, CRUDHelper.UpdateCriteria.MDM_RECALCULATE);
        }
    }

    /**
     * Loads the Plist Data from the iOS Device
     *
     * @param plist resultRoot from Parsing the raw Xml data.
     */
    @Override
    public void loadPlist(Plist plist) {

        super.loadPlist(plist);

        Dict dict = plist.getDict().getDict("SecurityInfo");

        hardwareEncryptionCapabiliesNum = dict.getInteger("HardwareEncryptionCaps");
        // Decodes the same number into a list; a null value gives an empty list.
        hardwareEncryptionCaps = HardwareEncryptionCapabilities.getCapabilities(hardwareEncryptionCapabiliesNum);

        passcodeCompliant = dict.getBool("PasscodeCompliant");
        passcodeCompliantWithProfiles = dict.getBool("PasscodeCompliantWithProfiles");
        passcodePresent = dict.getBool("PasscodePresent");
    }

    public List<HardwareEncryptionCapabilities> getHardwareEncryptionCaps() {

        return hardwareEncryptionCaps;
    }

    public Boolean getPasscodeCompliant() {

        return  passcodeCompliant;
    }

    public Boolean getPasscodeCompliantWithProfiles() {

        return passcodeCompliantWithProfiles;
    }

    public Boolean getPasscodePresent() {

        return passcodePresent;
    }

    public enum HardwareEncryptionCapabilities {
        BlockLevelEncryption(0),
        FileLevelEncryption(1);

        /**
         * A bit position within the capability value, not a mask.
         */
        private int bit;

        HardwareEncryptionCapabilities(int bitIndex) {

            this.bit = bitIndex;
        }

        /**
         * Tests each constant's bit with 1L << bit. For example, caps 3 (binary 11) yields both
         * constants, caps 2 yields only FileLevelEncryption, and 0 or null yields an empty list;
         * higher bits match no constant.
         */
        public static List<HardwareEncryptionCapabilities> getCapabilities(Long caps) {
            List<HardwareEncryptionCapabilities> output = new ArrayList<>();
            if (caps == null) {
                return output;
            }

            for (HardwareEncryptionCapabilities cap : values()) {
                if (((caps & (1L << cap.bit)) != 0)) {
                    output.add(cap);
                }
            }
            return output;
        }
    }

    @Override
    public MDMCommand getMDMCommand() {
        return MDMCommand.SecurityInfo;
    }
}
