/*
 * Serves the maintenance screens pages for startup messages. The constructor fixes the page URIs
 * and a blank target, and the list view shows the cached messages under a single Language heading.
 * Edits copy two request fields onto the typed target.
 */
package com.pelreren.jss.objects.startupmessages;

import com.pelreren.jss.frontend.HTMLResponse;

public class StartupMessageHTMLResponse extends HTMLResponse<StartupMessage> {

    public final static String FIELD_LANGUAGE_CODE = "FIELD_LANGUAGE_CODE";
    public final static String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";

    StartupMessage message;

    public StartupMessageHTMLResponse() {
        respondToURI = "maintenanceScreens.html";
        redirectParentURI = "maintenanceScreens.html";
        includePageCRUDForObject = "maintenanceScreen.jsp";
        targetObject = new StartupMessage();
        parentTabURI = "view/settings/all";
    }

    /**
     * Keeps a typed reference to targetObject so that readObjectChangesFromRequest can call the
     * StartupMessage setters; message is null until this runs.
     */
    @Override
    protected void castObject() {
        message = (StartupMessage) targetObject;
    }

    @Override
    protected int prepareListView() {
        listHeadings.add("Language");
        listObjects.addAll(StartupMessageHelper.getMessages());
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * A missing parameter sets that field to null; the method always returns true, so no input is
     * rejected here.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        message.setLanguageCode(request.getParameter(FIELD_LANGUAGE_CODE));
        message.setDescription(request.getParameter(FIELD_DESCRIPTION));
        return true;
    }
}
