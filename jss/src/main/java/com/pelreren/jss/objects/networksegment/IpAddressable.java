/*
 * Lets callers read two IP address strings from any implementing object.
 */
package com.pelreren.jss.objects.networksegment;

public interface IpAddressable
{
	public String getIpAddress();

	public String getReportedIpAddress();
}
