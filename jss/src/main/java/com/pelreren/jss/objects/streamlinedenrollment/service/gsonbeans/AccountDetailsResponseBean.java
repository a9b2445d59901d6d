/*
 * Holds the account details the service returns as JSON. Gson fills the private fields by
 * reflection, and the getters only read them.
 */
package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

/**
 * gsonbean - used to parse the result of requests built from:
 * AccountDetailsRequest
 */
public class AccountDetailsResponseBean extends DeviceEnrollmentProgramResponse {
	/**
	 * The field names are the reply's JSON keys as they stand, because Gson's default naming maps
	 * keys to fields by exact name; renaming a field stops it from being filled.
	 */
	private String server_name;
	private String server_uuid;
	private String admin_id;
	private String org_name;
	private String org_email;
	private String org_phone;
	private String org_address;

	public String getServer_name() {
		return server_name;
	}

	public String getServer_uuid() {
		return server_uuid;
	}

	public String getAdmin_id() {
		return admin_id;
	}

	public String getOrg_name() {
		return org_name;
	}

	public String getOrg_email() {
		return org_email;
	}

	public String getOrg_phone() {
		return org_phone;
	}

	public String getOrg_address() {
		return org_address;
	}
}
