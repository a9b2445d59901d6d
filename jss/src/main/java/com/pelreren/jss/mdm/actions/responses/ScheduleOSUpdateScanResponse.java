/*
 * Builds a ScheduleOSUpdateScan MDM command whose Command dict holds a Settings array with one
 * dict. That dict carries the request type again and the force flag. The flag is fixed at
 * construction and read only in buildPlist.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.mobiledevicemanagement.MobileDeviceManagementCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

public class ScheduleOSUpdateScanResponse extends MDMResponsePlistAction {

    /**
     * Final and set once in the constructor, so every plist built by this instance carries the
     * same Force value.
     */
    private final boolean force;

    public ScheduleOSUpdateScanResponse(String commandUUID, AppleMDMCapable device, MobileDeviceManagementCommand mdmc, boolean force) {
        super(commandUUID, device);
        this.force = force;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.ScheduleOSUpdateScan;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");
        Dict innerCommandDict = new LinkedHashMapDict();
        // The request type is repeated inside the settings entry alongside Force, in addition to
        // whatever the template already sets.
        innerCommandDict.setString("RequestType", "ScheduleOSUpdateScan");
        innerCommandDict.setBool("Force", force);

        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        commandDictionary.setArray("Settings", settingsArray);
        return plist;
    }
}
