/*
 * Requirement that a device's MDM-capable type equals the configured type, combined with the
 * wrapped requirement.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;

class DeviceTypeRequirementDecorator extends DeviceRequirementDecorator
{
	
	private MDMCapableType type;
	
	
	DeviceTypeRequirementDecorator(DeviceRequirement requirement, MDMCapableType type)
	{
		super(requirement);
		this.type = type;
	}
	
	@Override
	public boolean doesDeviceMeetRequirement(AppleMDMCapable device)
	{
		// The type is compared first, so the wrapped checks run only for devices of the configured
		// type.
		return device.getMDMCapableType().equals(type) && super.doesDeviceMeetRequirement(device);
	}
	
}
