package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

import java.util.Map;

/**
 * gsonbean - used to parse the result of requests built from:
 * DeviceDetailsRequest
 * 
 */
public class DeviceDetailsResponseBean extends DeviceEnrollmentProgramResponse {

	/**
	 * Keyed by the device identifiers that were sent; absent when the response carries no devices.
	 */
	private Map<String, DeviceBean> devices;

	/**
	 * The output order follows the map's iteration order, not the request order.
	 */
	@Override
	public String toString() {
		String result = "";
		// Checks for null when devices was never set, like
		// DefineProfileResponseBean.
		if (devices != null) {
			for (String key : devices.keySet()) {
				result += devices.get(key).toString() + "\n";
			}
		}
		return result;
	}

	/**
	 * @return the devices
	 */
	public Map<String, DeviceBean> getDevices() {
		return devices;
	}

	/**
	 * @param devices the devices to set
	 */
	public void setDevices(Map<String, DeviceBean> devices) {
		this.devices = devices;
	}
}
