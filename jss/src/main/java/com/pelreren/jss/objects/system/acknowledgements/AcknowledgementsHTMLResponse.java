/*
 * Serves "acknowledgements.html" under the settings tab by including "acknowledgements.jsp" for
 * the list view. The page is bound to an Acknowledgements target object. It accepts no edits,
 * because readObjectChangesFromRequest returns false and castObject does nothing.
 */
package com.pelreren.jss.objects.system.acknowledgements;

import com.pelreren.jss.frontend.HTMLResponse;

public class AcknowledgementsHTMLResponse extends HTMLResponse<Acknowledgements> {
    public AcknowledgementsHTMLResponse() {
        respondToURI = "acknowledgements.html";
        parentTabURI = "view/settings/all";
        includePageListObjects = "acknowledgements.jsp";
        pageTitle = "Acknowledgements";
        targetObject = new Acknowledgements();
    }

    @Override
    protected void castObject() {

    }

    @Override
    protected int prepareListView() {
        // The list view needs no preparation. It only selects the include page set in the
        // constructor.
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }
}
