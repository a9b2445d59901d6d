/*
 * Routes ajax actions for a network usage rules payload. Null payloads and other payload types are
 * ignored. AJAX_READ_APPS writes the payload's app list into the response document, and other
 * actions do nothing.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NetworkUsageRulesAjaxResponder implements PayloadAjaxResponder
{
	@Override
	public void respond(HttpServletRequest request, String ajaxAction, Document xmldoc, Element root, Payload payload)
	{
		if(payload == null || !(payload instanceof NetworkUsageRules))
		{
			return;
		}

		NetworkUsageRules networkUsageRules = (NetworkUsageRules) payload;

		switch(ajaxAction)
		{

		case NetworkUsageRules.AJAX_READ_APPS:
			networkUsageRules.ajaxReadApps(xmldoc, root);
			break;

		default:
			break;
		}
	}
}
