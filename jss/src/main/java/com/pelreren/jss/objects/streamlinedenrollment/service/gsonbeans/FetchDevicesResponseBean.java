package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

import java.util.Date;

/**
 * gsonbean
 * Used in FetchDevicesRequest
 * 
 */
public class FetchDevicesResponseBean extends DeviceEnrollmentProgramResponse {
	/**
	 * Holds one page as parsed; FetchDevicesRequest replaces it with every page it collected
	 * before returning the bean.
	 */
	private DeviceBean[] devices;
	private Date fetched_until;
	/**
	 * Defaults to false when the key is missing, which ends the paging loop in
	 * FetchDevicesRequest.
	 */
	private boolean more_to_follow;
	/**
	 * Sent back as-is in the next request so the server continues from where this page stopped.
	 */
	private String cursor;

	/**
	 * @return the devices
	 */
	public DeviceBean[] getDevices() {
		return devices;
	}

	/**
	 * @param devices the devices to set
	 */
	public void setDevices(DeviceBean[] devices) {
		this.devices = devices;
	}

	/**
	 * @return the fetched_until
	 */
	public Date getFetched_until() {
		return fetched_until;
	}

	/**
	 * @param fetched_until the fetched_until to set
	 */
	public void setFetched_until(Date fetched_until) {
		this.fetched_until = fetched_until;
	}

	/**
	 * @return the more_to_follow
	 */
	public boolean isMore_to_follow() {
		return more_to_follow;
	}

	/**
	 * @param more_to_follow the more_to_follow to set
	 */
	public void setMore_to_follow(boolean more_to_follow) {
		this.more_to_follow = more_to_follow;
	}

	/**
	 * @return the cursor
	 */
	public String getCursor() {
		return cursor;
	}

	/**
	 * @param cursor the cursor to set
	 */
	public void setCursor(String cursor) {
		this.cursor = cursor;
	}

}
