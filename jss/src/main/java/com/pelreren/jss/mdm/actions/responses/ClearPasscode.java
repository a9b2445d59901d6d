/*
 * Builds the ClearPasscode command and adds the device's stored unlock token when one is
 * available. An UnlockToken key is added only for iOS devices that are MobileDeviceShell instances
 * and have a non-empty token. The token is stored base64-encoded and is decoded to raw bytes
 * before it is set as plist data. Computers, and devices without a token, get the bare template.
 */
package com.pelreren.jss.mdm.actions.responses;

import com.pelreren.jss.mdm.actions.MDMResponsePlistAction;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.EncodingUtils;

public class ClearPasscode extends MDMResponsePlistAction
{

    public ClearPasscode(String commandUUID, AppleMDMCapable device)
    {
        super(commandUUID, device);
    }

    @Override
    public Plist buildPlist()
    {
        Plist plist = createPlistTemplate();
        // Any other manageable type skips the token lookup.
        if (getDevice().getManageableType() == DeviceType.IOS)
        {
            MobileDeviceShell mobileDevice = null;
            try
            {
                mobileDevice = MobileDeviceShell.class.cast(getDevice());
            }
            catch (ClassCastException ccx)
            {
                // Not a MobileDeviceShell; no unlock token to send
            }

            // Both null and empty tokens are skipped, so the key is never added with empty data.
            if (mobileDevice != null && mobileDevice.getUnlockToken() != null && !mobileDevice.getUnlockToken().isEmpty())
            {
                plist.getDict().getDict("Command").setData("UnlockToken", EncodingUtils.base64Decode(mobileDevice.getUnlockToken()));
            }
        }
        return plist;
    }

    @Override
    public MDMCommand getRequestType()
    {
        return MDMCommand.ClearPasscode;
    }
}
