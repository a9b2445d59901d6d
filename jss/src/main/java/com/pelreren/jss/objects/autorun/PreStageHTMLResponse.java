/*
 * Serves the web pages for pre-stage objects: a list with run counts, an edit form, a log view and
 * two AJAX actions. The constructor sets the URIs and page includes, and castObject fills the
 * prestage field from targetObject. Every method below that reads prestage relies on castObject
 * having run first. readObjectChangesFromRequest copies the submitted form into the PreStage and
 * passes its autorun data to an AutoRunDataHTMLResponse, which also handles custom actions. The
 * two static option builders supply choice strings that the form parser compares against
 * literally.
 */
package com.pelreren.jss.objects.autorun;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.building.BuildingHelper;
import com.pelreren.jss.objects.department.DepartmentHelper;
import com.pelreren.jss.objects.logs.LogHelper;
import com.pelreren.jss.objects.networksegment.NetworkSegment;
import com.pelreren.jss.objects.networksegment.NetworkSegmentHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.DateUtils;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.Collection;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PreStageHTMLResponse extends HTMLResponse<PreStage> {

    /**
     * Used only to record MAC address entries that are dropped during form parsing.
     */
    private static Logger jamfLog = Logger.getLogger(PreStageHTMLResponse.class);

    /**
     * Compared against ajaxAction in respondToAJAXRequest to pick which AJAX branch runs.
     */
    public static final String AJAX_ACTION_DELETE_ATTACHMENT = "AJAX_ACTION_DELETE_ATTACHMENT";
    public static final String AJAX_ACTION_REUSE_NAME = "AJAX_ACTION_REUSE_NAME";

    public static final String PRESTAGE_LOGS = "PRESTAGE_LOGS";

    /**
     * Tab and side-tab names tell addErrorToRequest where to show an error, and one is stored in
     * the session after an attachment is deleted.
     */
    public static final String TAB_OPTIONS = "Options";
    public static final String SIDE_TAB_GENERAL = "General";
    /**
     * The FIELD_ constants are the request parameter names that readObjectChangesFromRequest reads
     * from the submitted form.
     */
    public static final String FIELD_NAME = "FIELD_NAME";
    public static final String FIELD_SITE = "FIELD_SITE";
    public static final String FIELD_KEEP_EXISTING_SITE_MEMBERSHIP = "FIELD_KEEP_EXISTING_SITE_MEMBERSHIP";
    public static final String FIELD_ENABLED = "FIELD_ENABLED";
    public static final String FIELD_ACTIVE_AFTER = "FIELD_ACTIVE_AFTER";
    public static final String FIELD_DISABLE_AFTER = "FIELD_DISABLE_AFTER";
    public static final String FIELD_RUN_AUTOMATICALLY_INITIAL_IMAGING = "FIELD_RUN_AUTOMATICALLY_INITIAL_IMAGING";
    public static final String FIELD_DEPARTMENT = "FIELD_DEPARTMENT";
    public static final String FIELD_BUILDING = "FIELD_BUILDING";
    public static final String SIDE_TAB_COMPUTER_NAMES = "Computer Names";
    public static final String FIELD_ASSIGN_NAMES_USING = "FIELD_ASSIGN_NAMES_USING";
    public static final String FIELD_COMPUTER_NAMES = "FIELD_COMPUTER_NAMES";
    public static final String FIELD_PREFIX = "FIELD_PREFIX";
    public static final String FIELD_SUFFIX = "FIELD_SUFFIX";
    public static final String FIELD_LIMIT_TO = "FIELD_LIMIT_TO";
    public static final String SIDE_TAB_PURCHASING = "Purchasing Information";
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
    public static final String SIDE_TAB_ATTACHMENTS = "Attachments";
    public static final String FIELD_UPLOAD_ATTACHMENT = "Attachment";
    public static final String SIDE_TAB_INSTALL = "Install";
    public static final String FIELD_STORE_AUTORUN_DATA = "FIELD_STORE_AUTORUN_DATA";
    public static final String TAB_SCOPE = "Scope";
    public static final String FIELD_MANAGE_SCOPE_USING = "FIELD_MANAGE_SCOPE_USING";
    public static final String FIELD_MAC_ADDRESSES = "FIELD_MAC_ADDRESSES";
    public static final String FIELD_SERIAL_NUMBERS = "FIELD_SERIAL_NUMBERS";

    /**
     * Parameters of the reuse-name AJAX call.
     */
    public static final String FIELD_PRESTAGE_LOG_ID = "FIELD_PRESTAGE_LOG_ID";
    public static final String FIELD_PRESTAGE_ID = "FIELD_PRESTAGE_ID";
    public static final String FIELD_COMPUTER_NAME = "FIELD_COMPUTER_NAME";

    /**
     * The edited object as a PreStage; set only by castObject.
     */
    PreStage prestage;

    /**
     * Starts with a fresh PreStage as the target and points the list, edit and log views at their
     * pages.
     */
    public PreStageHTMLResponse() {
        respondToURI = "prestage.html";
        redirectParentURI = "prestage.html";
        includePageListObjects = "";
        includePageCRUDForObject = "prestage.jsp";
        includePageObjectLogs = "prestageLog.jsp";
        targetObject = new PreStage();
        parentTabURI = "computers.html";
    }


    /**
     * Casts the targetObject to the prestage field. A new prestage (ID -1) also gets its autorun data ID set to -1.
     */
    protected void castObject() {
        prestage = (PreStage) targetObject;

        if (prestage.getID() == -1)
            prestage.getAutorunData().setId(-1);
    }

    /**
     * Each pre-stage gets two display values, added in the same order as the headings after Name.
     * Run Count is limit minus remaining, so a limit of 10 with 3 remaining shows "7" and then
     * "3".
     */
    protected int prepareListView() {
        listHeadings.add("Name");
        listHeadings.add("Run Count");
        listHeadings.add("Remaining");
        for (PreStage p : PreStageHelper.getPreStages()) {
            p.setDisplayFieldEnabled(p.isEnabled());
            listObjects.add(p);
            p.getDisplayFieldValues().add("" + (p.getLimitToCount() - p.getRemainingRunCount()));
            p.getDisplayFieldValues().add("" + p.getRemainingRunCount());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * The edit view needs no extra preparation beyond the object already cast.
     */
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }


    /**
     * Loads the log entries for the current pre-stage and fills each one with its log text from
     * LogHelper, then exposes them to the log page as "preStageLogs".
     */
    protected int prepareLogView() {
        Collection<? extends PreStageLog> preStageLogs = PreStageLogHelper.getLogsForPreStage(prestage.getID());

        for (PreStageLog preStageLog : preStageLogs) {
            preStageLog.setLog(LogHelper.read(preStageLog.getLogID()));
        }

        request.setAttribute("preStageLogs", preStageLogs);
        request.setAttribute("ACTION_USE_BROWSER_BACK_FUNCTION", "ACTION_USE_BROWSER_BACK_FUNCTION");
        return INCLUDE_PAGE_OBJECT_LOGS;
    }


    /**
     * Returns true only when the name is non-empty and the autorun part validates. An empty name
     * sets ok to false but parsing continues, so every other field is still copied from the
     * request.
     */
    protected boolean readObjectChangesFromRequest() {

        boolean ok = true;
        prestage.setName(request.getParameter(FIELD_NAME));
        if (prestage.getName().equals("")) {
            ok = false;
            addErrorToRequest(FIELD_NAME, "", TAB_OPTIONS, SIDE_TAB_GENERAL, null, null);
        }

        // The site fields are read only for site-aware setups and full-access users; otherwise the
        // object keeps its current site values.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            prestage.setSiteForEdit(request.getParameter(FIELD_SITE));
            prestage.setKeepExistingSiteMembership(request.getParameter(FIELD_KEEP_EXISTING_SITE_MEMBERSHIP) != null);
        }

        // Checkbox parameters are present only when ticked, so a null value means false.
        prestage.setEnabled(request.getParameter(FIELD_ENABLED) != null);

        prestage.setAssignNamesUsing(request.getParameter(FIELD_ASSIGN_NAMES_USING));

        prestage.setManageScopeUsing(request.getParameter(FIELD_MANAGE_SCOPE_USING));

        prestage.setActivationDate(DateUtils.getGCFromRequest(request, FIELD_ACTIVE_AFTER));
        prestage.setExpirationDate(DateUtils.getGCFromRequest(request, FIELD_DISABLE_AFTER));
        prestage.setRunAutomaticallyDurningInitialImaging(request.getParameter(FIELD_RUN_AUTOMATICALLY_INITIAL_IMAGING) != null);

        DepartmentHelper departmentHelper = SpringBridge.beans().getDepartmentHelper();
        prestage.setDepartment(departmentHelper.getDepartmentByID(request.getParameter(FIELD_DEPARTMENT)));

        BuildingHelper buildingHelper = SpringBridge.beans().getBuildingHelper();
        prestage.setBuilding(buildingHelper.getBuildingByID(request.getParameter(FIELD_BUILDING)));


        // Clearing first makes the name list reflect only this submission.
        prestage.getComputerNames().clear();
        // Commas and carriage returns become newlines, tabs are removed, and blank tokens are
        // skipped. For "a, b\r\n\r\nc" the names are "a", "b" and "c", and the limit is set to 3,
        // one per name.
        if (prestage.getAssignNamesUsing().equals("List of Names")) {
            String names = request.getParameter(FIELD_COMPUTER_NAMES);
            names = names.replaceAll(",", "\n");
            names = names.replaceAll("\r", "\n");
            names = names.replaceAll("\t", "");
            StringTokenizer st = new StringTokenizer(names, "\n", false);
            while (st.hasMoreTokens()) {
                String name = st.nextToken().trim();
                if (!name.equals(""))
                    prestage.getComputerNames().add(name);
            }
            prestage.setLimitToCount(prestage.getComputerNames().size());
        } else {
            prestage.setComputerNamePrefix(request.getParameter(FIELD_PREFIX));
            prestage.setComputerNameSuffix(request.getParameter(FIELD_SUFFIX));

            try {
                prestage.setLimitToCount(Integer.parseInt(request.getParameter(FIELD_LIMIT_TO)));
            } catch (Exception e) {
                prestage.setLimitToCount(10);
            }
        }

        // Only the exact value "Purchased" sets purchased; any other value counts as leased.
        prestage.getPurchasingInformation().setPurchased(request.getParameter(FIELD_PURCHASED_OR_LEASED).equals("Purchased"));
        prestage.getPurchasingInformation().setPoNumber(request.getParameter(FIELD_PO_NUMBER));
        prestage.getPurchasingInformation().setPoDate(DateUtils.getGCFromRequest(request, FIELD_PO_DATE));
        prestage.getPurchasingInformation().setVendor(request.getParameter(FIELD_VENDOR));
        prestage.getPurchasingInformation().setWarrantyDate(DateUtils.getGCFromRequest(request, FIELD_WARRANTY_EXPIRES));
        prestage.getPurchasingInformation().setAppleCareID(request.getParameter(FIELD_APPLE_CARE_ID));
        prestage.getPurchasingInformation().setLeaseDate(DateUtils.getGCFromRequest(request, FIELD_LEASE_EXPIRES));
        prestage.getPurchasingInformation().setPurchasePrice(request.getParameter(FIELD_PURCHASE_PRICE));
        // This field is parsed without a fallback, so a non-numeric value ends the method with a
        // NumberFormatException.
        prestage.getPurchasingInformation().setLifeExpectancy(Integer.parseInt(request.getParameter(FIELD_LIFE_EXPECTANCY)));
        prestage.getPurchasingInformation().setPurchasingAccount(request.getParameter(FIELD_PURCHASING_ACCOUNT));
        prestage.getPurchasingInformation().setPurchasingContact(request.getParameter(FIELD_PURCHASING_CONTACT));

        prestage.setStoreAutorunData(request.getParameter(FIELD_STORE_AUTORUN_DATA) != null);


        // The scope mode is read here as well, and both scope lists are cleared so that only the
        // chosen mode's entries remain.
        prestage.setManageScopeUsing(request.getParameter(FIELD_MANAGE_SCOPE_USING));
        prestage.getNetworkSegments().clear();
        prestage.getMacAddressesSerialNumbers().clear();
        // A segment is included when a parameter named "segment" plus its ID is present, for
        // example "segment4" for segment 4.
        if (prestage.getManageScopeUsing().equals("Network Segments")) {
            for (NetworkSegment ns : NetworkSegmentHelper.getNetworkSegments()) {
                if (request.getParameter("segment" + ns.getID()) != null)
                    prestage.getNetworkSegments().add(ns);
            }
        } else {
            // Any mode other than "Network Segments" or "MAC Addresses" reads the serial number
            // field. The text is split the same way as the name list.
            String names;
            boolean isMacAddressList = false;

            if (prestage.getManageScopeUsing().equals("MAC Addresses")) {
                names = request.getParameter(FIELD_MAC_ADDRESSES);
                isMacAddressList = true;
            } else
                names = request.getParameter(FIELD_SERIAL_NUMBERS);

            names = names.replaceAll(",", "\n");
            names = names.replaceAll("\r", "\n");
            names = names.replaceAll("\t", "");
            StringTokenizer st = new StringTokenizer(names, "\n", false);
            while (st.hasMoreTokens()) {
                String name = st.nextToken().trim();
                if (!name.equals("")) {
                    // In MAC mode, entries that fail isValidMACAddress are logged and skipped.
                    // Serial numbers are kept as entered.
                    if (isMacAddressList && !StringUtils.isValidMACAddress(name)) {
                        jamfLog.debug("Skipping invalid MAC address entry [" + name + "]");
                        continue;
                    }
                    prestage.getMacAddressesSerialNumbers().add(name);
                }

            }
        }

        // The autorun data is parsed after the pre-stage fields, and it runs even when the name is
        // invalid. Its result is combined with ok, so either failure fails the whole read.
        boolean autorunOK = new AutoRunDataHTMLResponse().readObjectChangesFromRequestForPreStage(prestage.getAutorunData(), request, userAction);

        return ok && autorunOK;
    }

    /**
     * Dispatches on ajaxAction and always returns 0. An unrecognised action adds nothing to the
     * XML.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_DELETE_ATTACHMENT)) {

            // The attachment is flagged as deleted rather than removed, so the array indexes of
            // the other attachments stay unchanged. The index is echoed back, and Attachments is
            // stored as the last side tab.
            FileAttachment attachment = prestage.getAttachments().get(Integer.parseInt(request.getParameter("attachmentArrayIndex")));
            attachment.setDeleted(true);
            XMLUtils.addElementToDocument(xmldoc, root, "arrayIndex", request.getParameter("attachmentArrayIndex"));
            session.setAttribute("lastSideTab", SIDE_TAB_ATTACHMENTS);
        } else if (ajaxAction.equals(AJAX_ACTION_REUSE_NAME)) {
            // Frees the given computer name for the pre-stage through makeNameAvailable. The log
            // ID is only echoed back as "id".
            int prestageLogID = Integer.parseInt(request.getParameter(FIELD_PRESTAGE_LOG_ID));
            int prestageID = Integer.parseInt(request.getParameter(FIELD_PRESTAGE_ID));
            String name = request.getParameter(FIELD_COMPUTER_NAME);
            PreStageLogHelper.makeNameAvailable(prestageID, name);
            XMLUtils.addElementToDocument(xmldoc, root, "id", prestageLogID);
        }

        return 0;
    }

    /**
     * Custom actions apply only to the autorun data, so they go straight to
     * AutoRunDataHTMLResponse.
     */
    protected int respondToCustomAction() {
        return new AutoRunDataHTMLResponse().respondToCustomActionForPreStage(prestage.getAutorunData(), request, userAction);
    }

    /**
     * These strings must match what readObjectChangesFromRequest compares against. Only "List of
     * Names" switches to the name list; the other two options use prefix, suffix and limit.
     */
    public static InputField.SelectOptions getAssignNamesUsingChoices() {
        InputField.SelectOptions selectOptions = new InputField.SelectOptions();

        selectOptions.addOption("Serial Numbers");
        selectOptions.addOption("MAC Addresses");
        selectOptions.addOption("List of Names");

        return selectOptions;
    }

    /**
     * "Network Segments" and "MAC Addresses" are matched literally during parsing, and "Serial
     * Numbers" is the fallback branch.
     */
    public static InputField.SelectOptions getScopeUsingChoices() {
        InputField.SelectOptions selectOptions = new InputField.SelectOptions();

        selectOptions.addOption("Network Segments");
        selectOptions.addOption("MAC Addresses");
        selectOptions.addOption("Serial Numbers");

        return selectOptions;
    }

}
