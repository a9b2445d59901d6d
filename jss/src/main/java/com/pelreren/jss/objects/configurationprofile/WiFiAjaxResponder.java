/*
 * Handles the WiFi payload's restricted app usage Ajax actions by passing the action key to the
 * matching WiFi payload method, which writes its result into the given XML document. A null or
 * non-WiFi payload and any unrecognised key leave the document untouched.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.WiFi;
import com.pelreren.jss.objects.iosconfigurationprofile.PayloadAjaxResponder;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WiFiAjaxResponder implements PayloadAjaxResponder
{
	@Override
	public void respond(HttpServletRequest request, String actionKey, Document xmldoc, Element topNode, Payload payload)
	{
		// null-safe check for payload
		if (payload == null || !(payload instanceof WiFi))
			return;

		WiFi wifiPayload = (WiFi) payload;

		// Only the edit and delete actions receive the request; reading needs just the document.
		if ("AJAX_WIFI_RESTRICT_APP_USAGE_EDIT_APPS".equals(actionKey))
		{
			wifiPayload.ajaxEditRestrictedAppUsageApps(xmldoc, topNode, request);
		}
		else if ("AJAX_WIFI_RESTRICT_APP_USAGE_DELETE_APPS".equals(actionKey))
		{
			wifiPayload.ajaxDeleteRestrictedAppUsageApps(xmldoc, topNode, request);
		}
		else if ("AJAX_WIFI_RESTRICT_APP_USAGE_READ_APPS".equals(actionKey))
		{
			wifiPayload.ajaxReadRestrictedAppUsageApps(xmldoc, topNode);
		}
	}
}
