package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

/**
 * Base type of the beans that the device enrollment service's JSON replies are read into; a
 * request returns its reply as one of these.
 */
public abstract class DeviceEnrollmentProgramResponse
{
}
