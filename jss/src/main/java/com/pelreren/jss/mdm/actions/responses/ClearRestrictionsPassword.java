/*
 * Builds the ClearRestrictionsPassword command for a device. No parameters are added, so
 * buildPlist returns the inherited template unchanged and getRequestType names the command type.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * Response to MDMCommand.ClearRestrictionsPassword
 */
public class ClearRestrictionsPassword extends MDMResponsePlistAction
{

    public ClearRestrictionsPassword(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        return plist;
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.ClearRestrictionsPassword;
    }
}
