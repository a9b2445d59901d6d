/*
 * Serves the computer inventory display preferences page, with a ComputerInventoryPreferences
 * object as its target and computerInventoryDisplayPreferences.jsp as its page. A list request is
 * redirected to the read view. The object view loads the user's stored heading names as ReconField
 * instances and exposes them as the preferences request attribute. On submit, the
 * FIELD_DISPLAY_FIELD values replace the field list that update writes out.
 */
package com.pelreren.jss.objects.userpreferences.computerinventory;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;

import javax.servlet.http.HttpServletResponse;

public class ComputerInventoryPreferencesHTMLResponse extends HTMLResponse<ComputerInventoryPreferences> {

    private ComputerInventoryPreferences preferences;
    public static final String SUB_TAB_COMPUTER = "Computer";
    public static final String SUB_TAB_USER_AND_LOCATION = "User and Location";
    public static final String SUB_TAB_OPERATING_SYSTEM = "Operating System";
    public static final String SUB_TAB_HARDWARE = "Hardware";
    public static final String SUB_TAB_PURCHASING = "Purchasing";
    public static final String SUB_TAB_STORAGE = "Storage";
    public static final String SUB_TAB_EXTENSION_ATTRIBUTES = "Extension Attributes";
    public static final String FIELD_DISPLAY_FIELD = "FIELD_DISPLAY_FIELD";

    public ComputerInventoryPreferencesHTMLResponse() {
        respondToURI = "computerInventoryDisplayPreferences.html";
        redirectParentURI = "view/settings/computer";
        includePageListObjects = "";
        includePageCRUDForObject = "computerInventoryDisplayPreferences.jsp";
        targetObject = new ComputerInventoryPreferences();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected int prepareListView() {
        // There is no list of these preferences, so a list request goes straight to the
        // single-object view with a 307 status.
        this.redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected void castObject() {
        // preferences stays null until this cast runs, and both prepareObjectView and
        // readObjectChangesFromRequest dereference it.
        preferences = (ComputerInventoryPreferences) targetObject;
    }

    @Override
    protected int prepareObjectView() {
        // Appends to the list rather than replacing it; on a new ComputerInventoryPreferences the
        // list starts empty, and with no stored headings it stays empty.
        preferences.getDisplayFields().addAll(ReconFieldHelper.getComputerInstances(DefaultsCommand.defaultsReadArrayList(user, DefaultsCommand.PREFERENCE_KEY_NAME_DEFAULT_COMPUTER_DISPLAY_HEADINGS)));
         request.setAttribute("preferences", preferences);

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;

        // getParameterValues returns null when the request carries no such parameter, and the list
        // is then left empty, so saving clears all headings.
        String displayFields[] = request.getParameterValues(FIELD_DISPLAY_FIELD);
        // Clearing first drops any earlier fields, so only the submitted ones remain, in request
        // order.
        preferences.getDisplayFields().clear();
        if (displayFields != null) {
            for (String field : displayFields) {
                preferences.getDisplayFields().add(ReconField.getComputerInstance(field));
            }
        }

        // Any input is accepted, so this method reports success in every case.
        return ok;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
