/*
 * Drives the web page for licensed software records: a list view with match counts and license
 * totals, a detail view for one record, and nested editing of that record's license entries, all
 * built on the HTMLResponse base class. The constructor sets the URIs and JSP includes the base
 * uses, castObject keeps the typed field pointing at the base's targetObject, and the prepare,
 * read and custom-action overrides return include-page codes that pick what is rendered. Whether a
 * request concerns a license or the record itself is decided from userAction and the userIsEditing
 * parameter; that choice also hides clone, edit and delete and reroutes cancel. AJAX actions edit
 * the in-memory SWID and file-system definition lists and answer with every definition as XML
 * elements.
 */
package com.pelreren.jss.objects.licensedsoftware;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedApplication;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedFont;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedPlugin;
import com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition.LicensedSoftwareDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.LicensedSoftwareSWIDDefinition;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatus;
import com.pelreren.jss.objects.licensedsoftware.swid.SWIDActivationStatusHelper;
import com.pelreren.jss.objects.licensedsoftware.templates.LicensedSoftwareTemplateHTMLResponse;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Works on the LicensedSoftware held in the base class's targetObject and reached through the
 * licensedSoftware field, so list edits made here land on the record that is later saved.
 */
public class LicensedSoftwareHTMLResponse extends HTMLResponse<LicensedSoftware> {

    private static Logger jamfLog = Logger.getLogger(LicensedSoftwareHTMLResponse.class);

    //ajax
    public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";
    /**
     * Each AJAX action name is compared with ajaxAction in respondToAJAXRequest; every edit,
     * delete and refresh answers with the output of writeDefinitions.
     */
    public static final String AJAX_ACTION_EDIT_SWID = "AJAX_ACTION_EDIT_SWID";
    public static final String AJAX_ACTION_DELETE_SWID = "AJAX_ACTION_DELETE_SWID";
    public static final String AJAX_ACTION_EDIT_FILE_SYSTEM_OBJECT = "AJAX_ACTION_EDIT_FILE_SYSTEM_OBJECT";
    public static final String AJAX_ACTION_DELETE_FILE_SYSTEM_OBJECT = "AJAX_ACTION_DELETE_FILE_SYSTEM_OBJECT";
    public static final String AJAX_ACTION_REFRESH = "AJAX_ACTION_REFRESH";
    //fields
    //general tab
    public static final String TAB_GENERAL = "General";
    /**
     * FIELD_ constants are request parameter names read in readObjectChangesFromRequest; TAB_
     * constants are tab names passed to addErrorToRequest or stored as lastTab in the session.
     */
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_PUBLISHER = "FIELD_PUBLISHER";
    public static final String FIELD_PLATFORM = "FIELD_PLATFORM";
    public static final String FIELD_SEND_NOTIFICATION_ON_VIOLATION = "FIELD_SEND_NOTIFICATION_ON_VIOLATION";
    public static final String FIELD_REMOVE_TITLES_FROM_INVENTORY_REPORTS = "FIELD_REMOVE_TITLES_FROM_INVENTORY_REPORTS";
    public static final String FIELD_EXCLUDE_MAC_APP_STORE_APPS = "FIELD_EXCLUDE_MAC_APP_STORE_APPS";
    public static final String FIELD_NOTES = "FIELD_NOTES";
    //software definitions
    public static final String TAB_LICENSES = "Licenses";
    public static final String TAB_SOFTWARE_DEFINITIONS = "Software Definitions";
    public static final String FIELD_IDENTIFICATION_METHOD = "FIELD_IDENTIFICATION_METHOD";
    public static final String FIELD_SWID_CREATOR_REG_ID = "FIELD_SWID_CREATOR_REG_ID";
    public static final String FIELD_SWID_STATUSES_HEADING = "FIELD_SWID_STATUSES_HEADING";
    public static final String FIELD_SWID_STATUSES = "FIELD_SWID_STATUSES";

    //license tab
    public static final String TAB_LICENSE = "License Information";
    public static final String FIELD_SERIAL_NUMBER_1 = "FIELD_SERIAL_NUMBER_1";
    public static final String FIELD_SERIAL_NUMBER_2 = "FIELD_SERIAL_NUMBER_2";
    public static final String FIELD_ORGANIZATION_NAME = "FIELD_ORGANIZATION_NAME";
    public static final String FIELD_REGISTERED_TO = "FIELD_REGISTERED_TO";
    public static final String FIELD_LICENSE_TYPE = "FIELD_LICENSE_TYPE";
    public static final String FIELD_LICENSED_COUNT = "FIELD_LICENSED_COUNT";
    public static final String FIELD_LICENSE_NOTES = "FIELD_LICENSE_NOTES";

    //purchasing tab
    public static final String TAB_PURCHASING = "Purchasing Information";
    public static final String FIELD_PERPETUAL_OR_ANNUAL_LICENSE = "FIELD_PERPETUAL_OR_ANNUAL_LICENSE";
    public static final String FIELD_PO_NUMBER = "FIELD_PO_NUMBER";
    public static final String FIELD_PO_DATE = "FIELD_PO_DATE";
    public static final String FIELD_VENDOR = "FIELD_VENDOR";
    public static final String FIELD_LICENSE_EXPIRES = "FIELD_LICENSE_EXPIRES";
    public static final String FIELD_PURCHASE_PRICE = "FIELD_PURCHASE_PRICE";
    public static final String FIELD_LIFE_EXPECTANCY = "FIELD_LIFE_EXPECTANCY";
    public static final String FIELD_PURCHASING_ACCOUNT = "FIELD_PURCHASING_ACCOUNT";
    public static final String FIELD_PURCHASING_CONTACT = "FIELD_PURCHASING_CONTACT";

    //attachments
    public static final String TAB_ATTACHMENTS = "Attachments";
    public static final String FIELD_UPLOAD_ATTACHMENT = "Attachment";
    /**
     * Typed view of targetObject set by castObject; prepareLicenseView later points targetObject
     * at a single license while this field keeps the parent record, whose license list is what the
     * license form edits.
     */
    LicensedSoftware licensedSoftware;

    /**
     * Sets the URIs and JSP includes the base class uses for routing; templateURL comes from the
     * template response and is cleared in prepareListView for users without create privilege.
     */
    public LicensedSoftwareHTMLResponse() {
        respondToURI = "licensedSoftware.html";
        redirectParentURI = "licensedSoftware.html";
        includePageCRUDForObject = "licensedSoftware.jsp";
        includePageListObjects = "computerSearchResults.jsp";
        targetObject = new LicensedSoftware();
        parentTabURI = "computers.html";
        uploadURL = this.getDefaultUploadURL();
        templateURL = new LicensedSoftwareTemplateHTMLResponse().getRespondToURI();
    }

    @Override
    protected void castObject() {
        // Must run whenever targetObject is replaced, as processCancel does after reloading from
        // the session, or the typed field would still point at the previous object.
        licensedSoftware = (LicensedSoftware) targetObject;
    }

    /**
     * Builds the list page: for each record the display values are the match count and either the
     * total license count or "N/A" when site licenses exist. For example, a record with 3 matches
     * and a site license shows "3" and "N/A". The mobile headings are shorter labels for the same
     * three columns.
     */
    @Override
    protected int prepareListView() {
        request.setAttribute("uploadListener", "licensedSoftware.html");
        listMobileHeadings = new ArrayList<String>();
        listMobileHeadings.add("Name");
        listMobileHeadings.add("In Use");
        listMobileHeadings.add("Total");
        listHeadings.add("Name");
        listHeadings.add("Licenses In Use");
        listHeadings.add("Total Licenses");
        for (LicensedSoftware ls : LicensedSoftwareHelper.getLicensedSoftware()) {
            listObjects.add(ls);
            // Clearing first means the list holds only the two values added in this pass, even if
            // the same record objects are listed again.
            ls.getDisplayFieldValues().clear();
            ls.getDisplayFieldValues().add("" + ls.getMatches());
            if (ls.hasSiteLicenses()) {
                ls.getDisplayFieldValues().add("N/A");
            } else {
                int total = ls.getTotalLicenseCount();
                ls.getDisplayFieldValues().add("" + total);
            }
        }
        // A throwaway LicensedSoftware is built only to read the create privilege name; users
        // lacking it lose the template link.
        if (!user.isPrivileged(new LicensedSoftware().getPrivilegeCreate())) {
            templateURL = null;
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * Chooses between the license sub-view (editLicense or addLicense) and the record view; for a
     * read it adds match and log buttons, and for a clone it drops the source's licenses. Always
     * renders the CRUD page.
     */
    @Override
    protected int prepareObjectView() {
        request.setAttribute("userIsEditing", "object");
        if (userAction != null) {
            if (userAction.equals("editLicense")) {
                request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
                // arrayIndex must be a valid position in the record's license list; the same index
                // is carried back through the form so the save updates that entry.
                int index = Integer.parseInt(request.getParameter("arrayIndex"));
                prepareLicenseView(licensedSoftware.getSoftwareLicenses().get(index), index);
            } else if (userAction.equals("addLicense")) {
                // Index -1 marks a new license; readObjectChangesFromRequest appends it to the
                // record only when the form is saved.
                prepareLicenseView(new LicensedSoftwareLicense(), -1);
            }
        } else {
            if (operation == 'r') {
                // View Matches appears only when computers match; View Logs also needs application
                // usage monitoring on and at least one application definition, since the log query
                // works by licensed software ID.
                if (!licensedSoftware.getComputerIDs().isEmpty()) {
                    request.setAttribute("ACTION_ALTERNATIVE_ACTION_BUTTON", "View Matches");
                    if (ComputerInventoryCollectionHelper.getComputerInventoryCollection().isMonitorApplicationUsage()
                            && !licensedSoftware.getApplications().isEmpty()) {
                        request.setAttribute("ACTION_ALTERNATIVE_ACTION_SECOND_BUTTON", "View Logs");
                    }
                }
            } else if (operation == 'c') {
                jamfLog.debug("clone");
                // A clone whose source has a name starts with no license entries, so serial
                // numbers and counts are not copied to the new record.
                if (StringUtils.isNotBlank(targetObject.getName())) {
                    licensedSoftware.getSoftwareLicenses().clear();
                }
            }
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Switches targetObject to the license and stores the license in the session under its own
     * identifier. Setting userIsEditing to "license" makes the posted form take the license branch
     * of readObjectChangesFromRequest and makes isRequestForLicense true.
     */
    private void prepareLicenseView(LicensedSoftwareLicense license, int index) {
        request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
        request.setAttribute("license", license);
        targetObject = license;
        request.setAttribute("arrayIndex", index);
        request.setAttribute("userIsEditing", "license");
        jamfLog.debug("Adding " + targetObject.getSessionIdentifier());
        request.setAttribute("object", targetObject);
        session.setAttribute(license.getSessionIdentifier(), license);
    }

    /**
     * Returns false to stop the save and show the page again. In the record branch false means a
     * validation error; the license branch always returns false so the edited license goes back
     * into the parent record view instead of being saved alone.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        boolean ok = true;

        if (request.getParameter("userIsEditing").equals("object")) {
            jamfLog.debug("Updating Licensed Software object from request...");

            String name = request.getParameter(FIELD_DISPLAY_NAME);
            if (StringUtils.isBlank(name)) {
                ok = false;
                addErrorToRequest(FIELD_DISPLAY_NAME, "", TAB_GENERAL, null, null, null);
            } else {
                licensedSoftware.setName(name.trim());
            }
            // The duplicate check runs whether or not the name was blank, so both errors can be
            // reported on one submit.
            if (LicensedSoftwareHelper.nameExists(licensedSoftware)) {
                ok = false;
                addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate", TAB_GENERAL, null, null, null);
            }

            // The site is changed only when sites are in use and the user has full access;
            // otherwise the record keeps its current site.
            if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
                jamfLog.debug("Setting SiteID to :" + request.getParameter(FIELD_SITE));
                licensedSoftware.setSiteForEdit(request.getParameter(FIELD_SITE));
                jamfLog.debug("SiteID:" + licensedSoftware.getSite().getID());
            }
            // The identification method is set before the two checkboxes below because both read
            // it back.
            licensedSoftware.setIdentificationMethod(Integer.parseInt(request.getParameter(FIELD_IDENTIFICATION_METHOD)));
            licensedSoftware.setPublisher(request.getParameter(FIELD_PUBLISHER));
            licensedSoftware.setPlatform(request.getParameter(FIELD_PLATFORM));
            // Checkbox fields count as on when the parameter is present at all; its value is not
            // read.
            licensedSoftware.setSendNotification(request.getParameter(FIELD_SEND_NOTIFICATION_ON_VIOLATION) != null);
            // Removing titles from reports and excluding Mac App Store apps apply only to
            // file-system identification; any other method forces both off even if the boxes were
            // ticked.
            licensedSoftware.setRemoveTitlesFromReports((licensedSoftware.getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_FILE_SYSTEM_OBJECTS
                    && request.getParameter(FIELD_REMOVE_TITLES_FROM_INVENTORY_REPORTS) != null));
            licensedSoftware.setExcludeMacAppStoreApps((licensedSoftware.getIdentificationMethod() == LicensedSoftware.IDENTIFY_USING_FILE_SYSTEM_OBJECTS
                    && request.getParameter(FIELD_EXCLUDE_MAC_APP_STORE_APPS) != null));
            licensedSoftware.setNotes(request.getParameter(FIELD_NOTES));
            licensedSoftware.setSwidCreatorRegID(request.getParameter(FIELD_SWID_CREATOR_REG_ID));
            // Activation statuses are rebuilt from scratch: each known status whose display name
            // appears as a parameter is added, so unticked ones drop out.
            licensedSoftware.getSwidActivationStatuses().clear();
            for (SWIDActivationStatus status : SWIDActivationStatusHelper.getActivationStatues()) {
                if (request.getParameter(status.getDisplayName()) != null) {
                    licensedSoftware.getSwidActivationStatuses().add(status);
                }
            }
        } else {
            jamfLog.debug("Updating Licensed Software license from request...");
            // Cancel leaves the license list untouched but still falls through to the return to
            // the record view.
            if (!userAction.equals("Cancel")) {
                int lid = Integer.parseInt(request.getParameter("arrayIndex"));
                LicensedSoftwareLicense license;
                // A new license is appended to the list before its fields are filled, so the same
                // object ends up in the record with all values set.
                if (lid == -1) {
                    license = new LicensedSoftwareLicense();
                    licensedSoftware.getSoftwareLicenses().add(license);
                } else {
                    license = licensedSoftware.getSoftwareLicenses().get(lid);
                }
                license.setSerialNumber1(request.getParameter(FIELD_SERIAL_NUMBER_1));
                license.setSerialNumber2(request.getParameter(FIELD_SERIAL_NUMBER_2));
                license.setOrganizationName(request.getParameter(FIELD_ORGANIZATION_NAME));
                license.setRegisteredTo(request.getParameter(FIELD_REGISTERED_TO));
                license.setLicenseType(request.getParameter(FIELD_LICENSE_TYPE));
                // An empty count stores 0; a non-numeric one such as "abc" also stores 0 but flags
                // an error on the count field.
                int licenseCount = 0;
                if (!request.getParameter(FIELD_LICENSED_COUNT).isEmpty()) {
                    try {
                        licenseCount = Integer.parseInt(request.getParameter(FIELD_LICENSED_COUNT));
                    } catch (NumberFormatException e) {
                        ok = false;
                        addErrorToRequest(FIELD_LICENSED_COUNT, "");
                    }
                }
                license.setLicenseCount(licenseCount);
                license.setNotes(request.getParameter(FIELD_NOTES));
                // The select's text decides the flag: only "Perpetual License" sets purchased, any
                // other choice clears it.
                license.getPurchasingInformation().setPurchased(request.getParameter(FIELD_PERPETUAL_OR_ANNUAL_LICENSE).equals("Perpetual License"));
                license.getPurchasingInformation().setPoNumber(request.getParameter(FIELD_PO_NUMBER));
                license.getPurchasingInformation().setPoDate(DateUtils.getGCFromRequest(request, FIELD_PO_DATE));
                license.getPurchasingInformation().setVendor(request.getParameter(FIELD_VENDOR));
                // The expiry date from the form is kept in the purchasing information's warranty
                // date.
                license.getPurchasingInformation().setWarrantyDate(DateUtils.getGCFromRequest(request, FIELD_LICENSE_EXPIRES));
                license.getPurchasingInformation().setPurchasePrice(request.getParameter(FIELD_PURCHASE_PRICE));
                license.getPurchasingInformation().setLifeExpectancy(Integer.parseInt(request.getParameter(FIELD_LIFE_EXPECTANCY)));
                license.getPurchasingInformation().setPurchasingAccount(request.getParameter(FIELD_PURCHASING_ACCOUNT));
                license.getPurchasingInformation().setPurchasingContact(request.getParameter(FIELD_PURCHASING_CONTACT));
            }

            //return to object view
            ok = false;
            // Reopens the record view on the Licenses tab so the user sees the license just
            // edited.
            session.setAttribute("lastTab", TAB_LICENSES);
        }

        return ok;
    }

    /**
     * Handles deleteLicense, View Matches and View Logs; only View Matches leaves the record view,
     * all other paths end in prepareObjectView.
     */
    @Override
    protected int respondToCustomAction() {
        if (userAction.equals("deleteLicense")) {
            int index = Integer.parseInt(request.getParameter("arrayIndex"));
            licensedSoftware.removeSoftwareLicense(index);
        } else if (userAction.equals("View Matches")) {
            // The matching computer IDs are copied into a new list before being handed to the
            // search result.
            List<Integer> computerIDs = new ArrayList<Integer>();
            computerIDs.addAll(licensedSoftware.getComputerIDs());
            ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
            computerSearchResult.initializeWithIDs(computerIDs, "Computers using " + licensedSoftware.getName(), user.getDefaultComputerHeadings());
            request.setAttribute("computerSearchResult", computerSearchResult);
            // Removing the object attribute keeps the list page from treating the request as a
            // single-record view.
            request.removeAttribute("object");
            return INCLUDE_PAGE_LIST_OBJECTS;
        } else if (userAction.equals("View Logs")) {
            try {
                // The redirect carries the record ID to the computers usage query.
                response.sendRedirect("computers.html?queryType=Licensed+Software+Usage&licensedSoftwareID=" + licensedSoftware.getID());
            } catch (Exception e) {
            }
        } else {
            jamfLog.warn("Unknown custom action: " + userAction);
        }
        return prepareObjectView();
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT)) {
            // Stub attachment and license objects carry only the IDs from the request; the helper
            // unassigns the attachment by them.
            FileAttachment attachment = new FileAttachment();
            attachment.setID(Integer.parseInt(request.getParameter("attachmentID")));
            LicensedSoftwareLicense lsl = new LicensedSoftwareLicense();
            lsl.setID(Integer.parseInt(request.getParameter("uid")));
            SpringBridge.beans().getFileAttachmentHelper().unassignAttachmentToObject(attachment, lsl);
        } else if (ajaxAction.equals(AJAX_ACTION_EDIT_SWID)) {
            int arrayIndex = Integer.parseInt(request.getParameter("swidIndex"));
            String name = request.getParameter("swidName");
            LicensedSoftwareSWIDDefinition definition;
            // Index -1 appends a new SWID definition; any other value edits the one at that
            // position.
            if (arrayIndex == -1) {
                definition = new LicensedSoftwareSWIDDefinition();
                licensedSoftware.getSwidDefs().add(definition);
            } else {
                definition = licensedSoftware.getSwidDefs().get(arrayIndex);
            }
            definition.setUniqueID(name);
            writeDefinitions(xmldoc, root);
        } else if (ajaxAction.equals(AJAX_ACTION_DELETE_SWID)) {
            int arrayIndex = Integer.parseInt(request.getParameter("swidIndex"));
            // Removing shifts later entries down one place; the reply sends fresh indices so the
            // client's references stay in step.
            licensedSoftware.getSwidDefs().remove(arrayIndex);
            writeDefinitions(xmldoc, root);
        } else if (ajaxAction.equals(AJAX_ACTION_EDIT_FILE_SYSTEM_OBJECT)) {
            String type = request.getParameter("fsoType");
            String name = request.getParameter("fsoName");
            String compareVersionUsing = request.getParameter("fsoCompare");
            String version = request.getParameter("fsoVersion");
            int arrayIndex = Integer.parseInt(request.getParameter("fsoIndex"));
            // type must be "app", "font" or "plugin"; each picks its own list and definition
            // class, and index -1 appends a new entry.
            LicensedSoftwareDefinition definition = null;
            if (type.equals("app")) {
                if (arrayIndex == -1) {
                    definition = new LicensedApplication();
                    licensedSoftware.getApplications().add(definition);
                } else {
                    definition = licensedSoftware.getApplications().get(arrayIndex);
                }
            } else if (type.equals("font")) {
                if (arrayIndex == -1) {
                    definition = new LicensedFont();
                    licensedSoftware.getFonts().add(definition);
                } else {
                    definition = licensedSoftware.getFonts().get(arrayIndex);
                }
            } else if (type.equals("plugin")) {
                if (arrayIndex == -1) {
                    definition = new LicensedPlugin();
                    licensedSoftware.getPlugins().add(definition);
                } else {
                    definition = licensedSoftware.getPlugins().get(arrayIndex);
                }
            }
            definition.setName(name);
            definition.setVersion(version);
            // Only the exact text of IS selects IS; any other value, including an empty one,
            // selects LIKE.
            if (compareVersionUsing.equals(LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS.toString())) {
                definition.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.IS);
            } else {
                definition.setCompareType(LicensedSoftwareDefinition.LicensedSoftwareCompareType.LIKE);
            }
            writeDefinitions(xmldoc, root);
        } else if (ajaxAction.equals(AJAX_ACTION_DELETE_FILE_SYSTEM_OBJECT)) {
            String type = request.getParameter("fsoType");
            int arrayIndex = Integer.parseInt(request.getParameter("fsoIndex"));
            if (type.equals("app")) {
                licensedSoftware.getApplications().remove(arrayIndex);
            } else if (type.equals("font")) {
                licensedSoftware.getFonts().remove(arrayIndex);
            } else if (type.equals("plugin")) {
                licensedSoftware.getPlugins().remove(arrayIndex);
            }
            writeDefinitions(xmldoc, root);
        } else if (ajaxAction.equals(AJAX_ACTION_REFRESH)) {
            writeDefinitions(xmldoc, root);
        }
        return 0;
    }

    /**
     * Writes every definition as flat sibling elements: four per application, font and plugin
     * (index, name, compare type, version) and two per SWID. With two applications and one SWID
     * the output is appIndex 0 with its three values, appIndex 1 with its three, then swidIndex 0
     * and swidName.
     */
    private void writeDefinitions(Document xmldoc, Element root) {
        for (int i = 0; i < licensedSoftware.getApplications().size(); i++) {
            LicensedSoftwareDefinition definition = licensedSoftware.getApplications().get(i);
            XMLUtils.addElementToDocument(xmldoc, root, "appIndex", i);
            XMLUtils.addElementToDocument(xmldoc, root, "appName", definition.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "appCompare", definition.getCompareType().toString());
            XMLUtils.addElementToDocument(xmldoc, root, "appVersion", definition.getVersion());
        }
        for (int i = 0; i < licensedSoftware.getFonts().size(); i++) {
            LicensedSoftwareDefinition definition = licensedSoftware.getFonts().get(i);
            XMLUtils.addElementToDocument(xmldoc, root, "fontIndex", i);
            XMLUtils.addElementToDocument(xmldoc, root, "fontName", definition.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "fontCompare", definition.getCompareType().toString());
            XMLUtils.addElementToDocument(xmldoc, root, "fontVersion", definition.getVersion());
        }
        for (int i = 0; i < licensedSoftware.getPlugins().size(); i++) {
            LicensedSoftwareDefinition definition = licensedSoftware.getPlugins().get(i);
            XMLUtils.addElementToDocument(xmldoc, root, "pluginIndex", i);
            XMLUtils.addElementToDocument(xmldoc, root, "pluginName", definition.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "pluginCompare", definition.getCompareType().toString());
            XMLUtils.addElementToDocument(xmldoc, root, "pluginVersion", definition.getVersion());
        }
        for (int i = 0; i < licensedSoftware.getSwidDefs().size(); i++) {
            LicensedSoftwareSWIDDefinition definition = licensedSoftware.getSwidDefs().get(i);
            XMLUtils.addElementToDocument(xmldoc, root, "swidIndex", i);
            XMLUtils.addElementToDocument(xmldoc, root, "swidName", definition.getUniqueID());
        }
    }

    @Override
    protected int processCancel() {
        jamfLog.debug("Processing cancel override!");
        if (isRequestForLicense()) {
            // The record is reread from the session, recast and stored back, so targetObject is
            // the parent record again rather than the license.
            readObjectFromSession();
            castObject();
            addObjectToSession();
            session.setAttribute("lastTab", TAB_LICENSES);

            //need to un-delete attachments in license
            int lid = Integer.parseInt(request.getParameter("arrayIndex"));
            // For an existing license, attachments marked deleted during the edit are restored and
            // those with ID -1 are dropped. A new license (index -1) is not in the list yet, so
            // nothing needs undoing.
            if (lid > -1) {
                LicensedSoftwareLicense license = licensedSoftware.getSoftwareLicenses().get(lid);
                List<FileAttachment> remove = new ArrayList<FileAttachment>();
                for (FileAttachment attachment : license.getAttachments()) {
                    attachment.setDeleted(false);
                    if (attachment.getID() == -1) {
                        remove.add(attachment);
                    }
                }
                license.getAttachments().removeAll(remove);
            }
            return prepareObjectView();
        } else {
            return super.processCancel();
        }
    }

    @Override
    public boolean isCloneable() {
        if (isRequestForLicense()) {
            return false;
        } else {
            return super.isCloneable();
        }
    }

    @Override
    public boolean isEditable() {
        if (isRequestForLicense()) {
            return false;
        } else {
            return super.isEditable();
        }
    }

    @Override
    public boolean isDeleteable() {
        if (isRequestForLicense()) {
            return false;
        } else {
            return super.isDeleteable();
        }
    }

    /**
     * True for editLicense, addLicense, or a form posted with userIsEditing set to "license". A
     * null userAction always gives false, even if userIsEditing says "license".
     */
    private boolean isRequestForLicense() {
        if (userAction != null) {
            if (userAction.equals("editLicense")) {
                return true;
            } else if (userAction.equals("addLicense")) {
                return true;
            } else if (request.getParameter("userIsEditing") != null && request.getParameter("userIsEditing").equals("license")) {
                return true;
            }
        }
        return false;
    }

}
