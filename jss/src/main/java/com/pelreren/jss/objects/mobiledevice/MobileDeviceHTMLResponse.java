/*
 * Serves the mobile devices page. prepareListView walks the device shells, keeping those in the
 * current site that match the search term and, when one is found, the stored advanced-search
 * result, and fills each kept shell's display columns. When saving, the general and
 * user-and-location fields are read into the device that castObject takes from targetObject, so
 * castObject must run first. Creating and cloning are turned off, and every AJAX request gets
 * BAD_REQUEST. SearchResultCategory is a value holder for rows of an app search.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The mobile devices page (mobileDevices.html): the list of mobile devices, narrowed by a search
 * term, and each device's inventory record, whose general and user and location details can be
 * edited. It is the page for every MobileDevice, registered in HTMLResponse.initResponseMap.
 */
public class MobileDeviceHTMLResponse extends HTMLResponse<MobileDevice>
{
    private static Logger jamfLog = Logger.getLogger(MobileDeviceHTMLResponse.class);

    /**
     * Both the search parameter and the request attribute that holds the trimmed, lower-cased
     * term.
     */
    public static final String FIELD_QUERY = "query";

    /**
     * Tab and side-tab names used to place field errors on the inventory record.
     */
    public static final String TAB_INVENTORY = "Inventory";
    public static final String SIDE_TAB_GENERAL = "General";
    public static final String SIDE_TAB_LOCATION = "User and Location";

    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_ASSET_TAG = "FIELD_ASSET_TAG";
    public static final String FIELD_SITE = "FIELD_SITE";

    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REALNAME = "FIELD_REALNAME";
    public static final String FIELD_EMAIL = "FIELD_EMAIL";
    public static final String FIELD_POSITION = "FIELD_POSITION";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String FIELD_ROOM = "FIELD_ROOM";

    /**
     * One row of an app search: an app at one version, with the inventory reports and the devices
     * that have it.
     */
    public static class SearchResultCategory
    {
        /**
         * Each string starts as "", and its setter maps null to "", so getFullName never sees
         * null.
         */
        private String name = "";
        private String version = "";
        private String shortVersion = "";
        /**
         * Report ids may repeat, while each device id is kept once, in the order it was first
         * added.
         */
        private final List<Integer> reportIDs = new ArrayList<Integer>();
        private final Set<Integer> mobileDeviceIDs = new LinkedHashSet<Integer>();

        public String getName()
        {
            return name;
        }

        public void setName(String name)
        {
            this.name = name == null ? "" : name;
        }

        public String getVersion()
        {
            return version;
        }

        public void setVersion(String version)
        {
            this.version = version == null ? "" : version;
        }

        public String getShortVersion()
        {
            return shortVersion;
        }

        public void setShortVersion(String shortVersion)
        {
            this.shortVersion = shortVersion == null ? "" : shortVersion;
        }

        /**
         * The name and, when there is one, the version (with the short version in parentheses),
         * e.g. "Maps 2.1 (2.1.3)"; the key by which rows of the same app are merged.
         */
        public String getFullName()
        {
            String full = version.isEmpty() ? name : name + " " + version;
            // The short version is appended only when it is non-empty and differs from the
            // version. With name "Maps", version "" and short version "1.0", this gives "Maps
            // (1.0)"; with version and short version both "2.1", it gives "Maps 2.1".
            return shortVersion.isEmpty() || shortVersion.equals(version) ? full : full + " (" + shortVersion + ")";
        }

        public List<Integer> getReportIDs()
        {
            // Returns the field itself, so callers add to this row's list directly.
            return reportIDs;
        }

        public Set<Integer> getMobileDeviceIDs()
        {
            return mobileDeviceIDs;
        }
    }

    /**
     * Set by castObject from targetObject.
     */
    private MobileDevice mobileDevice;

    public MobileDeviceHTMLResponse()
    {
        respondToURI = "mobileDevices.html";
        redirectParentURI = "mobileDevices.html";
        includePageListObjects = "mobileDevices.jsp";
        includePageCRUDForObject = "mobileDevice.jsp";
        targetObject = new DefaultMobileDevice();
        parentTabURI = "mobileDevices.html";
    }

    @Override
    protected void castObject()
    {
        // Must run before readObjectChangesFromRequest, which writes through this field.
        mobileDevice = (MobileDevice) targetObject;
    }

    /**
     * Lists the mobile devices of the current site whose name, serial number, Wi-Fi MAC address or
     * user contains the search term (all of them without one), and only those of the search result
     * that an advanced search stored on the account under the uuid it redirects here with.
     */
    @Override
    protected int prepareListView()
    {
        // The four display values added to each row below follow the order of the last four
        // headings.
        listHeadings.add("Name");
        listHeadings.add("Username");
        listHeadings.add("Serial Number");
        listHeadings.add("Model");
        listHeadings.add("Last Inventory Update");

        // Trimmed and lower-cased once, and stored back so the page shows the term that was used.
        String query = StringUtils.trimToEmpty(request.getParameter(FIELD_QUERY)).toLowerCase();
        request.setAttribute(FIELD_QUERY, query);
        MobileDeviceSearchResult result = user.getMobileDeviceSearchResult(request.getParameter("uuid"));
        // A null result leaves found null, and no id filter applies. Otherwise the ids are copied
        // into a set for quick lookups.
        Set<Integer> found = result == null ? null : new HashSet<Integer>(result.getMobileDeviceIDs());
        if (result != null)
        {
            pageTitle = result.getTitle();
        }

        for (MobileDeviceShell shell : MobileDeviceHelper.getMobileDevices())
        {
            // With no current site, devices from every site are listed.
            if (currentSite != null && !currentSite.containsObject(shell))
            {
                continue;
            }
            // && binds tighter than ||: a shell is skipped when a term is given and does not
            // match, or when a search result exists and lacks the shell's id.
            if (!query.isEmpty() && !matches(shell, query) || found != null && !found.contains(shell.getID()))
            {
                continue;
            }
            listObjects.add(shell);
            String username = shell.getLocationInformation() == null ? "" : StringUtils.defaultString(shell.getLocationInformation().getUsername());
            // Cleared first so that building the list again does not pile values onto the same
            // shell.
            shell.getDisplayFieldValues().clear();
            shell.getDisplayFieldValues().add(username);
            shell.getDisplayFieldValues().add(StringUtils.defaultString(shell.getSerialNumber()));
            shell.getDisplayFieldValues().add(StringUtils.defaultString(shell.getModel()));
            // A device with no last report date shows an empty cell.
            shell.getDisplayFieldValues().add(shell.getLastReportDate() == null ? "" : getDisplayDateTime(shell.getLastReportDate()));
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    private static boolean matches(MobileDeviceShell shell, String query)
    {
        // Null fields, including a missing location, are skipped. Matching is a case-insensitive
        // substring test, so "c02" matches a serial starting "C02".
        String username = shell.getLocationInformation() == null ? null : shell.getLocationInformation().getUsername();
        for (String value : new String[] {shell.getName(), shell.getSerialNumber(), shell.getWifiMacAddress(), username})
        {
            if (value != null && value.toLowerCase().contains(query))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Mobile devices are added by enrolment, not on this page.
     */
    @Override
    public boolean isCreateable()
    {
        return false;
    }

    @Override
    public boolean isCloneable()
    {
        // Cloning is turned off, like creation.
        return false;
    }

    /**
     * Reads the general and user and location sections. The name is required and must be unique.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // Starts from true; unlike the save paths that call the superclass first, nothing is
        // inherited.
        boolean ok = true;

        String name = StringUtils.trimToEmpty(request.getParameter(FIELD_NAME));
        // The name is set before the check, so nameExists is given the device carrying the
        // submitted name.
        mobileDevice.setName(name);
        if (name.isEmpty())
        {
            ok = false;
            // An empty name gets an error with an empty message, and a taken name gets
            // "Duplicate"; neither adds to an error count here.
            addErrorToRequest(FIELD_NAME, "", TAB_INVENTORY, SIDE_TAB_GENERAL, null, null);
        }
        else if (MobileDeviceHelper.nameExists(mobileDevice))
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "Duplicate", TAB_INVENTORY, SIDE_TAB_GENERAL, null, null);
        }
        // A missing asset tag is stored as "".
        mobileDevice.setAssetTag(StringUtils.defaultString(request.getParameter(FIELD_ASSET_TAG)));

        // The site can change only when sites are in use, the user has full access and a site
        // value was posted.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS && request.getParameter(FIELD_SITE) != null)
        {
            mobileDevice.setSiteForEdit(request.getParameter(FIELD_SITE));
        }

        LocationInformation location = mobileDevice.getLocationInformation();
        // A device with no location information skips the whole user-and-location section.
        if (location != null)
        {
            location.setUsername(StringUtils.defaultString(request.getParameter(FIELD_USERNAME)));
            location.setRealname(StringUtils.defaultString(request.getParameter(FIELD_REALNAME)));
            location.setEmail(StringUtils.defaultString(request.getParameter(FIELD_EMAIL)));
            location.setPosition(StringUtils.defaultString(request.getParameter(FIELD_POSITION)));
            location.setPhone(StringUtils.defaultString(request.getParameter(FIELD_PHONE)));
            // Department and building are looked up by the posted id string, and whatever the
            // helpers return is stored.
            location.setDepartment(SpringBridge.beans().getDepartmentHelper().getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));
            location.setBuilding(SpringBridge.beans().getBuildingHelper().getBuildingByID(request.getParameter(FIELD_BUILDING)));
            location.setRoom(StringUtils.defaultString(request.getParameter(FIELD_ROOM)));
        }

        return ok;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // No AJAX actions are handled here, so each one is logged and refused.
        jamfLog.debug("Unknown AJAX request: " + ajaxAction);
        return BAD_REQUEST;
    }
}
