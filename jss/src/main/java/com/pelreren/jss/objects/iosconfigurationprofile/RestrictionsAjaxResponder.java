/*
 * Routes ajax actions for a restrictions payload to the matching Restrictions method, covering the
 * single app mode list, the restricted app usage list and an application lookup. Null payloads and
 * those that are not Restrictions are ignored, and an action string that matches no branch writes
 * nothing to the response.
 */
package com.pelreren.jss.objects.iosconfigurationprofile;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Restrictions;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictionsAjaxResponder implements PayloadAjaxResponder
{
	@Override
	public void respond(HttpServletRequest request, String ajaxAction, Document xmldoc, Element root, Payload payload)
	{
		if(payload == null || !(payload instanceof Restrictions))
		{
			return;
		}

		Restrictions restrictions = (Restrictions) payload;

		// A null ajaxAction throws NullPointerException here, because equals is called on it.
		if(ajaxAction.equals("AJAX_RESTRICTIONS_SINGLE_APP_MODE_EDIT_APPS"))
		{
			restrictions.ajaxEditSingleAppModeApps(xmldoc, root, request);
		}
		else if(ajaxAction.equals("AJAX_RESTRICTIONS_SINGLE_APP_MODE_DELETE_APPS"))
		{
			restrictions.ajaxDeleteSingleAppModeApps(xmldoc, root, request);
		}
		else if(ajaxAction.equals("AJAX_RESTRICTIONS_SINGLE_APP_MODE_READ_APPS"))
		{
			restrictions.ajaxReadSingleAppModeApps(xmldoc, root);
		}
		else if(ajaxAction.equals("AJAX_RESTRICTIONS_GET_APPLICATIONS"))
		{
			// This lookup is static, so it uses only the request and not the payload's own state.
			Restrictions.ajaxGetApplications(xmldoc, root, request);
		}
		else if (ajaxAction.equals("AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_EDIT_APPS"))
		{
			restrictions.ajaxEditRestrictedAppUsageApps(xmldoc, root, request);
		}
		else if (ajaxAction.equals("AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_DELETE_APPS"))
		{
			restrictions.ajaxDeleteRestrictedAppUsageApps(xmldoc, root, request);
		}
		else if (ajaxAction.equals("AJAX_RESTRICTIONS_RESTRICT_APP_USAGE_READ_APPS"))
		{
			restrictions.ajaxReadRestrictedAppUsageApps(xmldoc, root);
		}
	}
}
