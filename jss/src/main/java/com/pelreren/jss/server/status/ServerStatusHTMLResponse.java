package com.pelreren.jss.server.status;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.managementextensions.JamfMBeanHelper;
import com.pelreren.jss.managementextensions.MemoryStatistics;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves status.html. The page loads empty and is filled only by the AJAX refresh.
 */
public class ServerStatusHTMLResponse extends HTMLResponse<ServerStatus>
{
    private static final Logger jamfLog = Logger.getLogger(ServerStatusHTMLResponse.class);

    public static final String AJAX_ACTION_REFRESH = "AJAX_ACTION_REFRESH";


    public ServerStatusHTMLResponse()
    {
        respondToURI = "status.html";
        parentTabURI = "view/settings/all";
        targetObject = new ServerStatus();

        includePageListObjects = "status.jsp";
        pageTitle = "Memory Usage";
    }


    // Memory values are loaded through the AJAX refresh action
    @Override
    public int prepareListView()
    {
        // Nothing is put into the request; the memory figures arrive later through the AJAX
        // refresh.
        jamfLog.debug("Preparing Memory Usage page...");

        return INCLUDE_PAGE_LIST_OBJECTS;
    }


    // There is no item view for this page
    @Override
    protected int prepareObjectView()
    {
        // Only the list view exists, so any request for an item view is rejected with 400.
        return HttpServletResponse.SC_BAD_REQUEST;
    }


    @Override
    public boolean readObjectChangesFromRequest()
    {
        // No fields are read from the request, yet this reports success so that generic handling
        // does not fail.
        return true;
    }

    @Override
    public boolean isHideInCloud()
    {
        return true;
    }

    @Override
    protected void castObject()
    {
    }


    /**
     * Responds to AJAX requests on the list page.
     *
     * @param xmldoc XML document to write the response to
     * @param root   root element of the ajaxAction to write the response to
     * @return 0 on success, 400 for an unknown action
     */
    @Override
    public int respondToListAJAXRequest(Document xmldoc, Element root)
    {
        // Throws NullPointerException if ajaxAction is null. Any value other than the refresh
        // action gets 400.
        if (ajaxAction.equals(AJAX_ACTION_REFRESH))
        {
            // Heap figures come from the management-bean statistics, not from Runtime as in the
            // database status page. The XML element names match that page.
            MemoryStatistics memoryStatistics = JamfMBeanHelper.getMemoryStats();
            XMLUtils.addElementToDocument(xmldoc, root, "freeMemory", memoryStatistics.getHeapFree());
            XMLUtils.addElementToDocument(xmldoc, root, "freeMemoryDisplay", SizeUtils.bytesToDisplaySize(memoryStatistics.getHeapFree()));
            XMLUtils.addElementToDocument(xmldoc, root, "usedMemory", memoryStatistics.getHeapUsed());
            XMLUtils.addElementToDocument(xmldoc, root, "usedMemoryDisplay", SizeUtils.bytesToDisplaySize(memoryStatistics.getHeapUsed()));
            return 0;
        }

        return HttpServletResponse.SC_BAD_REQUEST;
    }
}
