/*
 * Serves the web pages for creating, running and saving advanced computer searches: the list of
 * saved searches, the edit form, validation of a submitted form, and the AJAX lookups the criteria
 * editor uses. A submitted form is parsed by readObjectChangesFromRequest into ReconField criteria
 * and display fields on the shared advancedComputerSearch object, and every rule broken adds an
 * error to the request. performSave then either hands off to the inherited save or, for an unsaved
 * search run with the Search button, validates the form and calls performAdvancedSearch.
 * performAdvancedSearch stores a ComputerSearchResult and redirects to the results page. The
 * methods read the typed field that castObject sets from targetObject.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.computergroup.ComputerGroup;
import com.pelreren.jss.objects.computergroup.ComputerGroupHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AdvancedComputerSearchHTMLResponse extends HTMLResponse<AdvancedComputerSearch>
{

    /**
     * Shared by all instances; used for debug tracing of requests and for logging search failures
     * at error level.
     */
    private static Logger jamfLog = Logger.getLogger(AdvancedComputerSearchHTMLResponse.class);

    //sets of data used in many HTML pages
    public static final String TAB_SEARCH = "Search";
    /**
     * Request parameter names for the Search tab; errors raised for these fields name TAB_SEARCH
     * so the form can point to the tab that holds the problem.
     */
    public static final String FIELD_COMPUTER_DISPLAY_NAME = "FIELD_COMPUTER_DISPLAY_NAME";
    public static final String FIELD_ADVANCED_COMPUTER_SEARCH_SITE = "FIELD_ADVANCED_COMPUTER_SEARCH_SITE";
    public static final String FIELD_SAVE_SEARCH = "FIELD_SAVE_SEARCH";

    public static final String TAB_CRITERIA = "Criteria";
    /**
     * Single error key that collects every criteria-level problem, such as unbalanced parentheses,
     * bad operators, unknown groups and cycles; per-row value errors use their own numbered keys
     * instead.
     */
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";

    public static final String TAB_ADD_CRITERIA = "Add Criteria";
    public static final String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";
    /**
     * Values matched against ajaxAction in respondToAJAXRequest to choose which XML reply to
     * build.
     */
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public static final String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";
    public static final String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";
    public static final String TAB_ADD_OTHER_CRITERIA = "Add Other Criteria";
    public static final String TAB_REFINE_CRITERIA = "Refine Criteria";
    /**
     * Per-row criteria parameters arrive as parallel arrays, so index i of each array describes
     * the same criteria row.
     */
    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public static final String FIELD_CRITERIA_DISPLAY_VALUE = "FIELD_CRITERIA_DISPLAY_VALUE";
    public static final String FIELD_PRIORITY = "FIELD_PRIORITY";

    public static final String TAB_DISPLAY = "Display";
    public static final String FIELD_DISPLAY = "FIELD_DISPLAY";

    public static final String TAB_CHOICES = "Choices";
    public static final String FIELD_CHOICE = "FIELD_CHOICE";
    /**
     * Requests the selectable values for one criteria row; the reply echoes the row ID so the
     * client can tell which row to fill.
     */
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";
    public static final String TAB_REFINE_CHOICES = "Refine Choices";
    public static final String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    public static final String AJAX_ACTION_VIEW_OBJECTS = "AJAX_ACTION_VIEW_OBJECTS";

    public static final String TAB_PATCH_CRITERIA = "Patch Criteria";

    /**
     * Typed view of targetObject; it is null until castObject runs.
     */
    AdvancedComputerSearch advancedComputerSearch;

    /**
     * Sets the URIs and JSP includes the inherited request handling uses, and starts from a new,
     * unsaved search as the target.
     */
    public AdvancedComputerSearchHTMLResponse()
    {
        this.respondToURI = "advancedComputerSearches.html";
        this.redirectParentURI = "computers.html";
        this.includePageListObjects = "computerSearchResults.jsp";
        this.includePageCRUDForObject = "advancedComputerSearch.jsp";
        this.targetObject = new AdvancedComputerSearch();
        this.parentTabURI = "computers.html";
    }

    @Override
    protected void castObject()
    {
        advancedComputerSearch = (AdvancedComputerSearch) targetObject;
    }

    /**
     * Builds the list page with a single "Name" column and one row per computer search returned by
     * the helper; the return code picks the standard list include.
     */
    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");

        for (AdvancedSearch acsList : AdvancedComputerSearchHelper.getComputerSearches())
        {
            listObjects.add(acsList);
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        // Set on every object view, not only for new searches.
        request.setAttribute("disableSaveButtonOnSubmit", true);

        // An ID of -1 marks a search that has not been saved yet.
        if (advancedComputerSearch.getID() == -1)
        {
            castObject();
            // Labelling the button "Search" matches performSave, which runs an unsaved search
            // instead of storing it when FIELD_SAVE_SEARCH is absent.
            request.setAttribute("saveButtonLabel", "Search");
            // Pre-fills the result columns from the user's default computer headings, adding to
            // whatever display fields the search already holds.
            advancedComputerSearch.getDisplayFields().addAll(user.getDefaultComputerHeadings());
            jamfLog.debug("Headings: " + user.getDefaultComputerHeadings());
        }

        // Operation 'r' is a read-only view, the only case in which the View button is enabled.
        if (operation == 'r')
        {
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Handles the "Reports" action by redirecting to the reports page with the current search ID
     * in read mode, for example computerReports.html?id=7&o=r. Any exception from sendRedirect is
     * dropped, and the CRUD page code is returned whether or not a redirect was sent. Any other
     * action only returns that code.
     */
    @Override
    protected int respondToCustomAction()
    {
        if (userAction.equals("Reports"))
        {
            jamfLog.debug("Responding to Reports Request... ");
            try
            {
                response.sendRedirect(String.format("computerReports.html?id=%d&o=r", advancedComputerSearch.getID()));
            }
            catch (Exception e)
            {
            }

        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Copies the submitted form onto advancedComputerSearch and validates it. It does not stop at
     * the first problem: each check adds its own error and clears ok, so the user sees every error
     * at once. The criteria and display fields are replaced even when validation fails, so a
     * redisplayed form keeps what was entered. Returns true only if every check passed, including
     * the cycle check at the end.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating advanced computer search object from request...");
        boolean ok = true;

        String name = request.getParameter(FIELD_COMPUTER_DISPLAY_NAME);
        // A blank name leaves the previous name on the object, so the duplicate check below still
        // runs, against that old name.
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_COMPUTER_DISPLAY_NAME, "", TAB_SEARCH, null, null, null);
        }
        else
        {
            advancedComputerSearch.setName(name.trim());
        }
        if (AdvancedComputerSearchHelper.nameExists(advancedComputerSearch))
        {
            ok = false;
            addErrorToRequest(FIELD_COMPUTER_DISPLAY_NAME, "Duplicate", TAB_SEARCH, null, null, null);
        }

        // The site is changed only in site-aware mode, by a full-access user, and when a site was
        // submitted; otherwise the search keeps its current site.
        if (SiteHelper.isSiteAware()
                && (user.getAccessLevel() == Account.FULL_ACCESS
                && StringUtils.isNotBlank(request.getParameter(FIELD_ADVANCED_COMPUTER_SEARCH_SITE))))
        {
            advancedComputerSearch.setSiteForEdit(request.getParameter(FIELD_ADVANCED_COMPUTER_SEARCH_SITE));
        }

        advancedComputerSearch.setSearchType(AdvancedSearch.AdvancedSearchType.COMPUTER);

        // Each array is null when its parameter is absent. The loop is driven by criteriaValue
        // alone and indexes the other arrays by the same position, so they must be at least as
        // long.
        String[] criteriaValue = request.getParameterValues(FIELD_CRITERIA_VALUE),
                criteriaDisplayValue = request.getParameterValues(FIELD_CRITERIA_DISPLAY_VALUE),
                logicalOperator = request.getParameterValues(FIELD_LOGICAL_OPERATOR),
                criteriaName = request.getParameterValues(FIELD_CRITERIA_NAME),
                searchType = request.getParameterValues(FIELD_SEARCH_TYPE),
                openingParens = request.getParameterValues("FIELD_OPENING_PAREN"),
                closingParens = request.getParameterValues("FIELD_CLOSING_PAREN");

        // Gives criteria consecutive positions 0, 1, 2 … in submitted order, independent of any
        // error.
        int index = 0;
        List<ReconField> reconFieldList = new ArrayList<>();
        if (criteriaValue != null)
        {
            // Balance is checked once over the whole submission before the rows are parsed.
            if (!parensAreBalanced(openingParens, closingParens))
            {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_CRITERIA, null, null, null);
            }

            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++)
            {
                // Each row gets a fresh computer ReconField looked up by its name, then filled
                // with the submitted values.
                ReconField rf = ReconField.getComputerInstance(criteriaName[i]);
                reconFieldList.add(rf);

                rf.setCriteria(criteriaValue[i].trim());
                rf.setCriteriaDisplay(criteriaDisplayValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                // The paren fields carry text per row; any non-empty value counts as a paren.
                rf.setOpeningParen(!openingParens[i].isEmpty());

                //OR cannot reference criteria groups
                if (rf.getAndOr().equalsIgnoreCase("or") && rf.isOpeningParen())
                {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be separated by AND operators.", TAB_CRITERIA, null, null, null);
                }

                rf.setClosingParen(!closingParens[i].isEmpty());
                rf.setIndex(index++);

                // Called after the row values are set and before verification, which then checks
                // the row.
                rf.resetBlankDefaultValue();

                String reconFieldErrorMessage = ReconFieldHelper.verifyReconField(rf);

                if (!StringUtils.isEmpty(reconFieldErrorMessage))
                {
                    ok = false;
                    // Row errors are keyed 1-based, so the first row (i = 0) reports under
                    // FIELD_CRITERIA_VALUE_1.
                    addErrorToRequest("FIELD_CRITERIA_VALUE_" + (i + 1), reconFieldErrorMessage, TAB_CRITERIA, null, null, null);
                }

                // Only number-type extension attribute criteria are checked here. The pattern
                // takes digits with an optional decimal part: "12" and "3.5" pass, while "-1",
                // ".5", "1e3" and "" fail.
                if (ComputerExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory())
                        && "Number".equals(rf.getSearchTypeOptionsType())
                        && !rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?"))
                {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number", TAB_CRITERIA, null, null, null);
                }

                // Compares each row with the row before it, so the first row is never checked
                // here.
                if (previousReconField != null)
                {
                    //Criteria following a criteria group can only be joined with an AND
                    if (previousReconField.isClosingParen()
                            && !rf.getAndOr().equals("and"))
                    {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                    }
                }

                previousReconField = rf;
            }
        }

        // Stored before the site check and the cycle check, both of which read this same list.
        advancedComputerSearch.setCriteria(reconFieldList);

        // check the criteria to make sure any groups specified are visible to this site
        Site thisSite = advancedComputerSearch.getSite();
        // Applies only when the search is assigned to a site. Each "Computer Group" criterion is
        // looked up by its criteria value as a group name, and the group's site ID must equal the
        // search's site ID.
        if (thisSite.isAssigned())
        {
            for (ReconField rf : reconFieldList)
            {
                if ("Computer Group".equals(rf.getName()))
                {
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByName(rf.getCriteria());
                    if (cg != null)
                    {
                        Site s = SiteHelper.getSiteForObject(cg);
                        if (s.getID() != thisSite.getID())
                        {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, String.format("Group %s is not accessible to this site", rf.getCriteria()), TAB_CRITERIA, null, null, null);
                        }
                    }
                    else
                    {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
            }
        }

        String[] displayFields = request.getParameterValues(FIELD_DISPLAY);
        // Display fields are rebuilt from the request each time; if none are submitted the search
        // ends up with no display fields.
        advancedComputerSearch.clearDisplayFields();
        if (displayFields != null)
        {
            for (String field : displayFields)
            {
                advancedComputerSearch.addDisplayField(ReconField.getComputerInstance(field));
            }
        }
        // The cycle check runs only when everything else passed. It returns an empty string for no
        // cycle, and otherwise a message that is shown as a criteria error.
        if (ok)
        {
            String cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInSearch(reconFieldList);
            if (!"".equals(cycleCheck))
            {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_CRITERIA, null, null, null);
            }
        }
        return ok;

    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals(AJAX_ACTION_GET_LIST))
        {
            // Integer.parseInt throws NumberFormatException if the row ID parameter is missing or
            // not numeric.
            int rowID = Integer.parseInt(request.getParameter(FIELD_CHOICE + "_ID"));
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getComputerInstance(rfName);
            String match = request.getParameter(FIELD_CHOICE + "_Value");
            String siteID = request.getParameter(FIELD_CHOICE + "_Site"), choice;

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);

            // Each choice adds a pair of elements in map order: "name" holds the map value and
            // "choice" holds the key with single quotes backslash-escaped.
            for (Map.Entry<String, String> name : ReconFieldHelper.getChoices(rf, match, false, siteID).entrySet())
            {
                XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());
                choice = name.getKey().replace("'", "\\'");
                XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
            }
        }
        else if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA))
        {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getComputerInstance(rfName);

            // Fills in the field's default criteria value, which is sent back as criteriaValue
            // below.
            rf.resetBlankDefaultValue();

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaValue", rf.getCriteria());
            // Flags are sent as the strings "true" or "false".
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            XMLUtils.addElementToDocument(xmldoc, root, "hasDisplay", Boolean.toString(rf.hasDisplayValue()));

            // Logical operator options are the fallback for any search-type options type that none
            // of the branches below matches.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            if ("Boolean".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            }
            else if ("Member".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            }
            else if ("Contains".equals(rf.getSearchTypeOptionsType())
                    || ("ContainsExists".equals(rf.getSearchTypeOptionsType())))
            {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            }
            else if ("String".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            }
            else if ("Number".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            }
            else if ("Date".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            }
            else if ("InDate".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            }
            else if ("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            }
            else if ("Proximity".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconProximityDisplayOptions().getOptions();
            }
            else if ("Version".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }
            else if ("Patch".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconPatchDisplayOptions().getOptions();
            }

            // Each option is wrapped in its own searchTypeOptions element, so the client receives
            // one element per option rather than a single list.
            for (InputField.SelectOption o : options)
            {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");

                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());

                root.appendChild(listElement);
            }

        }
        else if (ajaxAction.equals(AJAX_ACTION_REFINE_CRITERIA))
        {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            List<ReconField> rfList = ReconFieldHelper.getRefinedFieldsForReconField(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            // Tells the client which of the two reply shapes follows: details for a single refined
            // field, or a list of names.
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", rfList.size());

            // With exactly one refined field the client can go straight to its options. With zero
            // or several, only the field names are sent, and zero fields produces no option
            // elements.
            if (rfList.size() == 1)
            {
                ReconField rf = rfList.get(0);

                XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

                {
                    // This mapping covers seven options types; any other type, such as InDate,
                    // Proximity or Patch, gets the logical options.
                    List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

                    if ("Boolean".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
                    }
                    else if ("Member".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
                    }
                    else if ("Contains".equals(rf.getSearchTypeOptionsType())
                            || ("ContainsExists".equals(rf.getSearchTypeOptionsType())))
                    {
                        options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
                    }
                    else if ("String".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
                    }
                    else if ("Number".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
                    }
                    else if ("Date".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
                    }
                    else if ("Version".equals(rf.getSearchTypeOptionsType()))
                    {
                        options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
                    }

                    for (InputField.SelectOption o : options)
                    {
                        Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");

                        XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());

                        root.appendChild(listElement);
                    }
                }
            }
            else
            {
                // Each refined field name becomes its own criteriaOptions element.
                for (ReconField rf : rfList)
                {
                    Element listElement = xmldoc.createElementNS(null, "criteriaOptions");

                    XMLUtils.addElementToDocument(xmldoc, listElement, "option", rf.getName());

                    root.appendChild(listElement);
                }
            }
        }
        else if (ajaxAction.equals(AJAX_ACTION_GET_REFINE_OPTIONS_LIST))
        {
            // Answers for one named field in the same shape as a single refined field, with
            // nbr_criteria fixed at 1 so the client handles it the same way.
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconField.getComputerInstance(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", 1);
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

            // Uses the same seven-type mapping as the refinement branch, falling back to the
            // logical options.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            if ("Boolean".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            }
            else if ("Member".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            }
            else if ("Contains".equals(rf.getSearchTypeOptionsType())
                    || ("ContainsExists".equals(rf.getSearchTypeOptionsType())))
            {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            }
            else if ("String".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            }
            else if ("Number".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            }
            else if ("Date".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            }
            else if ("Version".equals(rf.getSearchTypeOptionsType()))
            {
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            }

            for (InputField.SelectOption o : options)
            {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");

                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());

                root.appendChild(listElement);
            }
        }

        return 0;
    }

    /**
     * Runs the search and sends the user to the results. setObjectIDs fills the matching IDs,
     * which give the count in the page title. The result is stored on the request, the "object"
     * attribute is removed, and the browser is redirected to the results page by the result's
     * UUID. Redirect failures are dropped.
     */
    private void performAdvancedSearch() throws AdvancedSearchException
    {
        jamfLog.debug("Responding to View Request... ");
        advancedComputerSearch.setObjectIDs();

        // An unnamed search gets a bare count. Examples: 1 match gives "1 Computer", 5 matches on
        // a search named Macs give "5 Computers in \"Macs\"".
        if (advancedComputerSearch.getName().equals(""))
        {
            if (advancedComputerSearch.getObjectIDs().size() == 1)
            {
                pageTitle = advancedComputerSearch.getObjectIDs().size() + " Computer";
            }
            else
            {
                pageTitle = advancedComputerSearch.getObjectIDs().size() + " Computers";
            }
        }
        else
        {
            if (advancedComputerSearch.getObjectIDs().size() == 1)
            {
                pageTitle = advancedComputerSearch.getObjectIDs().size() + " Computer in \"" + advancedComputerSearch.getName() + "\"";
            }
            else
            {
                pageTitle = advancedComputerSearch.getObjectIDs().size() + " Computers in \"" + advancedComputerSearch.getName() + "\"";
            }
        }

        ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
        computerSearchResult.initializeWithSearch(advancedComputerSearch, pageTitle);
        request.setAttribute("computerSearchResult", computerSearchResult);
        request.removeAttribute("object");

        try
        {
            response.sendRedirect("computers.html?uuid=" + computerSearchResult.getUUID());
        }
        catch (Exception e)
        {
        }

    }

    @Override
    protected int performSave()
    {
        // A search that is already stored (ID above 0), or a request carrying FIELD_SAVE_SEARCH,
        // takes the inherited save path.
        if (advancedComputerSearch.getID() > 0 || request.getParameter(FIELD_SAVE_SEARCH) != null)
        //A real save
        {
            return super.performSave();
        }
        else
        //User is saving because the user clicked the "Search" button (creating a new search)
        {
            // Search-button path: the form is validated here. On failure the save is marked
            // incomplete and the object is kept in the session, so the redisplayed form still
            // shows the user's input.
            if (!readObjectChangesFromRequest())
            {
                performSaveComplete(false);
                addObjectToSession();
                return prepareObjectView();
            }
            else
            {
                try
                {
                    performAdvancedSearch();
                    // Tells the caller a response was already sent, so no page should be rendered.
                    return REDIRECT_ALREADY_SENT;
                }
                catch (AdvancedSearchException e)
                {
                    jamfLog.error(e, e);
                    // A failed search is logged and reported as a server error instead of
                    // redisplaying the form.
                    return INTERNAL_SERVER_ERROR;
                }
            }
        }
    }

    @Override
    protected int processViewButton()
    {
        try
        {
            performAdvancedSearch();
            return REDIRECT_ALREADY_SENT;
        }
        catch (AdvancedSearchException e)
        {
            jamfLog.error(e, e);
            return INTERNAL_SERVER_ERROR;
        }
    }
}
