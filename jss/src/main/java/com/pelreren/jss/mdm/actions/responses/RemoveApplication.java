/*
 * Builds a RemoveApplication MDM command for one app, writing the bundle identifier given at
 * construction as Identifier in the Command dict. getAccompanyingCommands then requests
 * InstalledApplicationList and ManagedApplicationList, which ask the device for its installed and
 * managed app lists.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommandRequest;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class RemoveApplication extends MDMResponsePlistAction {

    private String bundleIdentifier;

    public RemoveApplication(String commandUUID, AppleMDMCapable device, String bundleIdentifier) {
        super(commandUUID, device);
        this.bundleIdentifier = bundleIdentifier;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        commandDictionary.setString("Identifier", bundleIdentifier);
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.RemoveApplication;
    }

    /**
     * A new array is built on each call, installed list first, so a caller may change it without
     * affecting later calls.
     */
    @Override
    public MDMCommandRequest[] getAccompanyingCommands() {
        return new MDMCommandRequest[] {
            new MDMCommandRequest(MDMCommand.InstalledApplicationList),
            new MDMCommandRequest(MDMCommand.ManagedApplicationList)
        };
    }
}
