/*
 * Contract for testing one device against a requirement, or for filtering a list down to the
 * devices that meet it.
 */
package com.pelreren.jss.devicerequirements;

import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.List;

public interface DeviceRequirement
{
	
	boolean doesDeviceMeetRequirement(AppleMDMCapable device);
	
	<T extends AppleMDMCapable> List<T> devicesMeetingRequirement(List<T> devices);
	
}
