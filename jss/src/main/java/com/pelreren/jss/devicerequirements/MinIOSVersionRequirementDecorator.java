/*
 * Requirement that iOS devices run at least a minimum OS version, combined with the wrapped
 * requirement.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDevice;

class MinIOSVersionRequirementDecorator extends DeviceRequirementDecorator
{
	
	private MobileDeviceOS minVersion;
	
	
	MinIOSVersionRequirementDecorator(DeviceRequirement req, MobileDeviceOS minVersion)
	{
		super(req);
		this.minVersion = minVersion;
	}
	
	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		// Devices that are not MobileIOSDevice instances pass this check by default and are judged
		// only by the wrapped requirement.
		boolean isAtLeastMinVersion = true;
		if (device instanceof MobileIOSDevice)
		{
			MobileIOSDevice iosDevice = (MobileIOSDevice) device;
			isAtLeastMinVersion = iosDevice.isIosVersionAtLeast(minVersion);
		}
		return isAtLeastMinVersion && super.doesDeviceMeetRequirement(device);
	}
	
}
