package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.License;

/**
 * Reply of the associateLicense service: the license now assigned.
 */
public class AssignLicenseResponse extends VppServiceResponse
{
	/**
	 * Stays null when the reply carries no license, so check before use.
	 */
	private License license = null;

	public License getLicense()
	{
		return license;
	}
}
