/*
 * Builds a Settings command with one item that sends MDM options. The only option is
 * ActivationLockAllowedWhileSupervised set to true, nested inside the item's MDMOptions dict.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Array;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.plist.parsing.jaxbadapters.ArrayListArray;

/**
 * request type 'Settings'
 */
public class MDMOptionsResponse extends MDMResponsePlistAction
{
    public MDMOptionsResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDict = plist.getDict().getDict("Command");
        // Settings expects an array of item dicts, so a single-element array is built even though
        // only one item is sent.
        Array array = new ArrayListArray();
        Dict dict = plist.createDict();
        dict.setString("Item", "MDMOptions");
        Dict optionsDict = plist.createDict();
        dict.setDict("MDMOptions", optionsDict);
        optionsDict.setBool("ActivationLockAllowedWhileSupervised", true);
        // The item dict already holds Item=MDMOptions and the nested options dict. The finished
        // array then replaces any Settings value in the Command dict.
        array.addDict(dict);
        commandDict.setArray("Settings", array);

        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.Settings;
    }
}
