/*
 * Serves the smartUserGroups.html pages: the list of smart groups with member counts, the
 * create/read/edit form, two AJAX calls that describe a criterion or list its possible values, and
 * the view button that redirects to a user search result. The base HTMLResponse decides which of
 * these methods run; castObject must run before any method that reads the userGroup field.
 * readObjectChangesFromRequest copies the submitted form onto that group and checks the name,
 * duplicates and how criteria groups are joined. Only when every check passes does it rebuild the
 * group's SQL and recompute its member IDs.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserSearchHelper;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.UserSearchResult;
import com.pelreren.jss.utils.XMLUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SmartUserGroupHTMLResponse extends HTMLResponse<SmartUserGroup>
{
    private static Logger jamfLog = Logger.getLogger(SmartUserGroupHTMLResponse.class);
    /**
     * These names double as request parameter names and as keys passed to addErrorToRequest, so
     * they must match the ones the JSP form posts.
     */
    public static final String TAB_SMART_GROUP = "TAB_SMART_GROUP";
    public static final String FIELD_SMART_DISPLAY_NAME = "FIELD_SMART_DISPLAY_NAME";
    public static final String FIELD_SMART_NOTIFY = "FIELD_SMART_NOTIFY";
    public static final String FIELD_SMART_SITE = "FIELD_SMART_SITE";

    public static final String TAB_SMART_CRITERIA = "TAB_SMART_CRITERIA";
    public static final String FIELD_CRITERIA_ERRORS = "FIELD_CRITERIA_ERRORS";
    public static final String AJAX_ACTION_ADD_CRITERIA = "AJAX_ACTION_ADD_CRITERIA";
    public static final String FIELD_CHOICE = "FIELD_CHOICE";
    public static final String FIELD_LOGICAL_OPERATOR = "FIELD_LOGICAL_OPERATOR";
    public static final String FIELD_CRITERIA_NAME = "FIELD_CRITERIA_NAME";
    public static final String FIELD_CRITERIA_VALUE = "FIELD_CRITERIA_VALUE";
    public static final String FIELD_SEARCH_TYPE = "FIELD_SEARCH_TYPE";

    public static final String TAB_CHOICES = "Choices";
    public static final String AJAX_ACTION_GET_LIST = "AJAX_ACTION_GET_LIST";
    /**
     * Typed view of targetObject, assigned in castObject; the form, AJAX and view methods all work
     * on this reference.
     */
    UserGroup userGroup;

    /**
     * Binds this handler to its URI and JSPs; targetObject starts as a new SmartUserGroup, which
     * its constructor has already marked smart.
     */
    public SmartUserGroupHTMLResponse()
    {
        respondToURI = "smartUserGroups.html";
        redirectParentURI = respondToURI;
        includePageListObjects = "userSearchResults.jsp";
        includePageCRUDForObject = "smartUserGroup.jsp";

        targetObject = new SmartUserGroup();

        parentTabURI = "users.html";
    }

    protected void castObject()
    {
        userGroup = (UserGroup) targetObject;
    }

    /**
     * Adds one row per smart group whose only display value is the count of its stored member IDs;
     * a group holding 12 IDs shows "12" under Count.
     */
    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("Count");

        for (UserGroup group : UserGroupHelper.get(new SmartUserGroup()).getSmartGroups())
        {
            listObjects.add(group);
            // Clearing first leaves the count added next as the only display value on the object.
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add("" + group.getObjectIDs().size());
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    protected int prepareObjectView()
    {
        // The VIEW_BUTTON_ENABLED flag below is set only in read mode ('r'), not while creating or
        // editing.
        request.setAttribute("disableSaveButtonOnSubmit", true);
        //Need View Button
        if (operation == 'r')
            request.setAttribute("VIEW_BUTTON_ENABLED", true);

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    /**
     * Each failed check records its own error and sets ok to false, so several errors can be
     * reported at once. The group is still changed with whatever was read, even when false is
     * returned.
     */
    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;

        String name = request.getParameter(FIELD_SMART_DISPLAY_NAME);
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_SMART_DISPLAY_NAME, "", TAB_SMART_GROUP, null, null, null);
        }
        else
        {
            userGroup.setName(name.trim());
        }


        // This check runs whether or not the blank check above passed, against whatever name the
        // group holds at this point.
        if (UserGroupHelper.get(userGroup).nameExists(userGroup))
        {
            ok = false;
            addErrorToRequest(FIELD_SMART_DISPLAY_NAME, "Duplicate", TAB_SMART_GROUP, null, null, null);
        }

        // A checkbox parameter is sent only when it is ticked, so its absence means false.
        userGroup.setNotifyOnChange(request.getParameter(FIELD_SMART_NOTIFY) != null);


        userGroup.setSmart(true);
        if (request.getParameter(FIELD_SMART_SITE) != null)
            userGroup.setSiteForEdit(request.getParameter(FIELD_SMART_SITE));

        // Each criterion row arrives as parallel arrays where entry i of every array belongs to
        // row i. The loop runs over criteriaValue's length, so a missing or shorter array among
        // the others would throw.
        String[] criteriaValue = request.getParameterValues(FIELD_CRITERIA_VALUE);
        String[] logicalOperator = request.getParameterValues(FIELD_LOGICAL_OPERATOR);
        String[] criteriaName = request.getParameterValues(FIELD_CRITERIA_NAME);
        String[] searchType = request.getParameterValues(FIELD_SEARCH_TYPE);

        String[] openingParens = request.getParameterValues("FIELD_OPENING_PAREN");
        String[] closingParens = request.getParameterValues("FIELD_CLOSING_PAREN");

        // Zero-based position of each criterion in the order it was submitted.
        int index = 0;

        List<ReconField> reconFieldList = new ArrayList<ReconField>();

        if (criteriaValue != null)
        {
            ReconField previousReconField = null;
            for (int i = 0; i < criteriaValue.length; i++)
            {
                ReconField rf = ReconFieldHelper.getField(criteriaName[i], ReconFieldHelper.ReconFieldType.USER);
                reconFieldList.add(rf);
                rf.setCriteria(criteriaValue[i]);
                // The first row has nothing before it to join to, so its operator is forced to
                // "and" and logicalOperator[0] is ignored.
                rf.setAndOr(i == 0 ? "and" : logicalOperator[i]);
                rf.setName(criteriaName[i]);
                rf.setSearchType(searchType[i]);
                // Any non-empty value in the paren field marks the row as opening or closing a
                // group.
                rf.setOpeningParen(!openingParens[i].isEmpty());
                // Sanity Check - criteria groups can only be separated by 'AND'
                if(rf.getAndOr().equalsIgnoreCase("or")  && rf.isOpeningParen()){
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria groups can only be seperated by AND operators.", TAB_SMART_CRITERIA, null, null, null);
                }
                rf.setClosingParen(!closingParens[i].isEmpty());

                rf.setIndex(index++);
                // Sanity Check - criteria following a criteria group can only be joined with 'AND'
                if(previousReconField != null && previousReconField.isClosingParen() && !rf.getAndOr().equals("and")){
                    ok = false;
                    addErrorToRequest(FIELD_CRITERIA_ERRORS, "Criteria following a criteria group can only be joined by an AND operator.", TAB_SMART_CRITERIA, null, null, null);
                }
                previousReconField = rf;
            }
        }
        // The parsed list is stored even when checks failed, so the group keeps every row the user
        // entered.
        userGroup.setCriteria(reconFieldList);

        // Sanity Check - make sure there are no extra (), otherwise do not let the user save the state
        if(!parensAreBalanced(openingParens, closingParens)){
            ok = false;
            addErrorToRequest(FIELD_CRITERIA_ERRORS, "Uneven number of opening and closing parenthesis.", TAB_SMART_CRITERIA, null, null, null);
        }
        if (ok)
        {
            // invalidateSql is called before getSqlText, so the lookup uses the criteria just
            // read, and its result replaces the stored member IDs.
            userGroup.invalidateSql();
            userGroup.setObjectIDs(new AdvancedUserSearchHelper().lookupMemberships(userGroup.getSqlText()));
        }

        return ok;
    }

    /**
     * ADD_CRITERIA writes a description of the named field and returns 0. GET_LIST writes the
     * field's choices and then, like any unrecognised action, reaches the final BAD_REQUEST
     * return.
     */
    public int respondToAJAXRequest(Document xmldoc, Element root)
    {
        if (ajaxAction.equals(AJAX_ACTION_ADD_CRITERIA))
        {
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, ReconFieldHelper.ReconFieldType.USER);

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "category", rf.getCategory());
            XMLUtils.addElementToDocument(xmldoc, root, "criteria", rf.getName());
            // hasLink and canRefine are sent as the strings "true" or "false".
            XMLUtils.addElementToDocument(xmldoc, root, "hasLink", "" + StringUtils.isNotBlank(rf.getLinkDatabaseTable()));
            XMLUtils.addElementToDocument(xmldoc, root, "canRefine", "" + !ReconFieldHelper.getRefinedFieldsForReconField(rf.getName()).isEmpty());
            // The logical options are the default; a field whose options type matches none of the
            // names below keeps them.
            List<InputField.SelectOption> options = ReconFieldHelper.getReconLogicalDisplayOptions().getOptions();
            if("Boolean".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconBooleanDisplayOptions().getOptions();
            }else if("Member".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconMemberDisplayOptions().getOptions();
            }else if("Contains".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconContainsDisplayOptions().getOptions();
            }else if("ContainsExists".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconContainsExistsDisplayOptions().getOptions();
            }else if("String".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconStringDisplayOptions().getOptions();
            }else if("Number".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconNumberDisplayOptions().getOptions();
            }else if("Date".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconDateDisplayOptions().getOptions();
            }else if("InDate".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconInDateDisplayOptions().getOptions();
            }else if("JAMFBinaryVersion".equals(rf.getSearchTypeOptionsType())){
                options = ReconFieldHelper.getReconJamfBinaryVersionDisplayOptions().getOptions();
            }
            // Each option gets its own searchTypeOptions element holding a single option child,
            // appended directly to root.
            for(InputField.SelectOption o : options){
                Element listElement = xmldoc.createElementNS(null, "searchTypeOptions");
                XMLUtils.addElementToDocument(xmldoc, listElement, "option", o.getValue());
                root.appendChild(listElement);
            }

            return 0;
        }
        else if (ajaxAction.equals(AJAX_ACTION_GET_LIST))
        {
            // Integer.parseInt throws NumberFormatException if the _ID parameter is missing or not
            // numeric.
            int rowID = Integer.parseInt(request.getParameter(FIELD_CHOICE + "_ID"));
            String rfName = request.getParameter(FIELD_CHOICE + "_Name");
            ReconField rf = ReconFieldHelper.getField(rfName, ReconFieldHelper.ReconFieldType.USER);
            String match = request.getParameter(FIELD_CHOICE + "_Value");
            String siteID = request.getParameter(FIELD_CHOICE + "_Site");

            XMLUtils.addElementToDocument(xmldoc, root, "status", "ok");
            XMLUtils.addElementToDocument(xmldoc, root, "rowID", "" + rowID);

            // Each map entry becomes two elements: a name from the entry's value and a choice from
            // its key.
            Map<String, String> names = ReconFieldHelper.getChoices(rf, match, false, siteID);
            for (Map.Entry<String, String> name : names.entrySet())
            {
                XMLUtils.addElementToDocument(xmldoc, root, "name", name.getValue());
                // Single quotes in the key are escaped with a backslash, so Sales 'A' is sent as
                // Sales \'A\'.
                String choice = name.getKey().replace("'","\\'");
                XMLUtils.addElementToDocument(xmldoc, root, "choice", choice);
            }
        }

        return BAD_REQUEST;
    }

    @Override
    protected int processViewButton()
    {
        jamfLog.debug("Responding to Smart User Group View Request... ");

        // With 1 member the title reads 1 User in "Group"; with 0 or 3 it reads 0 Users or 3
        // Users.
        if (userGroup.getObjectIDs().size() == 1)
            pageTitle = userGroup.getObjectIDs().size() + " User in \"" + userGroup.getName() + "\"";
        else
            pageTitle = userGroup.getObjectIDs().size() + " Users in \"" + userGroup.getName() + "\"";

        List<ReconField> displayList = user.getDefaultUserHeadings();

        // The search result is built from the group's stored member IDs and the current user's
        // default headings. The browser is then sent to users.html with the result's uuid.
        UserSearchResult result = new UserSearchResult(user);

        result.init(UserHelper.getUsers(userGroup.getObjectIDs()), pageTitle, displayList);

        request.removeAttribute("object");
        try
        {
            // An exception from sendRedirect is swallowed, and REDIRECT_ALREADY_SENT is returned
            // either way.
            response.sendRedirect("users.html?uuid=" + result.getUuid());
        }
        catch (Exception e)
        {

        }
        return REDIRECT_ALREADY_SENT;
    }
}
