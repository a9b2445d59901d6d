/*
 * Supplies the StopMirroring command, whose plist is just the base class template with no extra
 * keys; the constructor only passes the command UUID and device upward.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class StopMirroringResponse extends MDMResponsePlistAction
{
    public StopMirroringResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.StopMirroring;
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        return plist;
    }
}
