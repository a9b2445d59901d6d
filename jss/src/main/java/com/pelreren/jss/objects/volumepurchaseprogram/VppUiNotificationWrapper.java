/*
 * Shows a plain UI notification by returning its stored string unchanged, with empty image paths
 * for both list and object views.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationWrapper;

public class VppUiNotificationWrapper extends UINotificationWrapper {
	public VppUiNotificationWrapper(UINotification notification) {
		super(notification);
	}

	@Override
	public String getObjectImagePath() {
		return "";
	}

	@Override
	public String getListImagePath() {
		return "";
	}

	@Override
	public String getMessage() {
		return notification.getString();
	}

}
