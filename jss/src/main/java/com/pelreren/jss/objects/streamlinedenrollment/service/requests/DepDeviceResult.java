/*
 * Three per-device outcomes: success, not accessible, or failed.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.requests;

public enum DepDeviceResult {
	SUCCESS,
	NOT_ACCESSIBLE,
	FAILED
}
