/*
 * Reuses the profile-define response shape, a profile UUID plus per-device results, unchanged.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

public class AssignProfileResponseBean extends DefineProfileResponseBean {}
