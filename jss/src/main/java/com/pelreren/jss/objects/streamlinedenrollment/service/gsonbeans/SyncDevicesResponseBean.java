package com.pelreren.jss.objects.streamlinedenrollment.service.gsonbeans;

import com.pelreren.jss.objects.streamlinedenrollment.service.comm.DeviceEnrollmentProgramResponse;

import java.util.Date;

/**
 * gsonbean
 * 
 */
public class SyncDevicesResponseBean extends DeviceEnrollmentProgramResponse {
	/**
	 * Same shape as FetchDevicesResponseBean; it is not its subtype, so code handling one will not
	 * accept the other.
	 */
	private DeviceBean[] devices;
	private Date fetched_until;
	/**
	 * A missing key reads as false, so a caller that pages on this flag stops.
	 */
	private boolean more_to_follow;
	/**
	 * Pass back in the following request to continue; null when the server sent none.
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
