/*
 * Web controller for the Self Service settings page. The constructor sets the page URIs and starts
 * from an empty `SelfService`; `castObject` keeps a typed reference to that target. List requests
 * are redirected to the read view because there is only one record. The read view offers a
 * Download button, whose custom action redirects to the packaged archive.
 * `readObjectChangesFromRequest` copies the submitted form fields into the object and reports
 * whether they validated.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SelfServiceHTMLResponse extends HTMLResponse<SelfService>
{
    public static final String FIELD_SSO_INFORMATION = "FIELD_SSO_INFORMATION";
    private static Logger jamfLog = Logger.getLogger(SelfServiceHTMLResponse.class);
    public static final String TAB_INSTALLATION = "Installation";
    public static final String TAB_AUTHENTICATION = "Authentication";
    public static final String TAB_NOTIFICATIONS = "TAB_NOTIFICATIONS";
    public static final String FIELD_INSTALL_AUTOMATICALLY = "installAutomatically";
    public static final String FIELD_INSTALL_LOCATION = "installLocation";
    public static final String FIELD_NOTIFICATIONS_ENABLED = "FIELD_NOTIFICATIONS_ENABLED";
    public static final String FIELD_NETWORK_USER_LOGIN = "networkUserLogin";

	/**
	 * Typed alias of `targetObject`; it stays null until `castObject` runs.
	 */
	SelfService ss;


    public SelfServiceHTMLResponse()
    {
        respondToURI = "selfService.html";
        redirectParentURI = "view/settings/computer";
        includePageListObjects = "";
        includePageCRUDForObject = "selfService.jsp";
        targetObject = new SelfService();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        ss = (SelfService) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        // There is no list of settings records, so a list request is sent to the single object's
        // read view.
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected int prepareObjectView()
    {
        if ( operation == 'r' )
        {
            // The Download button is added only when reading, not while editing.
            request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "Download");
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating self service object from request...");

        boolean ok = true;
        // Checkbox handling: any non-blank parameter counts as checked, and an absent one as
        // unchecked.
        ss.setInstallAutomatically(StringUtils.isNotBlank(request.getParameter(FIELD_INSTALL_AUTOMATICALLY)));
        // The location is checked and stored only when automatic install is on; otherwise the
        // previous location is kept.
        if(ss.isInstallAutomatically())
        {
            String location = request.getParameter(FIELD_INSTALL_LOCATION);
            if(StringUtils.isBlank(location))
            {
                ok = false;
                addErrorToRequest(FIELD_INSTALL_LOCATION, "");
            }
            else
            {
                // Surrounding spaces are removed, e.g. "  /Applications/Self Service.app " becomes
                // "/Applications/Self Service.app".
                ss.setInstallLocation(location.trim());
            }
        }
        // A missing or non-numeric value makes `parseInt` throw `NumberFormatException`, and
        // nothing here catches it.
        ss.setUserLoginLevel(Integer.parseInt(request.getParameter(FIELD_NETWORK_USER_LOGIN)));
        ss.setNotificationsEnabled(StringUtils.isNotBlank(request.getParameter(FIELD_NOTIFICATIONS_ENABLED)));

        // False only when automatic install is on with a blank location; the other fields are
        // still copied into `ss`.
        return ok;
    }

    @Override
    protected int respondToCustomAction()
    {
        try
        {
            // The redirect path is relative to the current page; the redirect status is returned
            // whether or not `sendRedirect` succeeds.
            response.sendRedirect("bin/SelfService.tar.gz");
        }
        catch (Exception e)
        {
        }

        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }
}
