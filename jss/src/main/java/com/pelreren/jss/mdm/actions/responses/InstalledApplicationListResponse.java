/*
 * Builds the InstalledApplicationList command plist from the shared template. It restricts the
 * device's report to managed apps when either the device is personal or the inventory collection
 * settings turn off collecting unmanaged apps.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledeviceinventorycollection.MobileDeviceInventoryCollectionHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

/**
 * request type 'InstalledApplicationList'
 */
public class InstalledApplicationListResponse extends MDMResponsePlistAction
{
    public InstalledApplicationListResponse(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }


    @Override public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();

        // Only managed apps for personal devices or when collecting unmanaged applications is disabled
        if (getDevice() != null && getDevice().isPersonal() || !MobileDeviceInventoryCollectionHelper.getInventoryCollection().isCollectUnmanagedApps())
        {
            // The condition groups as (device non-null and personal) OR (unmanaged-app collection
            // disabled), because && binds tighter than ||. So a null device with collection
            // enabled leaves the command unflagged, while any device with collection disabled gets
            // the flag. With no flag, the template's Command dict is sent as is.
            Dict commandDict = plist.getDict().getDict("Command");
            commandDict.setBool("ManagedAppsOnly", true);
        }

        return plist;
    }

    @Override public MDMCommand getRequestType()
    {
        return MDMCommand.InstalledApplicationList;
    }
}
