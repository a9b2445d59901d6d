/*
 * Handles the restricted software web page. The constructor sets the page URI, redirect target and
 * JSP, and uses a blank RestrictedSoftware as the target object. castObject stores the target in a
 * typed field, which stays null until it runs and is then used by readObjectChangesFromRequest and
 * getDeployableObject. The list view loads every title under a single "Name" heading. Form input
 * is copied into the object, and the name and process are required to be non-empty.
 */
package com.pelreren.jss.objects.restrictedsoftware;

import com.pelreren.jss.frontend.DeployableObjectHTMLResponse;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;

import java.util.List;

import org.apache.log4j.Logger;

public class RestrictedSoftwareHTMLResponse extends DeployableObjectHTMLResponse<RestrictedSoftware> {

    private static Logger jamfLog = Logger.getLogger(RestrictedSoftwareHTMLResponse.class);
    public static final String TAB_OPTIONS = "Options";
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_PROCESS_NAME = "FIELD_PROCESS_NAME";
    public static final String FIELD_MATCH_EXACT_PROCESS_NAME = "FIELD_MATCH_EXACT_PROCESS_NAME";
    public static final String FIELD_SEND_NOTIFICATION = "FIELD_SEND_NOTIFICATION";
    public static final String FIELD_KILL_PROCESS = "FIELD_KILL_PROCESS";
    public static final String FIELD_DELETE_EXECUTABLE = "FIELD_DELETE_EXECUTABLE";
    public static final String FIELD_DISPLAY_MESSAGE = "FIELD_DISPLAY_MESSAGE";
    public static final String TAB_SCOPE = "Scope";
    RestrictedSoftware restrictedSoftware;

    public RestrictedSoftwareHTMLResponse() {
        respondToURI = "restrictedSoftware.html";
        redirectParentURI = "restrictedSoftware.html";
        includePageCRUDForObject = "restrictedSoftware.jsp";

        targetObject = new RestrictedSoftware();
        parentTabURI = "computers.html";
    }

    @Override
    protected void castObject() {
        restrictedSoftware = (RestrictedSoftware) targetObject;
    }

    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        List<RestrictedSoftware> restrictedSoftwareTitles = RestrictedSoftwareHelper.getRestrictedSoftwareTitles();
        for (RestrictedSoftware rs : restrictedSoftwareTitles) {
            listObjects.add(rs);
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;
        restrictedSoftware.setName(request.getParameter(FIELD_DISPLAY_NAME));
        // An empty name records an error on the Options tab and makes the method return false, but
        // the later fields are still read.
        if (restrictedSoftware.getName().equals("")) {
            ok = false;
            addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_OPTIONS, null, null, null);
        }
        // The site is changed only when sites are enabled and the account has full access;
        // otherwise the object keeps its current site.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            jamfLog.debug("Setting SiteID to :" + request.getParameter(FIELD_SITE));
            restrictedSoftware.setSiteForEdit(request.getParameter(FIELD_SITE));
            jamfLog.debug("SiteID:" + restrictedSoftware.getSite().getID());
        }
        restrictedSoftware.setProcess(request.getParameter(FIELD_PROCESS_NAME));
        if (restrictedSoftware.getProcess().equals("")) {
            ok = false;
            addErrorToRequest(FIELD_PROCESS_NAME, "", TAB_OPTIONS, null, null, null);
        }
        // These options are checkboxes: a present parameter means checked, and an absent one gives
        // false.
        restrictedSoftware.setMatchExactProcess(request.getParameter(FIELD_MATCH_EXACT_PROCESS_NAME) != null);
        restrictedSoftware.setSendNotificationToAdmins(request.getParameter(FIELD_SEND_NOTIFICATION) != null);
        restrictedSoftware.setKillProcess(request.getParameter(FIELD_KILL_PROCESS) != null);
        // Delete executable is kept only together with exact matching: with exact matching off and
        // the delete box checked, it is saved as false.
        restrictedSoftware.setDeleteExecutable(restrictedSoftware.isMatchExactProcess()
                && request.getParameter(FIELD_DELETE_EXECUTABLE) != null);
        restrictedSoftware.setDisplayMessageToUser(request.getParameter(FIELD_DISPLAY_MESSAGE));

        return ok;
    }

    @Override
    public RestrictedSoftware getDeployableObject() {
        return restrictedSoftware;
    }
}
