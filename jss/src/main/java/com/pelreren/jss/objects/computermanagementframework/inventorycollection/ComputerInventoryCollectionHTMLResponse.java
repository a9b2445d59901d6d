/*
 * Maps the submitted inventory collection settings form onto one ComputerInventoryCollection
 * object. The constructor sets the base class routing: the URI served, the redirect target, the
 * CRUD include page and a fresh target object. List requests are redirected to the read view, and
 * object requests are answered with the CRUD include page. On submission each checkbox setting
 * becomes true when its parameter is present, and three groups of parallel path and platform
 * arrays rebuild the custom application, font and plugin path lists.
 */
package com.pelreren.jss.objects.computermanagementframework.inventorycollection;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ComputerInventoryCollectionHTMLResponse extends HTMLResponse<ComputerInventoryCollection> {
    private static Logger jamfLog = Logger.getLogger(ComputerInventoryCollectionHTMLResponse.class);

    /**
     * readObjectChangesFromRequest looks parameters up by these exact strings, so a FIELD_ value
     * that differs from the posted input name makes that setting read as false.
     */
    public static final String TAB_SOFTWARE = "Software";
    public static final String FIELD_INCLUDE_APPLICATIONS = "includeApplications";
    public static final String FIELD_INCLUDE_FONTS = "includeFonts";
    public static final String FIELD_INCLUDE_PLUGINS = "includePlugins";
    public static final String TAB_GENERAL = "General";
    public static final String FIELD_INCLUDE_ACCOUNTS = "includeAccounts";
    public static final String FIELD_CALCULATE_SIZES = "calculateSizes";
    public static final String FIELD_INCLUDE_HIDDEN_ACCOUNTS = "includeHiddenAccounts";
    public static final String FIELD_INCLUDE_PRINTERS = "includePrinters";
    public static final String FIELD_INCLUDE_SERVICES = "includeServices";
    public static final String FIELD_COLLECT_MOBILE_DEVICE_INFO = "collectMobileDeviceInfo";
    public static final String FIELD_UPDATE_LDAP_INFO = "updateLDAPInfoOnInventorySubmissions";
    public static final String FIELD_INCLUDE_PACKAGES = "includePackages";
    public static final String FIELD_INCLUDE_SWU = "includeSWU";
    public static final String FIELD_MONITOR_BEACONS = "monitorBeacons";

    public static final String SUB_TAB_APP_MAPPINGS = "Applications";
    public static final String SUB_TAB_ADD_APPLICATION = "SUB_TAB_ADD_APPLICATION";
    public static final String FIELD_MONITOR_APPLICATION_USAGE = "monitorApplicationUsage";
    public static final String FIELD_APPLICATION_SEARCH_PATH_HEADING = "FIELD_APPLICATION_SEARCH_PATH_HEADING";
    public static final String FIELD_APPLICATION_PATH = "FIELD_APPLICATION_PATH";
    public static final String FIELD_APPLICATION_PLATFORM = "FIELD_APPLICATION_PLATFORM";

    public static final String SUB_TAB_FONT_MAPPINGS = "Fonts";
    public static final String SUB_TAB_ADD_FONT = "SUB_TAB_ADD_FONT";
    /**
     * This has the same value as FIELD_INCLUDE_FONTS, so both constants name one request
     * parameter; FIELD_INCLUDE_PLUGIN_USAGE and FIELD_INCLUDE_PLUGINS likewise share a value.
     */
    public static final String FIELD_INCLUDE_FONT_USAGE = "includeFonts";
    public static final String FIELD_FONT_SEARCH_PATH_HEADING = "FIELD_FONT_SEARCH_PATH_HEADING";
    public static final String FIELD_FONT_PATH = "FIELD_FONT_PATH";
    public static final String FIELD_FONT_PLATFORM = "FIELD_FONT_PLATFORM";

    public static final String SUB_TAB_PLUGIN_MAPPINGS = "Plug-ins";
    public static final String SUB_TAB_ADD_PLUGIN = "SUB_TAB_ADD_PLUGIN";
    public static final String FIELD_INCLUDE_PLUGIN_USAGE = "includePlugins";
    public static final String FIELD_PLUGIN_SEARCH_PATH_HEADING = "FIELD_PLUGIN_SEARCH_PATH_HEADING";
    public static final String FIELD_PLUGIN_PATH = "FIELD_PLUGIN_PATH";
    public static final String FIELD_PLUGIN_PLATFORM = "FIELD_PLUGIN_PLATFORM";

    /**
     * Typed view of targetObject set by castObject; readObjectChangesFromRequest dereferences it,
     * so castObject must have run before it.
     */
    ComputerInventoryCollection inventoryCollection;

    public ComputerInventoryCollectionHTMLResponse() {
        respondToURI = "inventoryCollection.html";
        redirectParentURI = "view/settings/computer";
        includePageListObjects = "";
        includePageCRUDForObject = "inventoryCollection.jsp";
        // Each response starts with a new, unsaved instance as its target.
        targetObject = new ComputerInventoryCollection();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        inventoryCollection = (ComputerInventoryCollection) targetObject;
    }

    /**
     * There is no list page (includePageListObjects is empty), so a list request is sent on to the
     * read view with status 307.
     */
    @Override
    protected int prepareListView() {
        redirectRequestToRead();
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    /**
     * Object requests are rendered through includePageCRUDForObject, inventoryCollection.jsp.
     */
    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * An unchecked checkbox sends no parameter at all, so each flag is set from whether its
     * parameter is present, whatever its value; ok is never reassigned, so the method returns true
     * in every case.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating inventory collection object from request...");
        boolean ok = true;

        // Example: a request carrying includeAccounts=on sets the flag to true, and one without
        // includeAccounts sets it to false.
        inventoryCollection.setIncludeAccounts(request.getParameter(FIELD_INCLUDE_ACCOUNTS) != null ? true : false);
        inventoryCollection.setCalculateSizes(request.getParameter(FIELD_CALCULATE_SIZES) != null ? true : false);
        inventoryCollection.setIncludeHiddenAccounts(request.getParameter(FIELD_INCLUDE_HIDDEN_ACCOUNTS) != null ? true : false);
        inventoryCollection.setIncludePrinters(request.getParameter(FIELD_INCLUDE_PRINTERS) != null ? true : false);
        inventoryCollection.setIncludeServices(request.getParameter(FIELD_INCLUDE_SERVICES) != null ? true : false);
        inventoryCollection.setCollectSycnedMobileDeviceInfo(request.getParameter(FIELD_COLLECT_MOBILE_DEVICE_INFO) != null ? true : false);
        inventoryCollection.setUpdateLDAPInfoOnComputerInventorySubmissions(request.getParameter(FIELD_UPDATE_LDAP_INFO) != null ? true : false);
        inventoryCollection.setIncludePackages(request.getParameter(FIELD_INCLUDE_PACKAGES) != null ? true : false);
        inventoryCollection.setIncludeSWU(request.getParameter(FIELD_INCLUDE_SWU) != null ? true : false);
        inventoryCollection.setMonitorBeacons(request.getParameter(FIELD_MONITOR_BEACONS) != null ? true : false);

        inventoryCollection.setMonitorApplicationUsage(request.getParameter(FIELD_MONITOR_APPLICATION_USAGE) != null ? true : false);
        // The two arrays are read by the same index, so path[i] is paired with platform[i]; both
        // are null when the form sends no rows.
        String[] path = request.getParameterValues(FIELD_APPLICATION_PATH);
        String[] platform = request.getParameterValues(FIELD_APPLICATION_PLATFORM);
        // Clearing first makes the submitted rows replace the stored custom paths instead of
        // adding to them; with no path parameters the list ends empty.
        inventoryCollection.clearCustomApplicationPaths();
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                ComputerPlatform cp = ComputerPlatform.fromString(platform[i]);
                // Rows whose platform string maps to NONE, or whose path is empty or whitespace,
                // are dropped.
                if (cp != ComputerPlatform.NONE && StringUtils.isNotBlank(path[i])) {
                    InventoryPath ip = new InventoryPath(path[i], cp);
                    // A row equal to an entry already in the default application paths is not
                    // stored as a custom path.
                    if (!inventoryCollection.getDefaultApplicationPaths().contains(ip)) {
                        inventoryCollection.addCustomApplicationPath(ip);
                    }
                }
            }
        }
        // Fonts follow the same clear-then-rebuild steps as applications, checked against the
        // default font paths.
        inventoryCollection.setIncludeFonts(request.getParameter(FIELD_INCLUDE_FONT_USAGE) != null ? true : false);
        path = request.getParameterValues(FIELD_FONT_PATH);
        platform = request.getParameterValues(FIELD_FONT_PLATFORM);
        inventoryCollection.clearCustomFontPaths();
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                ComputerPlatform cp = ComputerPlatform.fromString(platform[i]);
                if (cp != ComputerPlatform.NONE && StringUtils.isNotBlank(path[i])) {
                    InventoryPath ip = new InventoryPath(path[i], cp);
                    if (!inventoryCollection.getDefaultFontPaths().contains(ip)) {
                        inventoryCollection.addCustomFontPath(ip);
                    }
                }
            }
        }
        // Plug-ins follow the same steps, checked against the default plugin paths.
        inventoryCollection.setIncludePlugins(request.getParameter(FIELD_INCLUDE_PLUGIN_USAGE) != null ? true : false);
        path = request.getParameterValues(FIELD_PLUGIN_PATH);
        platform = request.getParameterValues(FIELD_PLUGIN_PLATFORM);
        inventoryCollection.clearCustomPluginPaths();
        if (path != null) {
            for (int i = 0; i < path.length; i++) {
                ComputerPlatform cp = ComputerPlatform.fromString(platform[i]);
                if (cp != ComputerPlatform.NONE && StringUtils.isNotBlank(path[i])) {
                    InventoryPath ip = new InventoryPath(path[i], cp);
                    if (!inventoryCollection.getDefaultPluginPaths().contains(ip)) {
                        inventoryCollection.addCustomPluginPath(ip);
                    }
                }
            }
        }

        return ok;
    }
}
