package com.pelreren.jss.objects.system.limitedaccess;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.LimitedAccessMode;

import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * HTMLResponse class for managing limited access records on the system settings page
 *
 */
public class LimitedAccessSettingsHTMLResponse extends HTMLResponse<LimitedAccessSettings> {

    public static final String FIELD_LIMITED_ACCESS_MODE_HEADING = "FIELD_LIMITED_ACCESS_MODE_HEADING";
    public static final String FIELD_LIMITED_ACCESS_MODE = "FIELD_LIMITED_ACCESS_MODE";
    public static final String AJAX_ACTION_DELETE_ADDRESS = "AJAX_ACTION_DELETE_ADDRESS";

    LimitedAccessSettings settings;

    public LimitedAccessSettingsHTMLResponse() {
        respondToURI = "limitedAccess.html";
        redirectParentURI = "view/settings/system";
        includePageCRUDForObject = "limitedAccess.jsp";
        targetObject = new LimitedAccessSettings();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        settings = (LimitedAccessSettings) targetObject;
    }

    /**
     * There is no separate list view; the request is redirected to the read view,
     * which covers the settings of all addresses
     */
    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    /**
     * Prepare an object for display using the jsp page
     */
    @Override
    protected int prepareObjectView() {
        // Returns a fixed code and does no preparation of its own.
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public boolean isHideInCloud() {
        return true;
    }

    /**
     * Handle AJAX actions
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Deletes only when the address is already in the cached map; an unknown address is
        // ignored without error.
        if (ajaxAction.equals(AJAX_ACTION_DELETE_ADDRESS)) {
            String address = request.getParameter("addrID");
            LimitedAccessSettings las = LimitedAccessSettingsHelper.getSettingsByAddress().get(address);
            if (las != null) {
                las.delete(user);
            }
        }
        return 0;
    }

    /**
     * Read the limited access mode of every address on the page into the in-memory settings
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean success = true;
        // The loop runs over the cached addresses, not over the request parameters, so fields for
        // addresses absent from the cache are ignored.
        for (String address : LimitedAccessSettingsHelper.getSettingsByAddress().keySet()) {
            LimitedAccessSettings las = LimitedAccessSettingsHelper.getSettingsByAddress().get(address);
            int value = LimitedAccessMode.FULL.getValue();
            try {
                // A missing or non-numeric field throws NumberFormatException and leaves the mode
                // at FULL.
                value = Integer.parseInt(request.getParameter(FIELD_LIMITED_ACCESS_MODE + address));
            } catch (NumberFormatException e) {
            }
            las.setLimitedAccessMode(LimitedAccessMode.typeForValue(value));
        }
        return success;
    }

}
