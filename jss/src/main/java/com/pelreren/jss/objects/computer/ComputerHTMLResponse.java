/*
 * Drives the computers list and the edit view of one computer within the HTMLResponse page cycle.
 * The constructor fixes the URIs and JSP includes. The computer field is set only by castObject,
 * so the hooks that use it rely on castObject having run first. The list view filters
 * ComputerHelper's shells by site, a search term and an optional stored search result, and fills
 * each shell's display columns. Editing copies request parameters into the computer and its
 * location and purchasing records, collecting field errors as it goes, and the AJAX hook returns
 * one FileVault 2 key as XML elements.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKey;
import com.pelreren.jss.objects.diskencryption.FileVault2ComputerKeyHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The computers page (computers.html): the list of computers, narrowed by a search term, and each
 * computer's inventory record, whose general, user and location, and purchasing details can be
 * edited. It is the page for every ComputerShell, registered in HTMLResponse.initResponseMap.
 */
public class ComputerHTMLResponse extends HTMLResponse<Computer>
{
    /**
     * Used only to note unknown AJAX actions at debug level.
     */
    private static Logger jamfLog = Logger.getLogger(ComputerHTMLResponse.class);

    /**
     * The search term is also put back as a request attribute under this name, trimmed and
     * lowercased, so the page can show it again.
     */
    public static final String FIELD_QUERY = "query";

    /**
     * Tab and side-tab labels are passed to addErrorToRequest so that each field error shows up on
     * the tab that holds the field.
     */
    public static final String TAB_INVENTORY = "Inventory";
    public static final String SIDE_TAB_GENERAL = "General";
    public static final String SIDE_TAB_LOCATION = "User and Location";
    public static final String SIDE_TAB_PURCHASING = "Purchasing";

    /**
     * FIELD_SITE is read only for full-access accounts on a site-aware server, and the other
     * general fields are read for every save.
     */
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_ASSET_TAG = "FIELD_ASSET_TAG";
    public static final String FIELD_BAR_CODE_1 = "FIELD_BAR_CODE_1";
    public static final String FIELD_BAR_CODE_2 = "FIELD_BAR_CODE_2";
    public static final String FIELD_SITE = "FIELD_SITE";

    /**
     * FIELD_DEPARTMENT and FIELD_BUILDING carry IDs that are looked up through helper beans, while
     * the rest are stored as the text sent.
     */
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REALNAME = "FIELD_REALNAME";
    public static final String FIELD_EMAIL = "FIELD_EMAIL";
    public static final String FIELD_POSITION = "FIELD_POSITION";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String FIELD_ROOM = "FIELD_ROOM";

    /**
     * FIELD_PURCHASED_OR_LEASED is compared with "Leased", and any other value or a missing one
     * means purchased. The three date fields are parsed by DateUtils.getGCFromRequest.
     */
    public static final String FIELD_PURCHASED_OR_LEASED = "FIELD_PURCHASED_OR_LEASED";
    public static final String FIELD_PO_NUMBER = "FIELD_PO_NUMBER";
    public static final String FIELD_PO_DATE = "FIELD_PO_DATE";
    public static final String FIELD_VENDOR = "FIELD_VENDOR";
    public static final String FIELD_WARRANTY_EXPIRES = "FIELD_WARRANTY_EXPIRES";
    public static final String FIELD_APPLE_CARE_ID = "FIELD_APPLE_CARE_ID";
    public static final String FIELD_LEASE_EXPIRES = "FIELD_LEASE_EXPIRES";
    public static final String FIELD_PURCHASE_PRICE = "FIELD_PURCHASE_PRICE";
    public static final String FIELD_LIFE_EXPECTANCY = "FIELD_LIFE_EXPECTANCY";
    public static final String FIELD_PURCHASING_ACCOUNT = "FIELD_PURCHASING_ACCOUNT";
    public static final String FIELD_PURCHASING_CONTACT = "FIELD_PURCHASING_CONTACT";

    /**
     * Compared with the posted ajaxAction, and the key to read is named by the
     * FIELD_FILE_VAULT_2_KEY_ID parameter.
     */
    public static final String AJAX_ACTION_READ_FILE_VAULT_2_KEY = "AJAX_ACTION_READ_FILE_VAULT_2_KEY";
    public static final String FIELD_FILE_VAULT_2_KEY_ID = "FIELD_FILE_VAULT_2_KEY_ID";

    /**
     * One row of an inventory search (applications, fonts, services...): an item with its version
     * and the computers that have it, with, for usage searches, the foreground minutes.
     */
    public static class SearchResultCategory
    {
        /**
         * Name and version start as "" and their setters turn null into "", so getFullName never
         * meets null.
         */
        private String name = "";
        private String version = "";
        /**
         * Running total of addMinutes calls, kept apart from the per-computer map; adding 30 and
         * then 45 gives 75.
         */
        private int minutes = 0;
        /**
         * Insertion-ordered sets: an ID added twice is kept once, in the position where it was
         * first added.
         */
        private final Set<Integer> computerIDs = new LinkedHashSet<Integer>();
        private final Set<Integer> reportIDs = new LinkedHashSet<Integer>();
        /**
         * Callers fill this through the getter, and nothing here keeps it in step with minutes or
         * computerIDs.
         */
        private final Map<Integer, Integer> minutesByComputerID = new HashMap<Integer, Integer>();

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

        /**
         * @return The name and, when there is one, the version, e.g. "Safari 10.1"; the key by
         * which rows of the same item are merged.
         */
        public String getFullName()
        {
            // An empty version yields the bare name, with no trailing space.
            return version.isEmpty() ? name : name + " " + version;
        }

        public int getMinutes()
        {
            return minutes;
        }

        public void addMinutes(int minutes)
        {
            this.minutes += minutes;
        }

        /**
         * Returns the live set, so callers add IDs to it directly.
         */
        public Set<Integer> getComputerIDs()
        {
            return computerIDs;
        }

        public Set<Integer> getReportIDs()
        {
            return reportIDs;
        }

        public Map<Integer, Integer> getMinutesByComputerID()
        {
            return minutesByComputerID;
        }

        /**
         * Sorts the list in place by full name, ignoring case.
         */
        public static List<SearchResultCategory> sortByName(List<SearchResultCategory> results)
        {
            // Collections.sort is stable, so "safari" and "Safari" keep the order they already
            // had. The same list is returned so the call can be chained.
            Collections.sort(results, new Comparator<SearchResultCategory>()
            {
                @Override
                public int compare(SearchResultCategory a, SearchResultCategory b)
                {
                    return a.getFullName().compareToIgnoreCase(b.getFullName());
                }
            });
            return results;
        }
    }

    /**
     * Typed view of targetObject, and null until castObject runs.
     */
    private Computer computer;

    /**
     * The request, redirect and parent tab URIs all point at computers.html, and targetObject
     * starts as a new Computer.
     */
    public ComputerHTMLResponse()
    {
        respondToURI = "computers.html";
        redirectParentURI = "computers.html";
        includePageListObjects = "computers.jsp";
        includePageCRUDForObject = "computer.jsp";
        targetObject = new Computer();
        parentTabURI = "computers.html";
    }

    @Override
    protected void castObject()
    {
        computer = (Computer) targetObject;
    }

    /**
     * Lists the computers of the current site whose name, serial number, MAC address or user
     * contains the search term (all of them without one), and only those of the search result
     * that an advanced search stored on the account under the uuid it redirects here with.
     */
    @Override
    protected int prepareListView()
    {
        // The three display values added to each shell below line up with the last three headings,
        // in this order, so changing one order means changing the other.
        listHeadings.add("Name");
        listHeadings.add("Username");
        listHeadings.add("Serial Number");
        listHeadings.add("Last Check-in");

        // A missing parameter becomes "". toLowerCase with the default locale matches the
        // lowercasing in matches, so both sides fold case the same way.
        String query = StringUtils.trimToEmpty(request.getParameter(FIELD_QUERY)).toLowerCase();
        request.setAttribute(FIELD_QUERY, query);
        ComputerSearchResult result = user.getComputerSearchResult(request.getParameter("uuid"));
        // When result is null, found stays null and does not filter. A result with no IDs gives an
        // empty set and therefore an empty list. The IDs are copied into a HashSet so each
        // contains check takes constant time.
        Set<Integer> found = result == null ? null : new HashSet<Integer>(result.getComputerIDs());
        if (result != null)
        {
            pageTitle = result.getTitle();
        }

        // The ArrayList copy holds the same shell references that ComputerHelper returned, not
        // copies of the shells.
        List<ComputerShell> computers = new ArrayList<ComputerShell>(ComputerHelper.getComputers());
        for (ComputerShell shell : computers)
        {
            // Without a current site every computer passes, and with one only the computers that
            // site contains pass.
            if (currentSite != null && !currentSite.containsObject(shell))
            {
                continue;
            }
            // && binds tighter than ||, so a shell is skipped when a query is set and it does not
            // match, or when a stored result exists and lacks its ID. With query "mac" and found
            // {3}, shell 3 named "MacBook" is listed and shell 4 named "MacBook" is not.
            if (!query.isEmpty() && !matches(shell, query) || found != null && !found.contains(shell.getID()))
            {
                continue;
            }
            listObjects.add(shell);
            // The username is blank when the shell has no location record or the record has no
            // username.
            String username = shell.getLocationInformation() == null ? "" : StringUtils.defaultString(shell.getLocationInformation().getUsername());
            // The shells are shared objects, so their display values are cleared before filling.
            // Without this, values left by an earlier listing would stay and push the columns out
            // of line.
            shell.getDisplayFieldValues().clear();
            shell.getDisplayFieldValues().add(username);
            shell.getDisplayFieldValues().add(StringUtils.defaultString(shell.getSerialNumber()));
            shell.getDisplayFieldValues().add(shell.getLastContactTime() == null ? "" : getDisplayDateTime(shell.getLastContactTime()));
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * Case-insensitive substring test over name, serial number, MAC address and username that
     * skips null fields. The query must already be lowercased: "c02" matches serial "C02XYZ".
     */
    private static boolean matches(ComputerShell shell, String query)
    {
        String username = shell.getLocationInformation() == null ? null : shell.getLocationInformation().getUsername();
        for (String value : new String[] {shell.getName(), shell.getSerialNumber(), shell.getMacAddress(), username})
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
        // Exposes to the page, as a request attribute, whether the account may view FileVault 2
        // keys. respondToAJAXRequest checks the same privilege again on its own.
        request.setAttribute("canViewFileVault2Key", user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_FILEVAULT_2_KEY));
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Computers are added by enrolment, not on this page.
     */
    @Override
    public boolean isCreateable()
    {
        return false;
    }

    @Override
    public boolean isCloneable()
    {
        return false;
    }

    /**
     * Reads the general, user and location, and purchasing sections. The name is required and
     * must be unique; the life expectancy must be a whole number of years.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        // ok collects the outcome instead of returning early, so every field is still copied and
        // all errors are reported in one pass.
        boolean ok = true;

        String name = StringUtils.trimToEmpty(request.getParameter(FIELD_NAME));
        // The name is set before the checks so that nameExists(computer) is given the submitted
        // name. A name of only spaces trims to "" and fails the check.
        computer.setName(name);
        if (name.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "", TAB_INVENTORY, SIDE_TAB_GENERAL, null, null);
        }
        else if (ComputerHelper.nameExists(computer))
        {
            ok = false;
            addErrorToRequest(FIELD_NAME, "Duplicate", TAB_INVENTORY, SIDE_TAB_GENERAL, null, null);
        }
        // defaultString turns a missing parameter into "", so an absent field clears the stored
        // value rather than keeping it.
        computer.setAssetTag(StringUtils.defaultString(request.getParameter(FIELD_ASSET_TAG)));
        computer.setBarCode1(StringUtils.defaultString(request.getParameter(FIELD_BAR_CODE_1)));
        computer.setBarCode2(StringUtils.defaultString(request.getParameter(FIELD_BAR_CODE_2)));

        // When any of the three conditions fails, the computer's site is left as it was.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS && request.getParameter(FIELD_SITE) != null)
        {
            computer.setSiteForEdit(request.getParameter(FIELD_SITE));
        }

        LocationInformation location = computer.getLocationInformation();
        // Without a location record, the user and location parameters are ignored and no error is
        // raised.
        if (location != null)
        {
            location.setUsername(StringUtils.defaultString(request.getParameter(FIELD_USERNAME)));
            location.setRealname(StringUtils.defaultString(request.getParameter(FIELD_REALNAME)));
            location.setEmail(StringUtils.defaultString(request.getParameter(FIELD_EMAIL)));
            location.setPosition(StringUtils.defaultString(request.getParameter(FIELD_POSITION)));
            location.setPhone(StringUtils.defaultString(request.getParameter(FIELD_PHONE)));
            // Department and building are resolved from the posted ID strings through the Spring
            // beans.
            location.setDepartment(SpringBridge.beans().getDepartmentHelper().getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));
            location.setBuilding(SpringBridge.beans().getBuildingHelper().getBuildingByID(request.getParameter(FIELD_BUILDING)));
            location.setRoom(StringUtils.defaultString(request.getParameter(FIELD_ROOM)));
        }

        PurchasingInformation purchasing = computer.getPurchasingInformation();
        if (purchasing != null)
        {
            // "Leased" gives purchased false and leased true. "Purchased", "" or a missing value
            // gives the reverse, so exactly one of the two flags is set.
            boolean purchased = !"Leased".equals(request.getParameter(FIELD_PURCHASED_OR_LEASED));
            purchasing.setPurchased(purchased);
            purchasing.setLeased(!purchased);
            purchasing.setPoNumber(StringUtils.defaultString(request.getParameter(FIELD_PO_NUMBER)));
            purchasing.setPoDate(DateUtils.getGCFromRequest(request, FIELD_PO_DATE));
            purchasing.setVendor(StringUtils.defaultString(request.getParameter(FIELD_VENDOR)));
            purchasing.setWarrantyDate(DateUtils.getGCFromRequest(request, FIELD_WARRANTY_EXPIRES));
            purchasing.setAppleCareID(StringUtils.defaultString(request.getParameter(FIELD_APPLE_CARE_ID)));
            purchasing.setLeaseDate(DateUtils.getGCFromRequest(request, FIELD_LEASE_EXPIRES));
            purchasing.setPurchasePrice(StringUtils.defaultString(request.getParameter(FIELD_PURCHASE_PRICE)));
            purchasing.setPurchasingAccount(StringUtils.defaultString(request.getParameter(FIELD_PURCHASING_ACCOUNT)));
            purchasing.setPurchasingContact(StringUtils.defaultString(request.getParameter(FIELD_PURCHASING_CONTACT)));
            // Blank becomes 0 and " 7 " becomes 7, while "5.5" or "five" throws and marks the
            // Purchasing side tab. When it throws, the earlier life expectancy is left unchanged.
            // Negative numbers such as "-3" parse and are stored.
            String lifeExpectancy = StringUtils.trimToEmpty(request.getParameter(FIELD_LIFE_EXPECTANCY));
            try
            {
                purchasing.setLifeExpectancy(lifeExpectancy.isEmpty() ? 0 : Integer.parseInt(lifeExpectancy));
            }
            catch (NumberFormatException e)
            {
                ok = false;
                addErrorToRequest(FIELD_LIFE_EXPECTANCY, "", TAB_INVENTORY, SIDE_TAB_PURCHASING, null, null);
            }
        }

        return ok;
    }

    /**
     * Answers a request for one of the computer's FileVault 2 recovery keys, for accounts allowed
     * to view them; the key's ID is posted.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        // Putting the constant first makes a null action fall through to BAD_REQUEST.
        if (AJAX_ACTION_READ_FILE_VAULT_2_KEY.equals(ajaxAction))
        {
            // Checked here as well as in the view, so the request itself is refused without the
            // privilege.
            if (!user.isPrivileged(PrivilegeHelper.PRIVILEGE_JSS_VIEW_FILEVAULT_2_KEY))
            {
                return ACCESS_DENIED_OUT_OF_SCOPE;
            }
            int keyID;
            try
            {
                // Integer.parseInt also throws NumberFormatException for a missing parameter, so
                // both a missing ID and a non-numeric one return BAD_REQUEST.
                keyID = Integer.parseInt(request.getParameter(FIELD_FILE_VAULT_2_KEY_ID));
            }
            catch (NumberFormatException e)
            {
                return BAD_REQUEST;
            }
            // Only keys returned for this computer and this account are searched, so an ID that
            // belongs to another computer ends in OBJECT_NOT_FOUND.
            for (FileVault2ComputerKey key : FileVault2ComputerKeyHelper.getFileVault2ComputerKeys(computer.getID(), user))
            {
                if (key.getID() == keyID)
                {
                    // Writes the key text and its disk as the individualKey and disk children of
                    // root, and only the first key with a matching ID is written.
                    XMLUtils.addElementToDocument(xmldoc, root, "individualKey", key.getIndividualKey());
                    XMLUtils.addElementToDocument(xmldoc, root, "disk", key.getDisk());
                    return 0;
                }
            }
            return OBJECT_NOT_FOUND;
        }
        // Any other action is logged and answered with BAD_REQUEST.
        jamfLog.debug("Unknown AJAX request: " + ajaxAction);
        return BAD_REQUEST;
    }
}
