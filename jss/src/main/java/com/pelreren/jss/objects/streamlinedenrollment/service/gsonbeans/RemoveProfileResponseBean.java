package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

import java.util.Map;

/**
 * gsonbean
 * 
 */
public class RemoveProfileResponseBean extends DeviceEnrollmentProgramResponse {
	/**
	 * Keyed by device identifier, with the value being the per-device result string from the
	 * server.
	 */
	private Map<String, String> devices;
	
	@Override
	public String toString() {
		String deviceResultList = "";
		
		// Checks for null when the response holds no devices map.
		if (devices != null) {
			for (String key : devices.keySet()) {
				deviceResultList += "\t" + key + ": " + devices.get(key) + "\n";
			}
		}
		
		// No header line, unlike DefineProfileResponseBean; an empty map gives an empty string.
		return deviceResultList;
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
