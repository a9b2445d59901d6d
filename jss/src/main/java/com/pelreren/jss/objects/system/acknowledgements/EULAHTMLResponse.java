/*
 * Serves "eula.html" by including "eulaDisplay.jsp" with the side navigation hidden. No parent tab
 * or target object is set here. It accepts no edits, because readObjectChangesFromRequest returns
 * false.
 */
package com.pelreren.jss.objects.system.acknowledgements;

import com.pelreren.jss.frontend.HTMLResponse;

public class EULAHTMLResponse extends HTMLResponse<Acknowledgements> {
    public EULAHTMLResponse() {
        respondToURI = "eula.html";
        includePageListObjects = "eulaDisplay.jsp";
        showSideNavigation = false;
        pageTitle = "End User License Agreement";
    }

    @Override
    protected void castObject() {

    }

    @Override
    protected int prepareListView() {
        // Like the acknowledgements page, the list view only selects the configured include page.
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
