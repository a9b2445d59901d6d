/*
 * Builds the LastCloudBackupDate command; the template plist is sent unchanged, with nothing added
 * to its Command dict.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * request type 'LastCloudBackupDate'
 */
public class LastCloudBackupDateResponse extends MDMResponsePlistAction
{
    public LastCloudBackupDateResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override public Plist buildPlist()
    {
        // No request parameters are needed, so the template is returned without edits.
        Plist plist = createPlistTemplate();
        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.LastCloudBackupDate;
    }

}
