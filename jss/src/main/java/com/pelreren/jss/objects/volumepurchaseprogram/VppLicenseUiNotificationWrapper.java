/*
 * Shows a UI notification whose JSON data names an app, as the HTML-encoded text "Updating
 * licenses for <app>", with no images.
 */
package com.pelreren.jss.objects.volumepurchaseprogram;

import com.pelreren.jss.frontend.notification.JsonUINotificationWrapper;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.VppLicenseNotificationData;
import com.pelreren.jss.utils.HTMLEncoding;

public class VppLicenseUiNotificationWrapper extends JsonUINotificationWrapper<VppLicenseNotificationData> {
	public VppLicenseUiNotificationWrapper(UINotification notification) {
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
		return getMessage(true);
	}

	@Override
	public String getMessage(boolean allowDismiss) {
		// The app name is encoded before the button markup is appended. The dismiss button appears
		// only if the notification is deletable and the caller allows it; getMessage() always
		// allows.
		String msg = HTMLEncoding.encodeHTML("Updating licenses for " + getJsonData().getAppName());
		if (notification.isDeletable() && allowDismiss) {
			msg += "<button class=\"notification-dismiss\" onclick=\"dismissNotification(" + notification.getId() + ")\">Dismiss</button>";
		}
		return msg;
	}
}
