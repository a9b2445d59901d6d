/*
 * Requirement that a device is supervised; false short-circuits, so the wrapped requirement is
 * consulted only for supervised devices.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;

class SupervisedRequirementDecorator extends DeviceRequirementDecorator
{
	
	SupervisedRequirementDecorator(DeviceRequirement requirement)
	{
		super(requirement);
	}
	
	
	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		return device.isSupervised() && super.doesDeviceMeetRequirement(device);
	}
	
}
