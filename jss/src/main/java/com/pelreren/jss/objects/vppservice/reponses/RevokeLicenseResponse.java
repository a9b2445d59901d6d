package com.pelreren.jss.objects.vppservice.reponses;

import com.pelreren.jss.objects.vppservice.VppServiceResponse;
import com.pelreren.jss.objects.vppservice.beans.License;

/**
 * Reply of the disassociateLicense service: the license as it stands after the revoke.
 */
public class RevokeLicenseResponse extends VppServiceResponse
{
	/**
	 * This class never assigns the field, so getLicense returns null unless something outside the
	 * class fills it.
	 */
	private License license = null;

	public License getLicense()
	{
		return license;
	}
}
