/*
 * Sets up the event-log page handler for the single-entry detail view. Before handing off to the
 * parent's view preparation, it clears the editAllowed and History request attributes and sets the
 * ACTION_USE_BROWSER_BACK_FUNCTION flag.
 */
package com.pelreren.jss.events;

import org.apache.log4j.Logger;

public class EventLogDetailHTMLResponse extends EventLogsHTMLResponse {

    private static final Logger jamfLog = Logger.getLogger(EventLogDetailHTMLResponse.class);

    public EventLogDetailHTMLResponse() {
        targetObject = new EventLogEntry();
        respondToURI = "eventLogDetail.html";
        includePageListObjects = "eventLogDetail.jsp";
        parentTabURI = "view/settings/all";
        primaryResponderForCrudObject = false;
    }

    @Override
    public int prepareObjectView() {
        request.removeAttribute("editAllowed");
        request.removeAttribute("History");
        request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
        return super.prepareObjectView();
    }

}
