/*
 * Builds the ManagedMediaList command by returning a fresh template plist with no added
 * parameters.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * request type 'ManagedMediaList'
 */
public class ManagedMediaListResponse extends MDMResponsePlistAction
{
    public ManagedMediaListResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }


    @Override public Plist buildPlist()
    {
        // A new template is created on each call, so every build returns a separate plist.
        return createPlistTemplate();
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.ManagedMediaList;
    }
}
