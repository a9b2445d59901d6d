/*
 * Handles a device's reply to a DeviceName settings command. loadPlist scans the reply's Settings
 * array for the entry whose Item matches the DeviceName command and keeps its Status. process then
 * marks the device's name as the managed name only when that status is "Acknowledged", and logs a
 * warning otherwise. It then continues with the inherited status update, which this class tells
 * not to mark the device inactive.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCommand;
import com.pelreren.jss.plist.parsing.Dict;
import com.pelreren.jss.plist.parsing.Plist;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class DeviceNameRequest extends StatusUpdatePlist
{
	private static Logger jamfLog = Logger.getLogger(DeviceNameRequest.class);

	private String deviceNameStatus;

	public DeviceNameRequest(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data)
	{
		super(mdmSignature, requestContent, device, data);
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		final AppleMDMCapable amc = getDevice();
		MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(amc.getID());

		// A reply with no matching setting leaves deviceNameStatus null, which takes the warning
		// branch.
		if("Acknowledged".equals(deviceNameStatus))
		{
			final MobileDevice md = MobileDeviceHelper.getDefaultInstance().getMobileDeviceByID(getDevice().getID());
			MobileDeviceHelper.getInstance(md).setDeviceNameToManagedName(md);
		}
		else
		{
			jamfLog.warn("DeviceName update failed.");
		}

		return super.process(request, response);
	}

    @Override
	@SuppressWarnings("unchecked")
    public void loadPlist(Plist plist)
	{
        super.loadPlist(plist);

        // Each entry is read inside its own try. A non-dictionary entry or one without an Item
        // string is logged at debug level and skipped. If several entries match, the last one's
        // Status wins.
        for (Object o : plist.getDict().getArray("Settings"))
		{
            try
			{
                final Dict plistDict = (Dict) o;
                final String item = plistDict.getString("Item");
                if (item.equals(MDMCommand.DeviceName.getCommandName()))
				{
                    deviceNameStatus = ((Dict) o).getString("Status");
                }
            }
			catch (Exception e)
			{
                jamfLog.debug("Error parsing installed profile", e);
            }
        }
    }

	@Override
	protected boolean shouldMarkInactive()
	{
		// A failed or unacknowledged DeviceName reply does not mark the device inactive.
		return false;
	}
}
