/*
 * Composes device requirements by wrapping the current requirement in one decorator per with-call,
 * starting from an accept-all base. Each call returns a new builder and leaves the old one's
 * requirement untouched, so a partial builder can be reused as a common prefix. build returns the
 * chain exactly as composed.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;

public class DeviceRequirementBuilder
{
	
	private DeviceRequirement requirement;
	
	
	private DeviceRequirementBuilder(DeviceRequirement requirement)
	{
		this.requirement = requirement;
	}
	
	
	public static DeviceRequirementBuilder builder()
	{
		return new DeviceRequirementBuilder(new BaseDeviceRequirement());
	}
	
	
	public DeviceRequirement build()
	{
		return requirement;
	}
	
	
	/**
	 * The newest decorator is the outermost one, and its own check runs before the wrapped checks,
	 * so the later with-calls are evaluated first.
	 */
	public DeviceRequirementBuilder withDeviceTypeRequirement(MDMCapableType type)
	{
		return new DeviceRequirementBuilder(new DeviceTypeRequirementDecorator(requirement, type));
	}
	
	
	public DeviceRequirementBuilder withMinIOSVersionRequirement(MobileDeviceOS minVersion)
	{
		return new DeviceRequirementBuilder(new MinIOSVersionRequirementDecorator(requirement, minVersion));
	}
	
	
	public DeviceRequirementBuilder withSupervisionRequirement()
	{
		return new DeviceRequirementBuilder(new SupervisedRequirementDecorator(requirement));
	}


	public DeviceRequirementBuilder withMDMCapableRequirement()
	{
		return new DeviceRequirementBuilder(new MDMCapableRequirementDecorator(requirement));
	}
	
}
