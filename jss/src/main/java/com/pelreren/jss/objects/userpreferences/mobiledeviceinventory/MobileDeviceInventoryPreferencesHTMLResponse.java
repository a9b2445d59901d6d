/*
 * Serves the mobile device inventory display page. A list request is redirected to the read view,
 * and prepareObjectView fills the preferences with the fields saved in the user's defaults and
 * exposes them to the JSP. readObjectChangesFromRequest rebuilds the field list from the submitted
 * form. Both methods use the preferences field, which castObject must have set from targetObject
 * first.
 */
package com.pelreren.jss.objects.userpreferences.mobiledeviceinventory;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import javax.servlet.http.HttpServletResponse;

public class MobileDeviceInventoryPreferencesHTMLResponse extends HTMLResponse<MobileDeviceInventoryPreferences> {
    private MobileDeviceInventoryPreferences preferences;

    public static final String SUB_TAB_MOBILE_DEVICE = "Mobile Device";
    public static final String SUB_TAB_LOCATION = "Location";
    public static final String SUB_TAB_PURCHASING = "Purchasing";
    public static final String SUB_TAB_SECURITY = "Security";

    /**
     * Request parameter name for the chosen fields; it can repeat, one value per field, in
     * submitted order.
     */
    public static final String FIELD_DISPLAY_FIELD = "FIELD_DISPLAY_FIELD";

    public MobileDeviceInventoryPreferencesHTMLResponse() {
        respondToURI = "mobileDeviceInventoryDisplayPreferences.html";
        redirectParentURI = "view/settings/mobileDevice";
        includePageListObjects = "";
        includePageCRUDForObject = "mobileDeviceInventoryDisplayPreferences.jsp";
        targetObject = new MobileDeviceInventoryPreferences();
        parentTabURI = "view/settings/all";
    }

    protected int prepareListView() {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    protected void castObject() {
        preferences = (MobileDeviceInventoryPreferences) targetObject;
    }

    protected int prepareObjectView() {
        // Appends to whatever the list already holds, turning each stored name into a mobile
        // device ReconField.
        preferences.getDisplayFields().addAll(ReconFieldHelper.getMobileDeviceInstances(DefaultsCommand.defaultsReadArrayList(user, "mobileDeviceDisplayHeadings")));
        request.setAttribute("preferences", preferences);
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;

    }

    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;

        String[] displayFields = request.getParameterValues(FIELD_DISPLAY_FIELD);
        // Cleared first so the submitted set replaces the old one; with no parameter at all the
        // list stays empty, and update then writes an empty list and clears the account's
        // headings.
        preferences.getDisplayFields().clear();
        if (displayFields != null) {
            for (String field : displayFields) {
                preferences.getDisplayFields().add(ReconField.getMobileDeviceInstance(field));
            }
        }

        return ok;
    }

    public boolean isEditable() {
        return true;
    }
}
