/*
 * The builder starts every chain from this requirement: it accepts any device and returns the
 * given list unchanged, so an empty chain filters nothing.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.List;

class BaseDeviceRequirement implements DeviceRequirement
{
	
	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		return true;
	}
	
	@Override
	public <T extends AppleMDMCapable> List<T> devicesMeetingRequirement(List<T> devices)
	{
		return devices;
	}
	
}
