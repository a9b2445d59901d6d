/*
 * Serves the peripheral web pages: a list of all peripherals, a create and edit form for one
 * peripheral, and the AJAX calls that form makes. castObject copies the generic targetObject into
 * the typed peripheral field, which the other overrides then read, so it has to run before them.
 * Creating a peripheral takes two steps. While the type is empty the form shows a Next button, and
 * respondToCustomAction or readObjectChangesFromRequest only records the chosen type. Later saves
 * read that type's custom fields, bar codes, site, computer assignment, location and purchasing
 * data from the request. The AJAX branches search users, list computers by site, report a
 * computer's site, unlink attachments and clear the computer assignment.
 */
package com.pelreren.jss.objects.computermanagementframework.peripheral;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.computer.Computer;
import com.pelreren.jss.objects.computer.ComputerHelper;
import com.pelreren.jss.objects.computer.ComputerShell;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.LocationInformationHelper;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.system.ldap.LDAPLookupHelper;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PeripheralHTMLResponse extends HTMLResponse<Peripheral> {
    private static Logger jamfLog = Logger.getLogger(PeripheralHTMLResponse.class);

    /**
     * Each AJAX constant is compared against ajaxAction in respondToAJAXRequest. The three UPDATE
     * names have no branch there, so in that method they reach the final BAD_REQUEST case.
     */
    public static final String AJAX_ACTION_UPDATE_LOCATION = "AJAX_ACTION_UPDATE_LOCATION";
    public static final String AJAX_ACTION_UPDATE_PURCHASING = "AJAX_ACTION_UPDATE_PURCHASING";
    public static final String AJAX_ACTION_UPDATE_PERIPHERAL = "AJAX_ACTION_UPDATE_PERIPHERAL";
    public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";
    public static final String AJAX_ACTION_REMOVE_COMPUTER_ASSIGNMENT = "AJAX_ACTION_REMOVE_COMPUTER_ASSIGNMENT";
    public static final String AJAX_ACTION_LOOKUP_COMPUTERS = "AJAX_ACTION_LOOKUP_COMPUTERS";

    public static final String AJAX_ACTION_LOOKUP_COMPUTER_SITE = "AJAX_ACTION_LOOKUP_COMPUTER_SITE";

    public static final String AJAX_ACTION_USERNAME_LOOKUP = "AJAX_ACTION_USERNAME_LOOKUP";

    /**
     * The SIDE_TAB and FIELD constants are the request parameter names that
     * readObjectChangesFromRequest and the AJAX branches read.
     */
    public static final String SIDE_TAB_PERIPHERAL_INFORMATION = "SIDE_TAB_PERIPHERAL_INFORMATION";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_BAR_CODE_1 = "FIELD_BAR_CODE_1";
    public static final String FIELD_BAR_CODE_2 = "FIELD_BAR_CODE_2";

    public static final String SIDE_TAB_LOCATION = "SIDE_TAB_LOCATION";
    public static final String FIELD_COMPUTER_ID = "FIELD_COMPUTER_ID";
    public static final String FIELD_COMPUTER_NAME = "FIELD_COMPUTER_NAME";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_REAL_NAME = "FIELD_REAL_NAME";
    public static final String FIELD_EMAIL_ADDRESS = "FIELD_EMAIL_ADDRESS";
    public static final String FIELD_PHONE = "FIELD_PHONE";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_ROOM = "FIELD_ROOM";
    public static final String FIELD_POSITION = "FIELD_POSITION";

    public static final String SIDE_TAB_PURCHASING = "SIDE_TAB_PURCHASING";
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

    public static final String SIDE_TAB_ATTACHMENTS = "SIDE_TAB_ATTACHMENTS";
    public static final String FIELD_UPLOAD_ATTACHMENT = "FIELD_UPLOAD_ATTACHMENT";

    public static final String FIELD_COMPUTER = "FIELD_COMPUTER";
    public static final String FIELD_COMPUTER_ASSIGNMENT = "FIELD_COMPUTER_ASSIGNMENT";

    /**
     * Set by castObject to the same object as targetObject. errorsGeneral is never changed in this
     * class and is only published to the request by prepareObjectView.
     */
    Peripheral peripheral;
    int errorsGeneral = 0;

    /**
     * Wires this response to its page URIs and JSP, and starts with a blank Peripheral as the
     * object being edited.
     */
    public PeripheralHTMLResponse() {
        this.respondToURI = "peripherals.html";
        this.redirectParentURI = "computers.html";
        this.includePageListObjects = "";
        this.includePageCRUDForObject = "peripheral.jsp";
        this.targetObject = new Peripheral();
        this.parentTabURI = "computers.html";
    }

    @Override
    protected void castObject() {
        peripheral = (Peripheral) targetObject;
    }

    @Override
    protected int prepareListView() {
        // Adds every peripheral PeripheralHelper returns, with no site filtering at this point.
        listObjects.addAll(PeripheralHelper.getPeripherals());
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        jamfLog.debug("prepareObjectView: " + peripheral.getType());
        request.setAttribute("errorsGeneral", errorsGeneral);

        // An empty type means no type has been chosen yet, so the save button reads Next and the
        // next submit is handled by respondToCustomAction. getType must not return null here, or
        // isEmpty throws.
        if (peripheral.getType().isEmpty()) {
            request.setAttribute("saveButtonLabel", "Next");
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating peripheral object from request...");
        jamfLog.debug("Assign to computer: " + request.getParameter(PeripheralHTMLResponse.FIELD_COMPUTER_ID));

        boolean ok = true;
        // A null lookup means the peripheral has no type yet (the first step of creation). The
        // type ID is then taken from the "type" parameter, only the name is stored, and the method
        // returns before reading any other field. An ID that matches no type makes getName throw a
        // NullPointerException.
        PeripheralType peripheralType = PeripheralTypeHelper.getPeripheralTypeByName(peripheral.getType());

        if (peripheralType == null) {
            peripheralType = PeripheralTypeHelper.getPeripheralTypeByID(request.getParameter("type"));
            peripheral.setType(peripheralType.getName());
            return ok;
        }

        // Indexes 0 through 6 inclusive cover the type's seven custom fields. A parameter absent
        // from the request leaves that field's current value in place, and present values are
        // trimmed.
        for (int i = 0; i <= 6; i++) {
            String fieldValue = request.getParameter(peripheralType.getFieldIdentifier(i));
            if (fieldValue != null) {
                peripheral.setField(i, fieldValue.trim());
            }
        }

        // Both bar code parameters must be sent, since trim is called on them without a null
        // check.
        peripheral.setBarCode1(request.getParameter(FIELD_BAR_CODE_1).trim());
        peripheral.setBarCode2(request.getParameter(FIELD_BAR_CODE_2).trim());

        Site site = SiteHelper.getSiteByID(request.getParameter(FIELD_SITE));

        // The computer ID must be numeric, or parseInt throws NumberFormatException. The
        // REMOVE_COMPUTER_ASSIGNMENT branch stores -1 for an unassigned peripheral.
        peripheral.setParentComputerID(Integer.parseInt(request.getParameter(FIELD_COMPUTER_ID)));

        // An assigned peripheral takes its site from its computer and ignores FIELD_SITE. For
        // example, computer 12 in site 3 gives site 3 whatever the form sent. A missing computer,
        // or one without a site, gives -1.
        if (peripheral.getParentComputerID() > 0) {
            ComputerShell cs = ComputerHelper.getComputerByID(peripheral.getParentComputerID());
            if (cs != null) {
                Site computerSite = SiteHelper.getSiteForObject(cs);
                peripheral.setSiteForEdit(computerSite == null ? -1 : computerSite.getID());
            } else {
                peripheral.setSiteForEdit(-1);
            }
        } else {//unassigned, just keep its own site
            if (null == site) {
                peripheral.setSiteForEdit(-1);
            } else {
                peripheral.setSiteForEdit(site.getID());
            }
        }

        {
            // The peripheral's own LocationInformation is edited in place. Any of these parameters
            // may be null if the form omits it.
            LocationInformation location = peripheral.getLocationInformation();
            location.setUsername(request.getParameter(FIELD_USERNAME));
            location.setRealname(request.getParameter(FIELD_REAL_NAME));
            location.setEmail(request.getParameter(FIELD_EMAIL_ADDRESS));
            location.setPhone(request.getParameter(FIELD_PHONE));

            {
                // Building and department are resolved from their submitted IDs through
                // Spring-managed helpers.
                BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
                location.setBuilding(buildingHelper.getBuildingByID(request.getParameter(FIELD_BUILDING)));
            }

            {
                DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
                location.setDepartment(departmentHelper.getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));
            }

            location.setRoom(request.getParameter(FIELD_ROOM));
            location.setPosition(request.getParameter(FIELD_POSITION));

            // User records are linked only after user migration, and only when the parent computer
            // ID is exactly -1. A value of 0 counts as unassigned for the site above, but it skips
            // this block.
            if (UserMigrationHelper.hasUserMigrationOccurred() && (peripheral.getParentComputerID() == -1)) {

                // A blank username clears every contact field and the LDAP server link, and
                // detaches the user.
                if (StringUtils.isBlank(location.getUsername())) {
                    location.setUsername("");
                    location.setRealname("");
                    location.setEmail("");
                    location.setPhone("");
                    location.setPosition("");
                    location.setLDAPServerID(-1);
                    peripheral.setUser(null);
                } else if (null != peripheral.getUser() && peripheral.getUser().getID() > 0 &&
                        location.getUsername().equals(peripheral.getUser().getUsername())) {
                    // Same user as before: apply the edited location to the peripheral's user.
                    peripheral.getUser().mergeLocation(location);
                } else {
                    // A different username is matched to an existing user. If none exists, a new
                    // user is built from the location and created on behalf of the current user,
                    // this.user.
                    User u = UserHelper.getUserByUsername(location.getUsername());
                    if (null == u) {
                        u = location.toUser();
                        u.create(this.user);
                    }
                    peripheral.setUser(u);
                }

            }
        }

        {
            // The purchased-or-leased parameter must be present, because equals is called on it.
            // Any value other than "Purchased" stores false.
            PurchasingInformation pi = peripheral.getPurchasingInformation();
            pi.setPurchased(request.getParameter(FIELD_PURCHASED_OR_LEASED).equals("Purchased"));
            pi.setPoNumber(request.getParameter(FIELD_PO_NUMBER));
            pi.setPoDate(DateUtils.getGCFromRequest(request, FIELD_PO_DATE));
            pi.setVendor(request.getParameter(FIELD_VENDOR));
            pi.setWarrantyDate(DateUtils.getGCFromRequest(request, FIELD_WARRANTY_EXPIRES));
            pi.setAppleCareID(request.getParameter(FIELD_APPLE_CARE_ID));
            pi.setLeaseDate(DateUtils.getGCFromRequest(request, FIELD_LEASE_EXPIRES));
            pi.setPurchasePrice(request.getParameter(FIELD_PURCHASE_PRICE));
            // Life expectancy must be a number; a blank or missing value makes parseInt throw.
            pi.setLifeExpectancy(Integer.parseInt(request.getParameter(FIELD_LIFE_EXPECTANCY)));
            pi.setPurchasingAccount(request.getParameter(FIELD_PURCHASING_ACCOUNT));
            pi.setPurchasingContact(request.getParameter(FIELD_PURCHASING_CONTACT));
        }

        // ok is never set to false, so every path that does not throw reports success.
        return ok;
    }

    @Override
    protected int respondToCustomAction() {
        // Handles the Next button of the creation step. Unlike the null-type path in
        // readObjectChangesFromRequest, it stores both the type name and the type ID. An unknown
        // ID makes pt null, and pt.getName() then throws.
        if (userAction.equals("Next")) {
            String type = request.getParameter("type");
            PeripheralType pt = PeripheralTypeHelper.getPeripheralTypeByID(type);
            ((Peripheral) targetObject).setType(pt.getName());
            ((Peripheral) targetObject).setPeripheralTypeID(pt.getID());
            jamfLog.debug("respondToCustom:" + targetObject);
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        // Only the ID is set on a new FileAttachment before it is unlinked from this peripheral.
        // lastSideTab records the Attachments tab so the page can return to it.
        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT)) {
            FileAttachment attachment = new FileAttachment();
            attachment.setID(Integer.parseInt(request.getParameter("attachmentID")));
            SpringBridge.beans().getFileAttachmentHelper().unassignAttachmentToObject(attachment, peripheral);

            session.setAttribute("lastSideTab", "Attachments");

            return 0;
        } else if (ajaxAction.equals(AJAX_ACTION_USERNAME_LOOKUP)) {

            // Builds one user element per distinct username, taken from LDAP results and, after
            // migration, from local user records. uniqueUsers holds the usernames already written
            // so none is written twice.
            String username = request.getParameter(FIELD_USERNAME);
            List<String> uniqueUsers = new ArrayList<String>();

            List<LocationInformation> ldapUsers = LDAPLookupHelper.searchForUserLocationInAllServers(username, true, false);

            if (UserMigrationHelper.hasUserMigrationOccurred()) {
                // The typed text is wrapped in wildcards, so "ann" becomes the search term
                // "*ann*".
                List<String> searchTerms = CollectionUtils.arrayListWithObjects("*" + username + "*");
                List<User> matchingUsers = UserHelper.getUsersBySimpleSearch(currentSite, searchTerms, this.user);

                for (User u : matchingUsers) {
                    if (!uniqueUsers.contains(u.getUsername())) {

                        boolean found = false;
                        // A local user that also appears in LDAP is merged into that LDAP entry,
                        // which the loop below writes out. A local-only user is written at once,
                        // with the building, department and room of the peripheral being edited.
                        // For example, with local users ann and bob and LDAP user ann, bob is
                        // written here and the merged ann is written below.
                        for (LocationInformation info : ldapUsers) {
                            if (info.getUsername().equals(u.getUsername())) {
                                info.mergeUser(u);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            LocationInformation li = new LocationInformation();
                            li.setUsername(u.getUsername());
                            li.setBuilding(peripheral.getLocationInformation().getBuilding());
                            li.setDepartment(peripheral.getLocationInformation().getDepartment());
                            li.setRoom(peripheral.getLocationInformation().getRoom());
                            li.mergeUser(u);
                            Element userElement = xmldoc.createElementNS(null, "user");
                            XMLUtils.addLocationToXML(li, xmldoc, userElement);
                            root.appendChild(userElement);
                            uniqueUsers.add(u.getUsername());
                        }
                    }
                }
            }

            // Writes the LDAP entries not already written, which also drops repeats of the same
            // username across servers.
            for (LocationInformation user : ldapUsers) {
                if (!uniqueUsers.contains(user.getUsername())) {
                    Element userElement = xmldoc.createElementNS(null, "user");
                    XMLUtils.addLocationToXML(user, xmldoc, userElement);
                    root.appendChild(userElement);
                    uniqueUsers.add(user.getUsername());
                }
            }
            return 0;
        } else if (ajaxAction.equals(AJAX_ACTION_LOOKUP_COMPUTERS)) {
            // The computer list is narrowed only when the site ID resolves to a site with an ID
            // above 0. Otherwise every managed computer is returned.
            String siteID = request.getParameter("siteID");
            jamfLog.debug("siteID:" + siteID);

            Site site = SiteHelper.getSiteByID(siteID);

            List<Computer> allComputers = ComputerHelper.getManagedComputers(
                    ComputerHelper.ExtensionAttrOptions.INCLUDE,
                    ComputerHelper.ComputerOptions.INCLUDE_ALL);

            if (site != null && site.getID() > 0) {
                site.filterArrayList(allComputers);
            }

            for (ComputerShell cs : allComputers) {
                Element element = xmldoc.createElementNS(null, "computer");

                // A computer with no stored location gets an empty LocationInformation, so it
                // still appears in the XML.
                LocationInformation li = ComputerHelper.getComputerLocationInformation(cs.getID());
                if (null == li) {
                    li = new LocationInformation();
                }

                XMLUtils.addComputerLocationToXML(cs, li, xmldoc, element);
                root.appendChild(element);
            }

            return 0;
        } else if (ajaxAction.equals(AJAX_ACTION_LOOKUP_COMPUTER_SITE)) {
            String computerID = request.getParameter("computerID");
            jamfLog.debug("computerID:" + computerID);

            // Answers with the computer's site ID, or "-1" when it has none, so the form can
            // follow the computer's site.
            ComputerShell cs = ComputerHelper.getComputerByID(computerID);
            Site site = SiteHelper.getSiteForObject(cs);
            XMLUtils.addElementToDocument(xmldoc, root, "siteID", site == null ? "-1" : site.getID() + "");

            return 0;
        } else if (ajaxAction.equals(AJAX_ACTION_REMOVE_COMPUTER_ASSIGNMENT)) {
            // Clears the location on the peripheral held by this response and marks it unassigned
            // with -1.
            LocationInformationHelper.clearLocation(peripheral, false);
            peripheral.setParentComputerID(-1);
            return 0;
        } else {
            // Handled actions return 0. Any other action name is logged and answered with
            // BAD_REQUEST.
            jamfLog.debug("Unknown AJAX Request: " + ajaxAction);
            return BAD_REQUEST;
        }
    }

    /**
     * Builds the type choices for a new peripheral from every known PeripheralType, with each
     * option's value as the type ID and its label as the type name.
     */
    public static InputField.SelectOptions getNewPeripheralChoices() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (PeripheralType peripheralType : PeripheralTypeHelper.getPeripheralTypes()) {
            options.addOption(peripheralType.getID(), peripheralType.getName());
        }
        return options;
    }

}
