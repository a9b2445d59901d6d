/*
 * Checked exception for failures opening or using an APNs connection, with a fixed user-facing
 * title.
 */
package com.pelreren.jss.pushnotification.connection;

import com.pelreren.jss.exceptions.pushnotification.PushNotificationException;

public class APNSConnectionException extends PushNotificationException {

	private static final long serialVersionUID = 1L;

	public APNSConnectionException(String message) {
		super(message);
	}

	@Override
	public String getLocalizedTitle() {
		return "An error was encountered sending a push notification";
	}
	
}
