/*
 * Serves the advanced mobile device search page: it lists saved searches, prepares the edit form,
 * validates submitted criteria, answers AJAX calls that fill in criteria options, and runs a
 * search whose results are shown on another page. The inherited request, response, user,
 * operation, userAction and ajaxAction fields supply each call's input. All methods work on the
 * typed field that castObject narrows from targetObject. In performSave, an unsaved search with no
 * save flag is validated by readObjectChangesFromRequest and then run through
 * performAdvancedSearch without being persisted; any other save goes to the superclass. The View
 * button runs the same search path.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceSearchResult;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroup;
import com.pelreren.jss.objects.mobiledevicegroup.MobileDeviceGroupHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdvancedMobileDeviceSearchHTMLResponse extends HTMLResponse<AdvancedMobileDeviceSearch> {

    private static Logger jamfLog = Logger.getLogger(AdvancedMobileDeviceSearchHTMLResponse.class);

    /**
     * Tab labels such as this one are passed to addErrorToRequest, so each validation error is
     * tied to the tab that shows the input at fault.
     */
    public static final String TAB_SEARCH = "Search";

    /**
     * Request parameter for the search name. A blank value fails validation, and a name already
     * used by another search adds a "Duplicate" error.
     */
    public static final String FIELD_MOBILE_DEVICE_DISPLAY_NAME = "FIELD_MOBILE_DEVICE_DISPLAY_NAME";

    /**
     * Site parameter. It is read only when sites are enabled and the user has full access;
     * otherwise the search keeps its current site.
     */
    public static final String FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_SITE = "FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_SITE";

    /**
     * Only the presence of this parameter matters: when present, performSave hands off to the
     * superclass save instead of running a one-off search.
     */
    public static final String FIELD_SAVE_SEARCH = "FIELD_SAVE_SEARCH";

    public static final String TAB_CRITERIA = "Criteria";

    /**
     * Single error key under which every criteria validation message is collected, all shown on
     * the Criteria tab.
     */
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";

    public static final String TAB_ADD_CRITERIA = "Add Criteria";

    public static final String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";

    /**
     * This and the next two action names are matched against ajaxAction in respondToAJAXRequest.
     */
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";

    public static final String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";

    public static final String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";

    public static final String TAB_ADD_OTHER_CRITERIA = "Add Other Criteria";

    public static final String TAB_REFINE_CRITERIA = "Refine Criteria";

    /**
     * This parameter and the criteria name, search type, value and display value parameters are
     * parallel arrays, read by the same row index.
     */
    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";

    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";

    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";

    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";

    public static final String FIELD_CRITERIA_DISPLAY_VALUE = "FIELD_CRITERIA_DISPLAY_VALUE";

    public static final String FIELD_PRIORITY = "FIELD_PRIORITY";

    public static final String TAB_DISPLAY = "Display";

    /**
     * Multi-valued parameter naming the result columns; each value is resolved to a mobile device
     * field.
     */
    public static final String FIELD_DISPLAY = "FIELD_DISPLAY";

    public static final String TAB_CHOICES = "Choices";

    /**
     * Prefix for AJAX parameters, combined with the suffixes _ID, _Name, _Value and _Site.
     */
    public static final String FIELD_CHOICE = "FIELD_CHOICE";

    /**
     * Asks for the selectable values of one criteria field, filtered by a match string and a site.
     */
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";

    public static final String TAB_REFINE_CHOICES = "Refine Choices";

    public static final String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    public static final String AJAX_ACTION_VIEW_OBJECTS = "AJAX_ACTION_VIEW_OBJECTS";

    /**
     * Typed view of targetObject, filled in by castObject; the other methods read and change the
     * search through it.
     */
    AdvancedMobileDeviceSearch advancedMobileDeviceSearch;

    /**
     * Sets the page this handler answers, the parent page it redirects to, the JSP includes for
     * the list and form views, and a fresh search object as the target.
     */
    public AdvancedMobileDeviceSearchHTMLResponse() {
        respondToURI = "advancedMobileDeviceSearches.html";
        redirectParentURI = "mobileDevices.html";
        includePageListObjects = "mobileDeviceSearchResults.jsp";
        includePageCRUDForObject = "advancedMobileDeviceSearch.jsp";
        targetObject = new AdvancedMobileDeviceSearch();
        parentTabURI = "mobileDevices.html";
    }

    /**
     * Narrows the inherited targetObject to this search type so the rest of the class can use
     * search-specific methods.
     */
    @Override
    protected void castObject() {
        advancedMobileDeviceSearch = (AdvancedMobileDeviceSearch) targetObject;
    }

    /**
     * Builds a one-column "Name" list with every saved mobile device search, in the order the
     * helper returns them.
     */
    @Override
    protected int prepareListView() {
        jamfLog.debug("md list view1");
        listHeadings.add("Name");

        for (AdvancedMobileDeviceSearch acsList : AdvancedMobileDeviceSearchHelper.getMobileDeviceSearches()) {
            listObjects.add(acsList);
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * Prepares the form view. A search with ID -1 is treated as a new ad hoc search: its submit
     * button is labelled "Search" and the user's default mobile device headings are appended to
     * its display fields.
     */
    @Override
    protected int prepareObjectView() {
        request.setAttribute("disableSaveButtonOnSubmit", true);
        if (advancedMobileDeviceSearch.getID() == -1) {
            castObject();
            request.setAttribute("saveButtonLabel", "Search");

            advancedMobileDeviceSearch.getDisplayFields().addAll(user.getDefaultMobileDeviceHeadings());
            jamfLog.debug("Headings: " + user.getDefaultMobileDeviceHeadings());
        }

        // Operation 'r' is read mode, the only mode that shows the View button.
        if (operation == 'r') {
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Runs the search. A 307 code means the redirect to the results has already been sent; a
     * search failure is logged and reported as 500.
     */
    @Override
    protected int processViewButton() {
        try {
            performAdvancedSearch();
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;
        } catch (AdvancedSearchException e) {
            jamfLog.error(e, e);
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }

    /**
     * Handles only the "Reports" action, redirecting to the reports page for this search's ID in
     * read mode. A failed redirect is ignored, and the form include is returned in every case.
     */
    @Override
    protected int respondToCustomAction() {
        if (userAction.equals("Reports")) {
            jamfLog.debug("Responding to Reports Request... ");
            try {
                response.sendRedirect(String.format("mobileDeviceReports.html?id=%d&o=r", advancedMobileDeviceSearch.getID()));
            } catch (Exception e) {
            }
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Copies the form into the search object and returns whether it is valid. Each failed check
     * adds an error but does not stop the method, so the user sees every problem at once; the
     * costly cycle check runs only when all other checks passed.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating advanced mobile device search object from request...");
        boolean ok = true;
        String name = request.getParameter(FIELD_MOBILE_DEVICE_DISPLAY_NAME);
        // A blank name is not stored, so the object keeps whatever name it had before this call.
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_MOBILE_DEVICE_DISPLAY_NAME, "", TAB_SEARCH, null, null, null);
        } else {
            advancedMobileDeviceSearch.setName(name.trim());
        }
        jamfLog.debug("1");
        // The duplicate check still runs when the name was blank and checks the name currently on
        // the object.
        if (AdvancedMobileDeviceSearchHelper.nameExists(advancedMobileDeviceSearch)) {
            ok = false;
            addErrorToRequest(FIELD_MOBILE_DEVICE_DISPLAY_NAME, "Duplicate", TAB_SEARCH, null, null, null);
        }
        // Only full-access users on a site-aware server may move a search between sites.
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            advancedMobileDeviceSearch.setSiteForEdit(request.getParameter(FIELD_ADVANCED_MOBILE_DEVICE_SEARCH_SITE));
        }

        advancedMobileDeviceSearch.setSearchType(AdvancedSearch.AdvancedSearchType.MOBILE_DEVICE);

        // The criteria value array sets the row count, so every other array must hold at least
        // that many entries or the loop throws ArrayIndexOutOfBoundsException.
        String[] criteriaValue = request.getParameterValues(FIELD_CRITERIA_VALUE);
        String[] criteriaDisplayValue = request.getParameterValues(FIELD_CRITERIA_DISPLAY_VALUE);
        String[] logicalOperator = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String[] criteriaName = request.getParameterValues(FIELD_CRITERIA_NAME);
        String[] searchType = request.getParameterValues(FIELD_SEARCH_TYPE);
        String[] openingParens = request.getParameterValues("FIELD_OPENING_PAREN");
        String[] closingParens = request.getParameterValues("FIELD_CLOSING_PAREN");

        int index = 0;
        List<ReconField> reconFieldList = new ArrayList<>();
        // When no criteria are submitted the arrays are null, and an empty criteria list is stored
        // below.
        if (criteriaValue != null) {
            // Compares the opening and closing parenthesis markers; an imbalance is reported but
            // the rows are still parsed.
            if (!parensAreBalanced(openingParens, closingParens)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_CRITERIA, null, null, null);
            }
            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++) {
                // For group criteria the value must name an existing mobile device group. The
                // criteria name is matched here without regard to case.
                if ("Mobile Device Group".equalsIgnoreCase(criteriaName[i])) {
                    if (MobileDeviceGroupHelper.getMobileDeviceGroupByName(criteriaValue[i].trim()) == null) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Mobile Device Group " + criteriaValue[i].trim() + " does not exist", TAB_CRITERIA, null, null, null);
                    }
                }

                // A new field instance is created per row and added to the list before it is
                // filled, so invalid rows still come back to the form.
                ReconField rf = ReconField.getMobileDeviceInstance(criteriaName[i]);
                reconFieldList.add(rf);

                rf.setCriteria(criteriaValue[i].trim());
                rf.setCriteriaDisplay(criteriaDisplayValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                // A non-empty marker means the row opens a group. An empty string means it does
                // not, and a missing array entry throws.
                rf.setOpeningParen(!openingParens[i].isEmpty());
                // A row that opens a group must be joined by AND. For example, "A and (B or C)" is
                // accepted, but "A or (B and C)" is rejected.
                if (rf.getAndOr().equalsIgnoreCase("or") && rf.isOpeningParen()) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be separated by AND operators.", TAB_CRITERIA, null, null, null);
                }
                rf.setClosingParen(!closingParens[i].isEmpty());
                // Row indexes run from 0 in submission order, and that order decides how the
                // criteria are combined.
                rf.setIndex(index++);
                rf.resetBlankDefaultValue();

                // check for valid numbers on extension attributes
                if (ComputerExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory())) {
                    if ("Number".equals(rf.getSearchTypeOptionsType())) {
                        // Accepts digits with an optional fraction: "42" and "3.14" pass, while
                        // "-1", "1e5", ".5" and "5." fail.
                        if (!rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?")) { // valid number, without scientific notation
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number", TAB_CRITERIA, null, null, null);
                        }
                    }
                }

                // make sure anything following a criteria group is anded together
                if (previousReconField != null && previousReconField.isClosingParen()) {
                    if (!rf.getAndOr().equals("and")) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                    }
                }
                previousReconField = rf;
            }
        }
        // The list is stored even when validation failed, so a redisplayed form keeps the user's
        // rows.
        advancedMobileDeviceSearch.setCriteria(reconFieldList);

        // Verify that all of the groups are in the sites access groups list.
        Site thisSite = advancedMobileDeviceSearch.getSite();
        // For a search assigned to a site, each group criterion must name a group in that same
        // site, compared by site ID. The name match here is exact, while the earlier existence
        // check ignored case.
        if (thisSite.isAssigned()) {
            for (ReconField rf : reconFieldList) {
                if ("Mobile Device Group".equals(rf.getName())) {
                    MobileDeviceGroup mdg = MobileDeviceGroupHelper.getMobileDeviceGroupByName(rf.getCriteria());
                    if (mdg != null) {
                        Site s = SiteHelper.getSiteForObject(mdg);
                        if (s.getID() != thisSite.getID()) {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, String.format("Group %s is not accessible to this site", rf.getCriteria()), TAB_CRITERIA, null, null, null);
                        }
                    } else {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
            }
        }

        String[] displayFields = request.getParameterValues(FIELD_DISPLAY);
        // Display fields are replaced rather than merged; if none are submitted, the search has no
        // columns.
        advancedMobileDeviceSearch.clearDisplayFields();
        if (displayFields != null) {
            for (String field : displayFields) {
                advancedMobileDeviceSearch.addDisplayField(ReconField.getMobileDeviceInstance(field));
            }
        }

        jamfLog.debug("displayFields: " + advancedMobileDeviceSearch.getDisplayFieldValues());
        jamfLog.debug("displayFields: " + advancedMobileDeviceSearch.getDisplayFields());

        // If the everything is good then check for cycles.
        if (ok) {
            String cycleCheck = new AdvancedMobileDeviceSearchHelper().checkForCyclesInSearch(reconFieldList);
            if (!"".equals(cycleCheck)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_CRITERIA, null, null, null);
            }
        }
        return ok;
    }

    /**
     * Picks a branch by ajaxAction and appends XML elements under root, beginning each reply with
     * status "ok". An unknown action adds nothing, and 0 is always returned.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_GET_LIST)) {
            int rowID;
            // The _ID parameter must parse as an integer or a NumberFormatException is thrown. The
            // row ID is echoed back so the client can attach the choices to the right row.
            rowID = Integer.parseInt(request.getParameter(FIELD_CHOICE + "_ID"));
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);

            String match = request.getParameter(FIELD_CHOICE + "_Value");
            String siteID = request.getParameter(FIELD_CHOICE + "_Site");

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);

            // Each choice map entry sends its value as the display name and its key as the choice,
            // with single quotes escaped by a backslash, e.g. O'Brien becomes O\'Brien.
            for (Map.Entry<String, String> name : ReconFieldHelper.getChoices(rf, match, false, siteID).entrySet()) {
                XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());
                String choice = name.getKey().replace("'", "\\'");
                XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA)) {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);
            // Gives the new row its default criteria value before that value is sent to the
            // client.
            rf.resetBlankDefaultValue();

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaValue", rf.getCriteria());
            // hasLink is true when the field has a link table; canRefine is true when refinement
            // fields exist for its name.
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            XMLUtils.addElementToDocument(xmldoc, root, "hasDisplay", Boolean.toString(rf.hasDisplayValue()));

            // Logical options are the default; a known options type replaces them, and any other
            // type keeps the logical set.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("InDate".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Proximity".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconProximityDisplayOptions().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }

            for (InputField.SelectOption o : options) {
                // Each option gets its own searchTypeOptions wrapper element, which is appended
                // under root.
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }

        } else if (ajaxAction.equals(AJAX_ACTION_REFINE_CRITERIA)) {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            List<ReconField> rfList = ReconFieldHelper.getRefinedFieldsForReconField(rfName);
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", rfList.size());

            if (rfList.size() == 1) {
                ReconField rf = rfList.get(0);
                XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

                // Unlike the add-criteria branch, this chain has no InDate or Proximity case, so
                // those types fall back to the logical options.
                List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
                if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
                } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
                } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
                } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
                } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
                } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
                } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
                } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                    options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
                }

                for (InputField.SelectOption o : options) {
                    Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                    root.appendChild(listElement);
                }
            } else {
                for (ReconField rf : rfList) {
                    Element listElement = xmldoc.createElementNS(null, "criteriaOptions");
                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", rf.getName());
                    root.appendChild(listElement);
                }
            }
        } else if (ajaxAction.equals(AJAX_ACTION_GET_REFINE_OPTIONS_LIST)) {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getMobileDeviceInstance(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", 1);
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("AppCatalog".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getAppStoreSelectOption().getOptions();
            } else if ("Version".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }

            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        }
        return 0;
    }

    /**
     * Stores the IDs of the matching devices, builds a page title from the match count and the
     * search name, wraps the search in a result object, and redirects to the device list page by
     * that result's UUID.
     */
    private void performAdvancedSearch() throws AdvancedSearchException {
        jamfLog.debug("Responding to View Request... ");

        //The next line sets the mobile device IDs that satisfy the search criteria in the object.
        advancedMobileDeviceSearch.setObjectIDs(advancedMobileDeviceSearch.getSqlText());

        // Titles use the singular for exactly one match and add the quoted name for a named
        // search: 1 unnamed match gives "1 Mobile Device", and 3 matches in "Lab" give "3 Mobile
        // Devices in "Lab"".
        if (advancedMobileDeviceSearch.getName().equals("")) {
            if (advancedMobileDeviceSearch.getObjectIDs().size() == 1) {
                pageTitle = advancedMobileDeviceSearch.getObjectIDs().size() + " Mobile Device";
            } else {
                pageTitle = advancedMobileDeviceSearch.getObjectIDs().size() + " Mobile Devices";
            }
        } else {
            if (advancedMobileDeviceSearch.getObjectIDs().size() == 1) {
                pageTitle = advancedMobileDeviceSearch.getObjectIDs().size() + " Mobile Device in \"" + advancedMobileDeviceSearch.getName() + "\"";
            } else {
                pageTitle = advancedMobileDeviceSearch.getObjectIDs().size() + " Mobile Devices in \"" + advancedMobileDeviceSearch.getName() + "\"";
            }
        }

// convert to the search result object
        MobileDeviceSearchResult mobileDeviceSearchResult = new MobileDeviceSearchResult(user);
        mobileDeviceSearchResult.initializeWithSearch(advancedMobileDeviceSearch, pageTitle);
        request.setAttribute("mobileDeviceSearchResult", mobileDeviceSearchResult);
        // Removing "object" from the request keeps the search form's object out of the results
        // view.
        request.removeAttribute("object");
        try {
            // A failed redirect is ignored, so callers still return 307.
            response.sendRedirect("mobileDevices.html?uuid=" + mobileDeviceSearchResult.getUUID());
        } catch (Exception e) {
        }
    }

    /**
     * Runs a search that is new (ID 0 or below) and not flagged for saving without persisting it.
     * If validation fails, the save is marked failed, the object is kept in the session, and the
     * form is shown again with its errors.
     */
    @Override
    protected int performSave() {
        if (advancedMobileDeviceSearch.getID() <= 0 && request.getParameter(FIELD_SAVE_SEARCH) == null) {
            if (!readObjectChangesFromRequest()) {
                performSaveComplete(false);
                addObjectToSession();
                return prepareObjectView();
            } else {
                try {
                    performAdvancedSearch();
                    return HttpServletResponse.SC_TEMPORARY_REDIRECT;
                } catch (AdvancedSearchException e) {
                    jamfLog.error(e, e);
                    return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
                }
            }
        } else {
            return super.performSave();
        }
    }

}
