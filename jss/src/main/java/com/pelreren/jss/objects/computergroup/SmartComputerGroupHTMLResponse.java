/*
 * Drives the list, edit and view screens for smart computer groups, plus the AJAX calls the
 * criteria editor makes while a user builds a group. castObject stores targetObject as a
 * ComputerGroup in computerGroup, which the other instance hooks read, so it has to run before
 * them. readObjectChangesFromRequest rebuilds the group's name, site, notification flag and
 * ordered criteria from parallel request-parameter arrays and records every validation error it
 * finds; only when all checks pass does it recompute membership from the group's SQL.
 * respondToAJAXRequest writes XML replies into the supplied document, and processViewButton hands
 * the group's members to a computer search result and redirects to the computers page.
 */
package com.pelreren.jss.objects.computergroup;

import com.pelreren.jss.exceptions.advancedsearches.AdvancedSearchException;
import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.advancedsearch.AdvancedComputerSearchHelper;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerSearchResult;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Smart computer group handler; every member of every saved group comes from evaluating its
 * criteria, never from a hand-picked list.
 */
public class SmartComputerGroupHTMLResponse
        extends HTMLResponse<SmartComputerGroup> {

    private static Logger jamfLog = Logger.getLogger(SmartComputerGroupHTMLResponse.class);

    public static final String ERROR_NAME = "errorName";

    //tabs
    public static final String TAB_COMPUTER_GROUP = "Computer Group";

    //fields
    public static final String FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME = "FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME";
    /**
     * Request parameter for the site chosen in the form; it is read only when site awareness is on
     * and the user has full access.
     */
    public static final String FIELD_SMART_COMPUTER_GROUP_SITE = "FIELD_SMART_COMPUTER_GROUP_SITE";
    public static final String FIELD_SMART_COMPUTER_GROUP_MATCH = "FIELD_SMART_COMPUTER_GROUP_MATCH";
    public static final String FIELD_HEADING_CHOOSE_ACTION_TYPE = "FIELD_HEADING_CHOOSE_ACTION_TYPE";
    /**
     * Only the presence of this parameter matters: any value, even empty, turns change
     * notification on, and its absence turns it off.
     */
    public static final String FIELD_NOTIFY = "FIELD_NOTIFY";

    //criteria
    public static final String TAB_CRITERIA = "Criteria";
    /**
     * Error key for criteria-level problems; several different messages can be filed under it
     * during one save.
     */
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";
    public static final String TAB_ADD_CRITERIA = "Add Criteria";
    public static final String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";
    /**
     * Values compared against ajaxAction in respondToAJAXRequest to pick which XML reply to build.
     */
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public static final String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";
    public static final String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";
    public static final String TAB_ADD_OTHER_CRITERIA = "Add Other Criteria";
    public static final String TAB_REFINE_CRITERIA = "Refine Criteria";
    /**
     * The criteria parameters are submitted as parallel arrays: entry i of each one describes the
     * same criterion row.
     */
    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public static final String FIELD_CRITERIA_DISPLAY_VALUE = "FIELD_CRITERIA_DISPLAY_VALUE";
    public static final String FIELD_PRIORITY = "FIELD_PRIORITY";

    //choices
    public static final String TAB_CHOICES = "Choices";
    /**
     * Prefix for the AJAX request parameters, which append suffixes such as _Name, _Value, _Site,
     * _GroupID, _ID and _GroupName.
     */
    public static final String FIELD_CHOICE = "FIELD_CHOICE";
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";
    public static final String TAB_REFINE_CHOICES = "Refine Choices";

    //refine choices
    public static final String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    //patch criteria view
    public static final String TAB_PATCH_CRITERIA = "Patch Criteria";

    /**
     * Typed view of targetObject, filled by castObject.
     */
    ComputerGroup computerGroup;

    /**
     * Wires the handler's page, parent, list and edit URIs, and starts from an empty
     * SmartComputerGroup as the target.
     */
    public SmartComputerGroupHTMLResponse() {
        respondToURI = "smartComputerGroups.html";
        redirectParentURI = "smartComputerGroups.html";
        includePageListObjects = "computerSearchResults.jsp";
        includePageCRUDForObject = "smartComputerGroup.jsp";
        targetObject = new SmartComputerGroup();
        parentTabURI = "computers.html";
    }

    /**
     * Cast is unchecked at compile time; targetObject must hold a ComputerGroup or this throws
     * ClassCastException.
     */
    @Override
    protected void castObject() {
        computerGroup = (ComputerGroup) targetObject;
    }

    /**
     * Builds the two-column list: the group name and its member count.
     */
    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        listHeadings.add("Count");

        for (ComputerGroup group : ComputerGroupHelper.getSmartComputerGroups()) {
            listObjects.add(group);
            // Clearing before adding leaves exactly one display value per group, e.g. a group with
            // 12 member IDs shows ["12"] regardless of what the list held before.
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
        }
        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    /**
     * Sets up the member table headings for the edit/read page; the view button is enabled only
     * for the read operation 'r'.
     */
    @Override
    protected int prepareObjectView() {
        request.setAttribute("disableSaveButtonOnSubmit", true);
        listHeadings.add("Computer Name");
        listHeadings.add("Serial Number");
        listHeadings.add("UDID");
        listHeadings.add("Username");
        request.setAttribute("LIST_HEADINGS", listHeadings);
        if (operation == 'r')
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Validation does not stop at the first problem: each failed check sets ok to false and files
     * an error, so the user sees all of them at once. Returns true only when every check passed
     * and membership was recomputed.
     */
    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating smart computer group object from request...");

        boolean ok = true;

        // Captured before the name is overwritten; it is needed for the rename cycle check, the
        // dependent-group check and for restoring the name when a rename is refused.
        String oldName = computerGroup.getName();

        //Display Name
        String name = request.getParameter(FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME);
        // A blank name leaves the group's name unchanged and files an empty-message error against
        // the name field.
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME, "", TAB_COMPUTER_GROUP, null, null, null);
        } else {
            computerGroup.setName(name.trim());
        }
        // Runs whether or not the name was just changed, so the stored name is also checked for
        // duplicates.
        if (ComputerGroupHelper.nameExists(computerGroup)) {
            ok = false;
            addErrorToRequest(FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME, "Duplicate", TAB_COMPUTER_GROUP, null, null, null);
        }

        //Notification
        computerGroup.setNotifyOnChange(request.getParameter(FIELD_NOTIFY) != null);

        // Any group saved through this form is forced to smart, whatever it was before.
        computerGroup.setSmart(true);

        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
            computerGroup.setSiteForEdit(request.getParameter(FIELD_SMART_COMPUTER_GROUP_SITE));
        }

        //Criteria
        String[] criteriaValue = request.getParameterValues(FIELD_CRITERIA_VALUE);
        // The loop indexes each of these arrays by the position in criteriaValue, so the form must
        // submit every array with one entry per criterion row.
        String[] criteriaDisplayValue = request.getParameterValues(FIELD_CRITERIA_DISPLAY_VALUE);
        String[] logicalOperator = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String[] criteriaName = request.getParameterValues(FIELD_CRITERIA_NAME);
        String[] searchType = request.getParameterValues(FIELD_SEARCH_TYPE);
        String[] openingParens = request.getParameterValues("FIELD_OPENING_PAREN");
        String[] closingParens = request.getParameterValues("FIELD_CLOSING_PAREN");
        // Running position of each criterion; it advances once per row, so it ends equal to the
        // number of rows.
        int index = 0;

        List<ReconField> reconFieldList = new ArrayList<ReconField>();
        // With no criteria rows submitted the loop is skipped and the group is saved with an empty
        // criteria list.
        if (criteriaValue != null) {
            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++) {

                // Group references are checked by trimmed name, matched without regard to case
                // here; a missing group is reported but the row is still added.
                if ("Computer Group".equalsIgnoreCase(criteriaName[i])) {
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByName(criteriaValue[i].trim());
                    if (cg == null) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Computer Group " + criteriaValue[i].trim() + " does not exist", TAB_CRITERIA, null, null, null);
                    }
                }

                // A new computer field is built per row from its criterion name, then filled from
                // the same index of each parameter array.
                ReconField rf = ReconField.getComputerInstance(criteriaName[i]);
                reconFieldList.add(rf);
                rf.setCriteria(criteriaValue[i].trim());
                rf.setCriteriaDisplay(criteriaDisplayValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                // Any non-empty paren entry counts as a paren, e.g. "(" gives true and "" gives
                // false.
                rf.setOpeningParen(!(openingParens[i].isEmpty()));
                // An opening paren may not follow OR: parenthesised groups must be joined with
                // AND, matched without regard to case.
                if (rf.getAndOr().equalsIgnoreCase("or") && rf.isOpeningParen()) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be seperated by AND operators.", TAB_CRITERIA, null, null, null);
                }
                rf.setClosingParen(!(closingParens[i].isEmpty()));
                rf.setIndex(index++);
                rf.resetBlankDefaultValue();


                // verifyReconField returns an empty string when the row is acceptable; a message
                // is filed under a 1-based row key, e.g. the third row reports as
                // FIELD_CRITERIA_VALUE_3.
                String reconFieldErrorMessage = ReconFieldHelper.verifyReconField(rf);
                if (!StringUtils.isEmpty(reconFieldErrorMessage)) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_VALUE + "_" + (i + 1), reconFieldErrorMessage, TAB_CRITERIA, null, null, null);
                }

                // Number-type extension attributes must be digits with an optional decimal part:
                // "12" and "3.5" pass, while "-1", ".5" and "1e3" fail.
                if (ComputerExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory())
                        && "Number".equals(rf.getSearchTypeOptionsType())
                        && !rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?")) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number", TAB_CRITERIA, null, null, null);
                }

                // After a row that closes a group, the next row must use exactly "and"; this
                // comparison is case-sensitive, unlike the OR check above.
                if (previousReconField != null) {
                    if (previousReconField.isClosingParen() && !(rf.getAndOr().equals("and"))) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                    }
                }

                previousReconField = rf;
            }
        }
        // The criteria list is stored on the group whether or not validation passed, replacing
        // whatever criteria it held.
        computerGroup.setCriteria(reconFieldList);

        // Paren balance is judged over the whole submission after the loop, not row by row.
        if (parensAreBalanced(openingParens, closingParens) == false) {
            ok = false;
            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_CRITERIA, null, null, null);
        }


        // Make sure that criteria for assigned accounts doesn't specify any other groups outside of its site
        Site thisSite = computerGroup.getSite();
        // For groups assigned to a site, every "Computer Group" criterion must name an existing
        // group whose site has the same ID as this group's site.
        if (thisSite.isAssigned()) {
            for (ReconField rf : reconFieldList) {
                if ("Computer Group".equals(rf.getName())) {
                    ComputerGroup cg = ComputerGroupHelper.getComputerGroupByName(rf.getCriteria());
                    if (cg != null) {
                        Site s = SiteHelper.getSiteForObject(cg);
                        if (s.getID() != thisSite.getID()) {
                            ok = false;
                            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group is not accessible to this site", TAB_CRITERIA, null, null, null);
                        }
                    } else {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Group does not exist", TAB_CRITERIA, null, null, null);
                    }
                }
            }
        }

        // The costlier checks against other groups run only when every earlier check passed.
        if (ok) {
            // checkForCyclesInGroup returns a blank string when the criteria create no reference
            // loop through the new name, and a message otherwise.
            String cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInGroup(computerGroup.getName(), reconFieldList);
            if (StringUtils.isNotBlank(cycleCheck)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_CRITERIA, null, null, null);
            } else if (!oldName.equals(computerGroup.getName())) {
                // Make sure that changing the group's name doesn't create a cycle with
                // with criteria for another smart group.
                cycleCheck = new AdvancedComputerSearchHelper().checkForCyclesInGroup(oldName, reconFieldList);
                // A rename is checked a second time under the old name, because other groups'
                // criteria may still point at it; this error is filed on the Computer Group tab.
                if (StringUtils.isNotBlank(cycleCheck)) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, cycleCheck, TAB_COMPUTER_GROUP, null, null, null);
                }
            }

            if (ok) {
                // Groups whose "Computer Group" criteria name the old name; if any exist, the
                // rename is refused.
                Set<ComputerGroup> dependentGroups = ComputerGroupHelper.getComputerGroupsWithCriteria("Computer Group", oldName);
                if (!dependentGroups.isEmpty() && (!oldName.equals(computerGroup.getName()))) {
                    String dependentGroupNameMessage = "";
                    for (CRUDObject cg : dependentGroups) {
                        dependentGroupNameMessage += cg.getName() + ", ";
                    }
                    // Each name is followed by ", ", so the last two characters are cut before the
                    // verb is added.
                    dependentGroupNameMessage = dependentGroupNameMessage.substring(0, dependentGroupNameMessage.length() - 2) + " depend";
                    // Singular and plural wording, e.g. dependents A and B give "A, B depend on
                    // the group name X", while A alone gives "A depends on the group name X".
                    dependentGroupNameMessage += (dependentGroups.size() == 1 ? "s" : "") + " on the group name " + oldName;
                    // Restores the old name on the group object so the form redisplays the name
                    // still in use.
                    computerGroup.setName(oldName);
                    ok = false;
                    addErrorToRequest(FIELD_SMART_COMPUTER_GROUP_DISPLAY_NAME, dependentGroupNameMessage, TAB_COMPUTER_GROUP, null, null, null);

                }
            }

            if (ok) {
                // Membership is rebuilt only after all validation passed; the group is invalidated
                // first, then its member IDs are replaced with the result of running its SQL text.
                computerGroup.invalidate();
                try {
                    computerGroup.setObjectIDs(AdvancedComputerSearchHelper.lookupMemberships(computerGroup.getSqlText()), true);
                } catch (AdvancedSearchException e) {
                    // A search failure is logged and reported to the user as a generic criteria
                    // error, and the save is refused.
                    jamfLog.error(e, e);
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Error saving criteria.", TAB_CRITERIA, null, null, null);
                }
            }
        }

        return ok;
    }


    /**
     * Replies depend on ajaxAction; an unrecognised action writes nothing, and the method returns
     * 0 in every case.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {
        if (ajaxAction.equals(AJAX_ACTION_GET_LIST)) {
            // Integer.parseInt throws NumberFormatException if the group ID or row ID parameter is
            // missing or not numeric.
            int groupID = Integer.parseInt(request.getParameter(FIELD_CHOICE + "_GroupID"));
            int rowID = Integer.parseInt(request.getParameter(FIELD_CHOICE + "_ID"));

            String groupName = request.getParameter(FIELD_CHOICE + "_GroupName");
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, ReconFieldHelper.ReconFieldType.COMPUTER);
            String match = request.getParameter(FIELD_CHOICE + "_Value");
            String siteID = request.getParameter(FIELD_CHOICE + "_Site");

            String oldGroupName = "";
            // When no group has this ID, oldGroupName stays empty and only the submitted group
            // name is filtered from the choices.
            ComputerGroup oldGroup = SmartComputerGroupHelper.getComputerGroupByID(groupID);
            if (oldGroup != null)
                oldGroupName = oldGroup.getName();

            // The row ID is echoed back so the reply can be matched to the criterion row that
            // asked for it.
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);
            // Each map key is the value stored in a criterion and each map value is the name shown
            // to the user.
            Map<String, String> nameMap = ReconFieldHelper.getChoices(rf, match, true, siteID);
            for (Map.Entry<String, String> name : nameMap.entrySet()) {
                // For "Computer Group" criteria the group's own submitted and stored names are
                // dropped, so a group is not offered itself as a choice; other fields pass every
                // entry through.
                if (!"Computer Group".equals(rfName) || (!name.getKey().equals(groupName) && !name.getKey().equals(oldGroupName))) {
                    XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());
                    String choice = name.getKey();
                    // Single quotes are backslash-escaped in the choice value, e.g. O'Brien
                    // becomes O\'Brien; the display name is written unescaped.
                    choice = choice.replace("'", "\\'");
                    XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
                }
            }

        } else if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA)) {
            // Describes a newly added criterion row: its category, name, default value, whether it
            // has a link table, whether it can be refined, whether it has a display value, and its
            // search operators.
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, ReconFieldHelper.ReconFieldType.COMPUTER);
            rf.resetBlankDefaultValue();

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaValue", rf.getCriteria());
            // hasLink is "true" only when the field names a non-blank link database table.
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));

            // canRefine is "true" when at least one refined field exists for this field's name.
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            XMLUtils.addElementToDocument(xmldoc, root, "hasDisplay", Boolean.toString(rf.hasDisplayValue()));

            // Starts from the logical operator set; the chain below replaces it by the field's
            // search type options type, and any unmatched type keeps the logical set.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();


            if ("Boolean".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            else if ("Member".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            else if ("Contains".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            else if ("ContainsExists".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconContainsExistsDisplayOptions().getOptions();
            else if ("String".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            else if ("Number".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            else if ("Date".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            else if ("InDate".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            else if ("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            else if ("Proximity".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconProximityDisplayOptions().getOptions();
            else if ("Version".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();
            else if ("Patch".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconPatchDisplayOptions().getOptions();


            // Each operator gets its own searchTypeOptions element holding a single option child,
            // rather than one element for all of them.
            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_REFINE_CRITERIA)) {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            // Reply shape depends on how many refined fields exist for the named field.
            List<ReconField> rfList = ReconFieldHelper.getRefinedFieldsForReconField(rfName);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", rfList.size());

            // With exactly one refined field, the reply describes it and its operators directly;
            // with zero or several, only their names are listed as criteriaOptions, so zero gives
            // no options at all.
            if (rfList.size() == 1) {
                ReconField rf = rfList.get(0);
                XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
                XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

                List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

                // This chain covers fewer option types than the add-criteria chain; every other
                // type falls back to the logical operator set.
                if ("Boolean".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
                else if ("Member".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
                else if ("Contains".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
                else if ("ContainsExists".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconContainsExistsDisplayOptions().getOptions();
                else if ("String".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
                else if ("Number".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
                else if ("Date".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
                else if ("Version".equals(rf.getSearchTypeOptionsType()))
                    options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();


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
            // Describes one chosen refined field, always reporting nbr_criteria as 1 to match the
            // single-field shape of the refine reply.
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, ReconFieldHelper.ReconFieldType.COMPUTER);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "nbr_criteria", 1);
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());

            // Same operator selection as the refine reply: types outside this chain keep the
            // logical operator set.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();

            if ("Boolean".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            else if ("Member".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            else if ("Contains".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            else if ("ContainsExists".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconContainsExistsDisplayOptions().getOptions();
            else if ("String".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            else if ("Number".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            else if ("Date".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            else if ("Version".equals(rf.getSearchTypeOptionsType()))
                options = ReconFieldHelper.getReconVersionDisplayOptions().getOptions();


            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }


        }

        // The same value is returned for every action, including unrecognised ones.
        return 0;
    }

    /**
     * Sends the group's members to the computers page as a search result instead of rendering a
     * page here.
     */
    @Override
    protected int processViewButton() {
        jamfLog.debug("Responding to Smart Computer Group View Request... ");

        // Singular and plural titles, e.g. 1 member gives 1 Computer in "Lab" and 5 members give 5
        // Computers in "Lab".
        if (computerGroup.getObjectIDs().size() == 1)
            pageTitle = computerGroup.getObjectIDs().size() + " Computer in \"" + computerGroup.getName() + "\"";
        else
            pageTitle = computerGroup.getObjectIDs().size() + " Computers in \"" + computerGroup.getName() + "\"";

        // Result columns come from the user's saved computerDisplayHeadings default.
        List<ReconField> displayList = ReconFieldHelper.getComputerInstances(
                DefaultsCommand.defaultsReadArrayList(user, "computerDisplayHeadings"));

        ComputerSearchResult computerSearchResult = new ComputerSearchResult(user);
        computerSearchResult.initializeWithGroup(computerGroup, pageTitle, displayList);

        // The result is placed on the request and the edited object removed before the redirect,
        // whose URL carries the result's UUID.
        request.setAttribute("computerSearchResult", computerSearchResult);
        request.removeAttribute("object");
        try {
            response.sendRedirect("computers.html" + "?uuid=" + computerSearchResult.getUUID());
        } catch (Exception e) {

        }

        // Returned even if sendRedirect threw, since that exception is caught and ignored.
        return REDIRECT_ALREADY_SENT;
    }


}
