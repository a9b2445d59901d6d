package com.pelreren.jss.server.status;

import com.pelreren.jss.database.schema.VerifyDatabaseSchema;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.utils.SizeUtils;
import com.pelreren.jss.utils.XMLUtils;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Serves statusdb.html. The list view shows table status, and the AJAX refresh returns heap
 * figures computed from Runtime.
 */
public class DatabaseStatusHTMLResponse extends HTMLResponse<DataBaseStatus>
{
    private static final Logger jamfLog = Logger.getLogger(DatabaseStatusHTMLResponse.class);

    public static final String AJAX_ACTION_REFRESH = "AJAX_ACTION_REFRESH";


    public DatabaseStatusHTMLResponse()
    {
        respondToURI = "statusdb.html";
        parentTabURI = "view/settings/all";
        // The target object supplies the read privilege that gates this page.
        targetObject = new DataBaseStatus();

        includePageListObjects = "statusdatabase.jsp";
        pageTitle = "Database Table Status";
    }


    // Puts the database table status into the request for the list page
    @Override
    public int prepareListView()
    {
        jamfLog.debug("Preparing Database Status page...");

        // Add things into the request with request.setAttribute(...)
        request.setAttribute("tableStatus", new VerifyDatabaseSchema().getTableStatus());

        return INCLUDE_PAGE_LIST_OBJECTS;
    }


    @Override
    public boolean isHideInCloud()
    {
        // This page is not shown in the cloud deployment.
        return true;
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
            Runtime runtime = Runtime.getRuntime();
            long totalMemoryAllocated = runtime.maxMemory();
            // Free heap is measured against the maximum heap: unused space in the current heap
            // plus room the heap can still grow into. Example: max 1024 MB, total 512 MB and free
            // 100 MB give 612 MB free.
            long freeMemory = (runtime.freeMemory() + runtime.maxMemory()) - runtime.totalMemory();
            // Used heap is maximum minus free. With the numbers above, 1024 - 612 = 412 MB, which
            // equals total minus free.
            long usedMemory = totalMemoryAllocated - freeMemory;
            XMLUtils.addElementToDocument(xmldoc, root, "freeMemory", freeMemory);
            XMLUtils.addElementToDocument(xmldoc, root, "freeMemoryDisplay", SizeUtils.bytesToDisplaySize(freeMemory));
            XMLUtils.addElementToDocument(xmldoc, root, "usedMemory", usedMemory);
            XMLUtils.addElementToDocument(xmldoc, root, "usedMemoryDisplay", SizeUtils.bytesToDisplaySize(usedMemory));
            return 0;
        }

        return HttpServletResponse.SC_BAD_REQUEST;
    }
}
