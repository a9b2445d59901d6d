package com.pelreren.jss.objects.streamlinedenrollment.service.comm;

import com.pelreren.jss.knobs.Knobs;
import com.pelreren.jss.knobs.SettingsKeys;

import org.apache.commons.lang3.StringUtils;

/**
 * Where the device enrollment service is reached: its public address unless the
 * DEP_Service_URL_Override knob names another one.
 */
public class DeviceEnrollmentURLHelper
{
	private static final String DEFAULT_BASE_URL = "https://mdmenrollment.apple.com/";

	/**
	 * The base URL, always ending with a slash, that the request endpoints are appended to.
	 */
	public static String getBaseURL()
	{
		String url = Knobs.getValue(SettingsKeys.DEP_Service_URL_Override);
		if (StringUtils.isBlank(url))
		{
			return DEFAULT_BASE_URL;
		}
		url = url.trim();
		// The added slash lets endpoints such as "session" be appended directly. An override
		// ending in "/api" becomes "/api/".
		return url.endsWith("/") ? url : url + "/";
	}
}
