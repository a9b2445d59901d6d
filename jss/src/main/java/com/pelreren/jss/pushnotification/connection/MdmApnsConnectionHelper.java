/*
 * Sends MDM check-in push notifications by handing devices to PushNotificationUtility, and reduces
 * its result to a single success flag.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.utils.PushNotificationUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

@Deprecated
public class MdmApnsConnectionHelper {
	
	private static final Logger jamfLog = Logger.getLogger(MdmApnsConnectionHelper.class);
	
	/**
	 * Only the single-device path checks the push token. A null device, or one whose token is null
	 * or empty, is logged and gives false without any send.
	 */
	public static boolean sendCheckInNotification(AppleMDMCapable mdmCapableDevice) {
		List<AppleMDMCapable> mdmCapableDevices = new ArrayList<AppleMDMCapable>();
		mdmCapableDevices.add(mdmCapableDevice);
		if (canSendCheckInNotification(mdmCapableDevice)){
			return sendCheckInNotifications(mdmCapableDevices);
		}
		return false;
	}
	
	/**
	 * Passes -1 as cutoffLevel.
	 */
	public static boolean sendCheckInNotifications(List<? extends AppleMDMCapable> mdmCapableDevices) {
		return sendCheckInNotifications(mdmCapableDevices, -1);
	}
	
	/**
	 * Returns true when the collection returned by
	 * PushNotificationUtility.sendCheckInNotifications is empty, and false otherwise.
	 */
	public static boolean sendCheckInNotifications(List<? extends AppleMDMCapable> mdmCapableDevices, int cutoffLevel) {
		return PushNotificationUtility.sendCheckInNotifications(mdmCapableDevices, false, cutoffLevel).isEmpty();
	}
		
	private static boolean canSendCheckInNotification(AppleMDMCapable mdmCapableDevice){
		if (mdmCapableDevice == null || mdmCapableDevice.getPushToken() == null || mdmCapableDevice.getPushToken().equals("")) {
			if (mdmCapableDevice == null) {
				jamfLog.warn("Unable to send check-in notification to device");
			} else {
				jamfLog.warn("Unable to send check-in notification to " + mdmCapableDevice.getManageableType() + " ID: " + mdmCapableDevice.getID() + " with token: \"" + mdmCapableDevice.getPushToken() + "\"");
			}
			return false;
		}
		return true;
	}

}
