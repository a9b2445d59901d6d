/*
 * Builds the ManagedApplicationList command; the template plist is returned as is, since the
 * request carries no parameters.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * request type 'ManagedApplicationList'
 */
public class ManagedApplicationListResponse extends MDMResponsePlistAction
{
    public ManagedApplicationListResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }


    @Override public Plist buildPlist()
    {
        // Adding keys to the template's Command dict here would change what every
        // ManagedApplicationList request asks for.
        Plist plist = createPlistTemplate();

        //Command node is empty. Use templated plist

        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.ManagedApplicationList;
    }
}
