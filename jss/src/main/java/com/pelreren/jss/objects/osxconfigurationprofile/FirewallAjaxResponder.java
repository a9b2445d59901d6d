/*
 * Handles firewall app-usage AJAX requests for a configuration profile payload by routing the
 * edit, delete and read actions to the matching Firewall method. Null or non-Firewall payloads and
 * unrecognised actions do nothing; only edit and delete receive the request.
 */
package com.pelreren.jss.objects.osxconfigurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.securityprivacy.Firewall;
import com.pelreren.jss.objects.iosconfigurationprofile.PayloadAjaxResponder;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FirewallAjaxResponder implements PayloadAjaxResponder {

	@Override
	public void respond(HttpServletRequest request, String ajaxAction, Document xmldoc, Element root, Payload payload) {

		if (payload == null || !(payload instanceof Firewall)) {
			return;
		}
		Firewall firewall = (Firewall) payload;
		if ("AJAX_FIREWALL_APP_USAGE_EDIT_APPS".equals(ajaxAction)) {
			firewall.ajaxEditAppUsageApps(xmldoc, root, request);
		} else if ("AJAX_FIREWALL_APP_USAGE_DELETE_APPS".equals(ajaxAction)) {
			firewall.ajaxDeleteAppUsageApps(xmldoc, root, request);
		} else if ("AJAX_FIREWALL_APP_USAGE_READ_APPS".equals(ajaxAction)) {
			firewall.ajaxReadAppUsageApps(xmldoc, root);
		}
	}
}
