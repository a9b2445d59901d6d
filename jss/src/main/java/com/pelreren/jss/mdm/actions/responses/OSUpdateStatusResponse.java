/*
 * Builds the OSUpdateStatus command; the template plist is returned with nothing added, and the
 * request type is OSUpdateStatus.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

public class OSUpdateStatusResponse extends MDMResponsePlistAction
{
    public OSUpdateStatusResponse(String commandUuid, AppleMDMCapable device)
    {
        super(commandUuid, device);
    }

    @Override
    public Plist buildPlist()
    {
        // The status query takes no parameters, so the template's Command dict is left as created.
        Plist plist = createPlistTemplate();

        return plist;
    }

    @Override
    public MDMCommand getRequestType()
    {
        return com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand.OSUpdateStatus;
    }
}
