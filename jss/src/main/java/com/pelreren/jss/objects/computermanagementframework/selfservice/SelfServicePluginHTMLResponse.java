/*
 * Configures the generic HTMLResponse page flow for Self Service plugins. The constructor sets the
 * list and edit JSP includes, the URIs and a fresh target object. prepareListView fills the list
 * table from the helper's cache. readObjectChangesFromRequest copies submitted form fields onto
 * the plugin being edited and records per-field errors. That method works through
 * selfServicePlugin, which castObject assigns, so castObject has to run before it.
 */
package com.pelreren.jss.objects.computermanagementframework.selfservice;

import com.pelreren.jss.frontend.HTMLResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SelfServicePluginHTMLResponse extends HTMLResponse<SelfServicePlugin> {

    private static Logger jamfLog = Logger.getLogger(SelfServicePluginHTMLResponse.class);

    public static final String ERROR_NAME = "errorName";

    public static final String TAB_BUNDLE = "TabBundle";

    public static final String FIELD_NAME = "name";
    public static final String FIELD_DESCRIPTION = "description";
    public static final String FIELD_PRIORITY = "priority";
    public static final String FIELD_PLUGIN_TYPE = "pluginType";
    public static final String FIELD_UPLOAD_BUNDLE = "Bundle";

    public static final String TAB_URL = "TabURL";

    public static final String FIELD_URL = "url";
    public static final String FIELD_OPEN_IN_BROWSER = "openInBrowser";
    public static final String FIELD_UPLOAD_ICON = "Icon";

    public static final String TARGET_BROWSER = "Open in Browser";
    public static final String TARGET_SELF_SERVICE = "Open in Self Service";

    /**
     * Typed alias of targetObject. It is null until castObject assigns it.
     */
    SelfServicePlugin selfServicePlugin;

    public SelfServicePluginHTMLResponse() {
        respondToURI = "selfServicePlugins.html";
        redirectParentURI = "selfServicePlugins.html";
        includePageListObjects = "selfServicePlugins.jsp";
        includePageCRUDForObject = "selfServicePlugin.jsp";
        targetObject = new SelfServicePlugin();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        selfServicePlugin = (SelfServicePlugin) targetObject;
    }

    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        listHeadings.add("Type");
        listHeadings.add("Priority");

        // Each cached plugin gets its type label and priority appended to its display values, in
        // the same order as the Type and Priority headings.
        for (SelfServicePlugin s : SelfServicePluginHelper.getSelfServicePlugins()) {
            listObjects.add(s);
            s.getDisplayFieldValues().add(s.getTypeDisplay());
            s.getDisplayFieldValues().add(s.getPriority());
        }

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }



    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating self service plugin object from request...");

        boolean ok = true;   // assume everything is fine

        // first read name
        String name = request.getParameter(FIELD_NAME);
        // A blank name leaves the plugin's previous name in place and only flags the field.
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_NAME, "");
        } else {
            selfServicePlugin.setName(name.trim());
        }

        // make sure name is not a duplicate
        if (SelfServicePluginHelper.nameExists(selfServicePlugin)) {
            ok = false;
            addErrorToRequest(FIELD_NAME, "Duplicate");
        }

        String description = request.getParameter(FIELD_DESCRIPTION);
        if (description != null) {
            selfServicePlugin.setDescription(description.trim());
        }
        // A missing or non-numeric priority is flagged as a field error.
        try {
            selfServicePlugin.setPriority(Integer.parseInt(request.getParameter(FIELD_PRIORITY)));
        } catch (NumberFormatException e) {
            ok = false;
            addErrorToRequest(FIELD_PRIORITY, "");
        }

        // plugin type
        selfServicePlugin.setType(request.getParameter(FIELD_PLUGIN_TYPE));
        // Only URL plugins read the URL and open-target fields, so for a bundle plugin any stored
        // URL is left untouched.
        if ("url".equals(selfServicePlugin.getType())) {
            // check url field here
            String url = request.getParameter(FIELD_URL);
            if (StringUtils.isBlank(url)) {
                ok = false;
                addErrorToRequest(FIELD_URL, "");
            } else {
                selfServicePlugin.setUrl(url.trim());
            }

            // The flag is true only when the submitted value equals "Open in Browser", the value
            // PluginOpenTargetOptions.Browser supplies to the form.
            selfServicePlugin.setOpenInBrowserAutomatically(request.getParameter(FIELD_OPEN_IN_BROWSER).equals(TARGET_BROWSER));
        }


        // False if any field failed. Fields that passed have already been applied to the object
        // either way.
        return ok;
    }

}
