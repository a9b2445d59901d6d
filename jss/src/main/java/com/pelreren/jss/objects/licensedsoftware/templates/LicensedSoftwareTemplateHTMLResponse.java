/*
 * Serves the licensed software templates page. The list view shows each template by name. Opening
 * one does not display it: it is turned into a new, unsaved LicensedSoftware stored in the
 * session, followed by a redirect to the licensed software page in edit mode with id -1. Templates
 * cannot be created or edited from this page.
 */
package com.pelreren.jss.objects.licensedsoftware.templates;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftware;
import com.pelreren.jss.objects.licensedsoftware.LicensedSoftwareHTMLResponse;

import org.apache.log4j.Logger;

public class LicensedSoftwareTemplateHTMLResponse extends HTMLResponse<LicensedSoftwareTemplate>
{
	private static Logger jamfLog = Logger.getLogger(LicensedSoftwareTemplateHTMLResponse.class);

	LicensedSoftwareTemplate licensedSoftwareTemplate;

	public LicensedSoftwareTemplateHTMLResponse()
	{
		respondToURI = "licensedSoftwareTemplates.html";
		redirectParentURI = "licensedSoftware.html";
		includePageCRUDForObject = "licensedSoftware.jsp";
		targetObject = new LicensedSoftwareTemplate();
		parentTabURI = "computers.html";
	}

	@Override
	protected void castObject()
	{

		licensedSoftwareTemplate = (LicensedSoftwareTemplate) targetObject;
	}

	@Override
	public boolean isCreateable()
	{

		return false;
	}

	@Override
	protected int prepareListView()
	{
		listHeadings.add("Name");
		listObjects.addAll(LicensedSoftwareTemplateHelper.getLicensedSoftwareTemplates());
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView()
	{
		jamfLog.debug("Adding Licensed Software from Template: " + licensedSoftwareTemplate.getName());
		LicensedSoftware ls = licensedSoftwareTemplate.getLicensedSoftware();
		// Setting the id to -1 marks the copy as new, matching the id=-1 in the redirect below.
		ls.setID(-1);
		session.setAttribute(ls.getSessionIdentifier(), ls);
		try
		{
			response.sendRedirect(new LicensedSoftwareHTMLResponse().getRespondToURI() + "?id=-1&o=u&rfs");
		}
		catch (Exception e)
		{}
		// This is returned even when sendRedirect threw, because that exception is ignored.
		return REDIRECT_ALREADY_SENT;
	}

	@Override
	protected boolean readObjectChangesFromRequest()
	{

		return false;
	}

}
