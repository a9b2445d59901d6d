/*
 * Requirement that a device reports itself MDM capable; the wrapped requirement is consulted only
 * when it does.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;

public class MDMCapableRequirementDecorator extends DeviceRequirementDecorator
{

	MDMCapableRequirementDecorator(DeviceRequirement requirement)
	{
		super(requirement);
	}

	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		return device.isMDMCapable() && super.doesDeviceMeetRequirement(device);
	}
	
}
