/*
 * Records a device's reported location for lost mode and then runs the normal status-update
 * handling. loadPlist writes the reported latitude and longitude onto the in-memory iOS device,
 * timestamped with the server's current time. process later hands that same device object to
 * updateLostModeLocation.
 */
package com.pelreren.jss.mdm.actions.requests;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;
import com.pelreren.jss.plist.parsing.Plist;
import com.pelreren.jss.utils.DateUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DeviceLocation extends StatusUpdatePlist
{
	public DeviceLocation(byte[] mdmSignature, byte[] requestContent, AppleMDMCapable device, Plist data)
	{
		super(mdmSignature, requestContent, device, data);
	}

	@Override
	public boolean process(HttpServletRequest request, HttpServletResponse response)
	{
		boolean success = false;
		if (getDevice().getManageableType() == DeviceType.IOS)
		{
			final MobileDevice mobileDevice = (MobileDevice) getDevice();
			new MobileIOSDeviceHelper().updateLostModeLocation(mobileDevice);
			success = true;
		}
		// The non-short-circuit & always runs super.process; a device that is not iOS still gets
		// the status update, but the method returns false.
		return success & super.process(request, response);
	}

	@Override
	public void loadPlist(Plist plist)
	{
		// Coordinates are read for every device type but are applied only to iOS devices.
		final double latitude = plist.getDict().getDouble("Latitude");
		final double longitude = plist.getDict().getDouble("Longitude");

		if (getDevice().getManageableType() == DeviceType.IOS)
		{
			final MobileDevice mobileDevice = (MobileDevice) getDevice();
			// The stored time is the moment of parsing on the server; the reply itself supplies no
			// time.
			mobileDevice.setLostLocationTime(DateUtils.getGCFromEpoch(DateUtils.now()));
			mobileDevice.setLostLocationLatitude(latitude);
			mobileDevice.setLostLocationLongitude(longitude);
		}

		super.loadPlist(plist);
	}


}
