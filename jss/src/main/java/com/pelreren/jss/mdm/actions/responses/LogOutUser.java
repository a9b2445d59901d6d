/*
 * Builds the LogOutUser command plist by writing its request type into the template's Command
 * dict; no other parameters are set.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

public class LogOutUser extends MDMResponsePlistAction
{
    public LogOutUser(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.LogOutUser;
    }

    @Override public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        Dict commandDictionary = plist.getDict().getDict("Command");

        // The request type string is written explicitly here, matching the value returned by
        // getRequestType.
        commandDictionary.setString("RequestType", "LogOutUser");

        return plist;
    }
}
