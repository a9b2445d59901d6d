/*
 * Serves the site list page and the site edit form. The list links to the SiteAssistant when it
 * can run, and edits read a trimmed, unique display name. A successful save can then grant the
 * saving user privileges on the site.
 */
package com.pelreren.jss.objects.site;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.user.Account;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SiteHTMLResponse extends HTMLResponse<Site>
{
    private static Logger jamfLog = Logger.getLogger(SiteHTMLResponse.class);
    public static final String  FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    /**
     * Set only by castObject, from targetObject; the request and save methods rely on it.
     */
    Site site;

    public SiteHTMLResponse()
    {
        this.respondToURI = "sites.html";
        this.redirectParentURI = "sites.html";
        this.includePageCRUDForObject = "site.jsp";
        this.targetObject = new Site();
        this.parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        this.site = (Site) this.targetObject;
    }

    @Override
    protected int prepareListView()
    {
        if ((new SiteAssistant()).assistantCanBeRun()) 
        {
            this.createURL = (new SiteAssistant()).getRespondToURI();
        }
        listHeadings.add("Name");
        listObjects.addAll(SiteHelper.getSites());
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating object from request...");
        boolean ok = true;

        String name = request.getParameter(FIELD_DISPLAY_NAME);
        if(StringUtils.isBlank(name)) 
        {
            ok = false;
            this.addErrorToRequest(FIELD_DISPLAY_NAME, "");
        }
        else
        {
        	this.site.setName(name.trim());
        }
        // Runs even when the name was blank, with the site unchanged, so both errors can be added
        // under the same field.
        if(SiteHelper.nameExists(site))
        {
            ok = false;
            this.addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate");
        }
        return ok;
    }

    @Override
    public void performSaveComplete(boolean success)
    {
        // Only full-access users on a site-aware system get privileges for the site, copied from
        // the privileges they already hold.
        if (success && user.getAccessLevel() == Account.FULL_ACCESS
                && SiteHelper.isSiteAware()) 
        {
            user.addPrivilegesForSite(site.getID(), user.getPrivileges());
        }
    }
}
