/*
 * Serves the dock item list and edit pages. The constructor wires the page names and a blank
 * target item, and prepareListView fills the rows. readObjectChangesFromRequest copies form fields
 * into the item cast in castObject and returns false when any field fails.
 */
package com.pelreren.jss.objects.dockitem;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.spring.SpringBridge;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class DockItemHTMLResponse extends HTMLResponse<DockItem> {
    private static Logger jamfLog = Logger.getLogger(DockItemHTMLResponse.class);

    public static final String FIELD_DISPLAY_NAME = "name";
    public static final String FIELD_TYPE = "type";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_CONTENTS = "contents";
    public static final String FIELD_PLIST = "plist";
    public static final String FIELD_UPLOAD_PLIST = "uploadPlist";

    public DockItemHelper dockItemHelper;

    public DockItemHTMLResponse() {
        dockItemHelper = SpringBridge.beans().getDockItemHelper();
        respondToURI = "dockItems.html";
        redirectParentURI = "dockItems.html";
        includePageListObjects = "dockItems.jsp";
        includePageCRUDForObject = "dockItem.jsp";
        targetObject = new DockItem();
        parentTabURI = "view/settings/all";
    }

    /**
     * Refers to the same object as targetObject once castObject runs; readObjectChangesFromRequest
     * edits it through this field.
     */
    DockItem dockItem;

    protected void castObject() {
        dockItem = (DockItem) targetObject;
    }

    protected int prepareListView() {
        listHeadings.add("Name");
        listHeadings.add("Path");
        for (DockItem dockItem : dockItemHelper.getDockItems()) {
            listObjects.add(dockItem);
            // Adds the path as an extra display value for each row, to match the Path heading.
            dockItem.getDisplayFieldValues().add(dockItem.getPath());
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Runs every check instead of stopping early, so name, duplicate and path errors can all be
     * reported together.
     */
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating dockItem from request...");
        boolean ok = true;
        String name = request.getParameter(DockItemHTMLResponse.FIELD_DISPLAY_NAME);
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(DockItemHTMLResponse.FIELD_DISPLAY_NAME, "");
            dockItem.setName("");
        } else {
            dockItem.setName(name.trim());
        }
        // Runs after the name is set, so it compares the trimmed name and ignores an existing item
        // that has this item's own id.
        if (dockItemHelper.nameExists(dockItem)) {
            ok = false;
            addErrorToRequest(DockItemHTMLResponse.FIELD_DISPLAY_NAME, "Duplicate");
        }
        dockItem.setType(request.getParameter(DockItemHTMLResponse.FIELD_TYPE));
        String path = request.getParameter(DockItemHTMLResponse.FIELD_PATH);
        if (StringUtils.isBlank(path)) {
            ok = false;
            addErrorToRequest(DockItemHTMLResponse.FIELD_PATH, "");
            dockItem.setPath("");
        } else {
            dockItem.setPath(path.trim());
        }

        // Contents change only for a non-blank plist; DockItemHelper.create and update rebuild
        // contents from name, type and path before saving.
        String plist = request.getParameter(DockItemHTMLResponse.FIELD_PLIST);
        if (StringUtils.isNotBlank(plist)) {
            dockItem.setContents(plist.trim());
        }

        return ok;
    }

}
