/*
 * Builds the ApplyRedemptionCode command plist, which gives a device a redemption code for one
 * app. The constructor does all the lookups up front: it reads the app's bundle ID and fetches the
 * next VPP code for this app, this device and the device's location username. buildPlist then only
 * copies those stored values into the Command dictionary. getAccompanyingCommands adds a
 * ManagedApplicationList request for the same app alongside this command.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class ApplyRedemptionCode extends MDMResponsePlistAction {
    private String bundleId;
    private String vppCode;
    private MobileDeviceApp app;

    public ApplyRedemptionCode(String commandUUID, AppleMDMCapable device, MobileDeviceApp app) {
        super(commandUUID, device);
        // The device must be a MobileDeviceShell, because the username used to pick the code comes
        // from its location information.
        MobileDeviceShell md = (MobileDeviceShell) device;
        String bundleId = app.getBundleID();
        String username = md.getLocationInformation().getUsername();
        String vppCode = MobileDeviceAppHelper.getNextVppCode(app.getID(), device.getID(), username);
        this.bundleId = bundleId;
        this.vppCode = vppCode;
        this.app = app;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("Identifier", bundleId);
        commandDictionary.setString("RedemptionCode", vppCode);
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.ApplyRedemptionCode;
    }

    /**
     * The follow-up request is tied to the app object, not only to the command type.
     */
    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[]{new MDMCommandRequest(MDMCommand.ManagedApplicationList, app)};
    }
}
