package com.pelreren.jss.objects.system.acknowledgements;

import com.pelreren.jss.frontend.HTMLResponse;

/**
 * Shows the licence agreement page with no side navigation and no target object.
 */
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
        return 0;
    }

    @Override
    protected int prepareObjectView() {
        return 2;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }
}
