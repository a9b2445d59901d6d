/*
 * Builds the plist for a Settings command that renames one device: the template's Command
 * dictionary receives a Settings array holding one item dictionary. The name is fixed at
 * construction and read only when buildPlist runs.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

public class DeviceNameResponse extends MDMResponsePlistAction {

    private String deviceName = null;

    public DeviceNameResponse(String commandUUID, AppleMDMCapable device, String deviceName) {
        super(commandUUID, device);
        this.deviceName = deviceName;
    }

    @Override
    public Plist buildPlist() {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        // Each Settings entry names its setting under Item and carries the value under a key of
        // the same name; here the array has exactly one entry.
        Dict innerCommandDict = new LinkedHashMapDict();
        innerCommandDict.setString("Item", "DeviceName");
        innerCommandDict.setString("DeviceName", deviceName);
        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        commandDictionary.setArray("Settings", settingsArray);
        return plist;
    }

    @Override
    public MDMCommand getRequestType() {
        return MDMCommand.Settings;
    }
}
