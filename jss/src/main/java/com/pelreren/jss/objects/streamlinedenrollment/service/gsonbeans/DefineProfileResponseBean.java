package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

import java.util.Map;

/**
 * gsonbean - used to parse the result of requests built from:
 * AssignProfileRequest
 * DefineProfileRequest
 * 
 */
public class DefineProfileResponseBean extends DeviceEnrollmentProgramResponse {
	/**
	 * Field names are snake_case so Gson maps them to the JSON keys by name; renaming a field
	 * breaks parsing.
	 */
	private String profile_uuid;

	private Map<String, String> devices;
	
	@Override
	public String toString() {
		// Built by string concatenation, so each entry copies the whole string; fine for logging,
		// slow for very large device maps.
		String deviceResultList = "";
		
		// A response without a devices map prints only the header line instead of throwing.
		if (getDevices() != null) {
			for (String key : getDevices().keySet()) {
				deviceResultList += "\t" + key + ": " + getDevices().get(key) + "\n";
			}
		}
		
		// When profile_uuid is absent the header reads "profile null".
		return "profile " + getProfile_uuid() + " assignment results: \n" + deviceResultList;
	}

	/**
	 * @return the profile_uuid
	 */
	public String getProfile_uuid() {
		return profile_uuid;
	}

	/**
	 * @param profile_uuid the profile_uuid to set
	 */
	public void setProfile_uuid(String profile_uuid) {
		this.profile_uuid = profile_uuid;
	}

	/**
	 * @return the devices
	 */
	public Map<String, String> getDevices() {
		return devices;
	}

	/**
	 * @param devices the devices to set
	 */
	public void setDevices(Map<String, String> devices) {
		this.devices = devices;
	}
}
