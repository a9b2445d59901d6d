/*
 * Base of the requirement decorators: it forwards a single-device check to the wrapped
 * requirement, and filters lists by calling the overriding check on each device.
 */
package com.pelreren.jss.devicerequirements;

import com.google.common.collect.Lists;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.List;

abstract class DeviceRequirementDecorator implements DeviceRequirement
{
	
	private DeviceRequirement requirement;
	
	
	DeviceRequirementDecorator(DeviceRequirement requirement)
	{
		this.requirement = requirement;
	}
	
	
	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		return requirement.doesDeviceMeetRequirement(device);
	}
	
	
	@Override
	public <T extends AppleMDMCapable> List<T> devicesMeetingRequirement(List<T> devices)
	{
		// Builds a new list in input order instead of delegating to the wrapped filter, so once
		// any decorator is present the base's pass-through list is not returned.
		List<T> capableDevices = Lists.newArrayList();
		for (T device : devices)
		{
			if (doesDeviceMeetRequirement(device))
			{
				capableDevices.add(device);
			}
		}
		
		return capableDevices;
	}
	
}
