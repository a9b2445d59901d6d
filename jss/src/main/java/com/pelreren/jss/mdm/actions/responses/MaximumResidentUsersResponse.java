package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestage;
import com.pelreren.jss.objects.streamlinedenrollment.mobiledevice.MobileDevicePrestageHelper;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;
import com.pelreren.jss.plist.parsing.jaxbadapters.LinkedHashMapDict;

/**
 * This class builds the MaximumResidentUsers Settings request command.
 */
public class MaximumResidentUsersResponse extends MDMResponsePlistAction
{
    MobileDeviceShell mobileDeviceShell = null;

    public MaximumResidentUsersResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);

        //Ensure device is valid and is a shell
        if(device == null)
        {
            throw new IllegalArgumentException("Device cannot be null.");
        }
        // A device that is not a MobileDeviceShell fails right here with a ClassCastException
        // instead of later when the plist is built.
        this.mobileDeviceShell = (MobileDeviceShell) device;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.Settings; //Settings
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();

        //Pull prestage related to this shell, thats where the max count lives.
        MobileDevicePrestage mobileDevicePrestage = MobileDevicePrestageHelper.getPrestageForMobileDeviceShell(mobileDeviceShell.getSerialNumber());
        Dict commandDictionary = plist.getDict().getDict("Command");

        //The settings command queries are an array with the settings as a dictionary.
        Dict innerCommandDict = new LinkedHashMapDict();
        innerCommandDict.setString("Item", "MaximumResidentUsers");
        // The value is sent as-is, with no range check against the prestage setting.
        innerCommandDict.setInteger("MaximumResidentUsers", mobileDevicePrestage.getMaximumSharedAccounts());
        Array settingsArray = new ArrayListArray();
        settingsArray.addDict(innerCommandDict);
        //replace the settings array with the new one
        commandDictionary.setArray("Settings", settingsArray);

        return plist;
    }

}
