/*
 * Serves the staticUserGroups.html pages: the list of static groups with member counts, the
 * create/read/edit form, and the view button that redirects to a user search result.
 * readObjectChangesFromRequest copies the name and site onto the userGroup field set by
 * castObject. It also replaces the group's members with the user IDs posted in one comma-separated
 * parameter. The name is checked for being blank and for duplicates.
 */
package com.pelreren.jss.objects.group.usergroup;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.inventory.ReconField;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.UserSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class StaticUserGroupHTMLResponse extends HTMLResponse<StaticUserGroup>
{
    private static Logger jamfLog = Logger.getLogger(StaticUserGroupHTMLResponse.class);
    public static final String ERROR_NAME = "errorName";
    public static final String TAB_STATIC_GROUP = "TAB_STATIC_GROUP";
    public static final String FIELD_STATIC_DISPLAY_NAME = "FIELD_STATIC_DISPLAY_NAME";
    public static final String FIELD_STATIC_SITE = "FIELD_STATIC_SITE";

    public static final String TAB_STATIC_ASSIGNMENTS = "TAB_STATIC_ASSIGNMENTS";
    public static final String FIELD_STATIC_USER = "FIELD_STATIC_USER";

    /**
     * Typed view of targetObject, assigned in castObject; the form and view methods work on this
     * reference.
     */
    UserGroup userGroup;

    public StaticUserGroupHTMLResponse()
    {
        respondToURI = "staticUserGroups.html";
        redirectParentURI = respondToURI;
        includePageListObjects = "userSearchResults.jsp";
        includePageCRUDForObject = "staticUserGroup.jsp";

        targetObject = new StaticUserGroup();

        parentTabURI = "users.html";
    }

    protected void castObject()
    {
        userGroup = (UserGroup) targetObject;
    }

    protected int prepareListView()
    {
        listHeadings.add("Name");
        listHeadings.add("Count");

        // Adds one row per static group whose only display value is its member count; the list is
        // cleared first so that count is the only value.
        for (UserGroup group : UserGroupHelper.get(new StaticUserGroup()).getStaticGroups())
        {
            listObjects.add(group);
            group.getDisplayFieldValues().clear();
            group.getDisplayFieldValues().add(group.getObjectIDs().size() + "");
        }

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    protected int prepareObjectView()
    {
        //Need View Button
        if (operation == 'r')
            request.setAttribute("VIEW_BUTTON_ENABLED", true);

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;

        String name = request.getParameter(FIELD_STATIC_DISPLAY_NAME);
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_DISPLAY_NAME, "", TAB_STATIC_GROUP, null, null, null);
        }
        else
        {
            userGroup.setName(name.trim());
        }


        // Runs even when the name was blank, comparing whatever name the group currently holds.
        if (UserGroupHelper.get(userGroup).nameExists(userGroup))
        {
            ok = false;
            addErrorToRequest(FIELD_STATIC_DISPLAY_NAME, "Duplicate", TAB_STATIC_GROUP, null, null, null);
        }

        if (request.getParameter(FIELD_STATIC_SITE) != null)
            userGroup.setSiteForEdit(request.getParameter(FIELD_STATIC_SITE));

        // The posted users arrive as one comma-separated string. For example, "4,x,7" yields [4,
        // 7], because parts that fail Integer.parseInt are skipped without an error. A part with a
        // space, such as " 5", is also dropped.
        String id = request.getParameter(FIELD_STATIC_USER);
        List<Integer> ids = new ArrayList<Integer>();

        if (!StringUtils.isEmpty(id))
        {
            for (String userId : id.split(","))
            {
                try
                {
                    ids.add(Integer.parseInt(userId));
                }
                catch (NumberFormatException e)
                {
                }
            }
        }
        // The member list is always replaced, so a missing or empty parameter leaves the group
        // with no members.
        userGroup.setObjectIDs(ids);

        return ok;
    }

    @Override
    protected int processViewButton()
    {
        jamfLog.debug("Responding to Static User Group View Request... ");

        // With 1 member the title reads 1 User in "Group"; any other count uses Users.
        if (userGroup.getObjectIDs().size() == 1)
            pageTitle = userGroup.getObjectIDs().size() + " User in \"" + userGroup.getName() + "\"";
        else
            pageTitle = userGroup.getObjectIDs().size() + " Users in \"" + userGroup.getName() + "\"";

        List<ReconField> displayList = user.getDefaultUserHeadings();

        UserSearchResult result = new UserSearchResult(user);

        result.init(UserHelper.getUsers(userGroup.getObjectIDs()), pageTitle, displayList);

        request.removeAttribute("object");
        try
        {
            // A failure to redirect is swallowed, and REDIRECT_ALREADY_SENT is returned either
            // way.
            response.sendRedirect("users.html?uuid=" + result.getUuid());
        }
        catch (Exception e)
        {

        }
        return REDIRECT_ALREADY_SENT;
    }
}
