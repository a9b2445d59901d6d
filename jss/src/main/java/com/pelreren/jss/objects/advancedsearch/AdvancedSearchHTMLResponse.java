/*
 * Base for advanced search HTML pages: it names the form fields, tabs and AJAX actions, turns
 * submitted criteria rows into ReconField objects on the search, and answers AJAX requests from
 * the criteria editor. readCritieria reads row i from index i of several parallel request
 * parameter arrays and checks group and operator rules and numeric values, collecting errors
 * without stopping. respondToAJAXRequest either describes a newly added field with its search-type
 * options or lists the choice values for one row, then hands off to the superclass. Both methods
 * call advancedSearch.getSearchType(), so advancedSearch must be set before either runs.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.utils.StringUtils;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AdvancedSearchHTMLResponse<T extends AdvancedSearch>

        extends HTMLResponse<T> {

    public static final String TAB_SEARCH = "TAB_SEARCH";
    public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
    public static final String FIELD_ADVANCED_SEARCH_SITE = "FIELD_ADVANCED_SEARCH_SITE";
    public static final String FIELD_SAVE_SEARCH = "FIELD_SAVE_SEARCH";

    public static final String TAB_CRITERIA = "TAB_CRITERIA";
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";

    public static final String TAB_ADD_CRITERIA = "TAB_ADD_CRITERIA";
    public static final String FIELD_ADD_CRITERIA = "FIELD_ADD_CRITERIA";
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public static final String AJAX_ACTION_REMOVE_CRITERIA = "AJAX_ACTION_REMOVE_CRITERIA";
    public static final String AJAX_ACTION_REFINE_CRITERIA = "AJAX_ACTION_REFINE_CRITERIA";

    public static final String TAB_ADD_OTHER_CRITERIA = "TAB_ADD_OTHER_CRITERIA";

    public static final String TAB_REFINE_CRITERIA = "TAB_REFINE_CRITERIA";
    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public static final String FIELD_PRIORITY = "FIELD_PRIORITY";

    public static final String TAB_DISPLAY = "TAB_DISPLAY";
    public static final String FIELD_DISPLAY = "FIELD_DISPLAY";

    public static final String TAB_CHOICES = "TAB_CHOICES";
    public static final String FIELD_CHOICE = "FIELD_CHOICE";
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";

    public static final String TAB_REFINE_CHOICES = "TAB_REFINE_CHOICES";
    public static final String AJAX_ACTION_GET_REFINE_OPTIONS_LIST = "AJAX_ACTION_GET_REFINE_OPTIONS_LIST";

    public static final String AJAX_ACTION_VIEW_OBJECTS = "AJAX_ACTION_VIEW_OBJECTS";


    /**
     * Search being edited; readCritieria replaces its criteria and both methods use its search
     * type to look up fields.
     */
    protected T advancedSearch;


    /**
     * Returns false if any check failed, but still parses every row, so all errors are reported at
     * once. The length of the value array sets the row count, and the other five arrays are read
     * at the same index.
     */
    public boolean readCritieria(HttpServletRequest request) {

        boolean ok = true;

        String criteriaValue[] = request.getParameterValues(FIELD_CRITERIA_VALUE);
        String logicalOperator[] = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String criteriaName[] = request.getParameterValues(FIELD_CRITERIA_NAME);
        String searchType[] = request.getParameterValues(FIELD_SEARCH_TYPE);
        String openingParens[] = request.getParameterValues("FIELD_OPENING_PAREN");
        String closingParens[] = request.getParameterValues("FIELD_CLOSING_PAREN");
        // Running position given to each field; it advances in step with the loop counter.
        int index = 0;

        List<ReconField> reconFieldList = new ArrayList<ReconField>();
        // When no values are submitted, the search gets an empty criteria list and true is
        // returned.
        if (criteriaValue != null) {
            // Balance is checked once for the whole form, before any row is read; a failure adds
            // one error and the rows are still processed.
            if (!parensAreBalanced(openingParens, closingParens)) {
                ok = false;
                addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_CRITERIA, null, null, null);
            }
            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++) {
                // The field is looked up by name within the recon type of the current search, then
                // filled in from the row's submitted values.
                ReconField rf = ReconFieldHelper.getField(criteriaName[i], advancedSearch.getSearchType().getReconType());
                reconFieldList.add(rf);
                rf.setCriteria(criteriaValue[i].trim());
                rf.setAndOr(logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                // An empty parameter means no parenthesis on this row; any non-empty value marks
                // one.
                rf.setOpeningParen(!openingParens[i].isEmpty());

                // a criteria group may not be opened after an OR operator
                if (rf.getAndOr().equalsIgnoreCase("or") && rf.isOpeningParen()) {
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be separated by AND operators.", TAB_CRITERIA, null, null, null);
                }
                rf.setClosingParen(!closingParens[i].isEmpty());
                rf.setIndex(index++);

                // numeric extension attributes must hold a numeric value
                if (ComputerExtensionAttribute.DISPLAY_RECON_TAB_EXTENSION_ATTRIBUTES.equals(rf.getCategory()) &&
                        "Number".equals(rf.getSearchTypeOptionsType())) {
                    // The value is checked after trimming: "12" and "3.5" pass, while "-1", ".5",
                    // "1e3" and an empty value fail.
                    if (!rf.getCriteria().matches("[0-9]+(\\.[0-9]+)?")) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, rf.getName() + " is not a valid number", TAB_CRITERIA, null, null, null);
                    }
                }
                // After a row that closes a group, the next row must use the operator "and". This
                // comparison is case-sensitive, while the OR check above ignores case.
                if (previousReconField != null && previousReconField.isClosingParen()) {
                    if (!rf.getAndOr().equals("and")) {
                        ok = false;
                        addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_CRITERIA, null, null, null);
                    }
                }
                // Remembered so the next row can tell whether it follows a closed group.
                previousReconField = rf;
            }
        }

        // Set even when validation fails, so the page can show the rows exactly as entered along
        // with the errors.
        advancedSearch.setCriteria(reconFieldList);
        return ok;
    }


    /**
     * Only the add-criteria and get-list actions add elements here; every action, these two
     * included, then goes through the superclass.
     */
    @Override
    public int respondToAJAXRequest(Document xmldoc, Element root) {

        if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA)) {
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, advancedSearch.getSearchType().getReconType());
            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            XMLUtils.addElementToDocument(xmldoc, root, "criteriaLabel", rf.getLabel());
            // hasLink is true when the field has a non-blank link table, and canRefine is true
            // when refined fields exist for its name.
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            // Starts with the logical options and swaps in the set matching the field's options
            // type; "Contains" and "ContainsExists" share one set, and an unmatched type keeps the
            // logical options.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
            if ("Boolean".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            } else if ("Member".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            } else if ("Contains".equals(rf.getSearchTypeOptionsType()) ||
                       "ContainsExists".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            } else if ("String".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            } else if ("Number".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            } else if ("Date".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            } else if ("InDate".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            } else if ("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType())) {
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            }

            // Each option is wrapped in its own searchTypeOptions element holding one option
            // child, so three options give three sibling elements under root.
            for (InputField.SelectOption o : options) {
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }
        } else if (ajaxAction.equals(AJAX_ACTION_GET_LIST)) {
            // Integer.parseInt throws NumberFormatException if the ID is missing or not a number.
            // The row ID is echoed back so the client knows which row the choices belong to.
            int rowID = Integer.parseInt(request.getParameter("FIELD_CHOICE_ID"));
            String rfName = request.getParameter("FIELD_CHOICE_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, advancedSearch.getSearchType().getReconType());
            String match = request.getParameter("FIELD_CHOICE_Value");
            String siteID = request.getParameter("FIELD_CHOICE_Site");

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);
            // Choices for the field are filtered by the typed text and site. Each map entry adds a
            // name element from its value and a choice element from its key, in the map's
            // iteration order.
            for (Map.Entry<String, String> name : ReconFieldHelper.getChoices(rf, match, false, siteID).entrySet()) {
                XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());
                // Single quotes in the key are escaped with a backslash, so it's is sent as it\'s.
                String choice = name.getKey().replace("'", "\\'");
                XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
            }
        }
        return super.respondToAJAXRequest(xmldoc, root);
    }

}
