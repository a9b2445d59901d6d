package com.pelreren.jss.objects.streamlinedenrollment.service;

/**
 * The kind of device a prestage profile is defined for; it decides how the profile is written
 * for the device enrollment service.
 */
public enum DEPDeviceType
{
	Computer,
	MobileDevice
}
