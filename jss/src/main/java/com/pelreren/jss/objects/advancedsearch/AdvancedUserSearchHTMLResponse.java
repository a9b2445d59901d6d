/*
 * Serves the advanced user search pages: the list of saved user searches, the edit form for one
 * search, and the view action that runs it. The constructor fixes the page URIs, the included JSPs
 * and a fresh AdvancedUserSearch as the target, and castObject exposes that target as
 * advancedSearch. A form submit goes through readObjectChangesFromRequest, which copies the name,
 * site, criteria and display fields into advancedSearch and flags errors on the request.
 * processViewButton resolves members from the search's SQL and redirects to the users page with
 * the results.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.objects.users.UserSearchResult;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class AdvancedUserSearchHTMLResponse extends AdvancedSearchHTMLResponse<AdvancedUserSearch>
{
    private static Logger jamfLog = Logger.getLogger(AdvancedUserSearchHTMLResponse.class);

    public AdvancedUserSearchHTMLResponse()
    {
        super();
        respondToURI = "advancedUserSearches.html";
        redirectParentURI = "users.html";
        includePageListObjects = "userSearchResults.jsp";
        includePageCRUDForObject = "advancedUserSearch.jsp";
        targetObject = new AdvancedUserSearch();
        parentTabURI = "users.html";
    }

    @Override
    protected void castObject()
    {
        advancedSearch = (AdvancedUserSearch) targetObject;
    }

    @Override
    protected int prepareListView()
    {
        listHeadings.add("Name");
        // The list view shows every saved search of USER type under a single Name heading.
        listObjects.addAll(GenericAdvancedSearchHelper.getSearches(AdvancedSearch.AdvancedSearchType.USER));

        return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView()
    {
        request.setAttribute("disableSaveButtonOnSubmit", true);

        // An unsaved search (ID -1) gets the Search button label and starts with the account's
        // default user headings as its display fields.
        if (advancedSearch.getID() == -1)
        {
            castObject();
            request.setAttribute("saveButtonLabel", "Search");

            advancedSearch.getDisplayFields().addAll(user.getDefaultUserHeadings());
            jamfLog.debug("Headings: " + user.getDefaultUserHeadings());
        }

        if (operation == 'r')
        {
            // Only read operations enable the view button.
            request.setAttribute("VIEW_BUTTON_ENABLED", true);
        }

        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest()
    {
        jamfLog.debug("Updating advanced user search object from request...");
        boolean ok = true;

        //name
        String name = request.getParameter("FIELD_DISPLAY_NAME");
        if (StringUtils.isBlank(name))
        {
            ok = false;
            addErrorToRequest("FIELD_DISPLAY_NAME", "", "TAB_SEARCH", null, null, null);
        }
        else
        {
            advancedSearch.setName(name.trim());
        }
        // The duplicate check runs even when the name was blank, so both errors can be flagged on
        // the same field.
        if (GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).nameExists(advancedSearch))
        {
            ok = false;
            addErrorToRequest("FIELD_DISPLAY_NAME", "Duplicate", "TAB_SEARCH", null, null, null);
        }

        // site
        if (SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS && StringUtils.isNotBlank(request.getParameter(
                "FIELD_ADVANCED_SEARCH_SITE")))
        {
            // Reached only for full-access accounts when SiteHelper.isSiteAware() holds and the
            // form sent a non-blank site.
            advancedSearch.setSiteForEdit(request.getParameter("FIELD_ADVANCED_SEARCH_SITE"));
        }

        // type
        advancedSearch.setSearchType(AdvancedSearch.AdvancedSearchType.USER);

        //criteria
        ok = readCritieria(request) && ok;

        //Display
        String[] displayFields = request.getParameterValues("FIELD_DISPLAY");

        // Display fields are replaced wholesale from FIELD_DISPLAY; when none are sent, the search
        // ends with no display fields.
        advancedSearch.clearDisplayFields();
        if (displayFields != null)
        {
            for (String field : displayFields)
            {
                advancedSearch.addDisplayField(ReconFieldHelper.getField(field, ReconFieldHelper.ReconFieldType.USER));
            }
        }

        // readCritieria ran before ok was combined, so criteria errors are flagged even when the
        // name check already failed; false means at least one field error was added.
        return ok;
    }

    @Override
    protected int processViewButton()
    {
        jamfLog.debug("Responding to View Request... ");

        // Membership comes from running the search's SQL text through the USER helper.
        advancedSearch.setObjectIDs(
                GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER).lookupMemberships(advancedSearch.getSqlText()));

        // The title counts members and uses the singular only for exactly one; for example, three
        // members in a search named Staff gives 3 Users in "Staff", and an unnamed search with one
        // member gives 1 User.
        if (advancedSearch.getName().equals(""))
        {
            if (advancedSearch.getObjectIDs().size() == 1)
            {
                pageTitle = advancedSearch.getObjectIDs().size() + " User";
            }
            else
            {
                pageTitle = advancedSearch.getObjectIDs().size() + " Users";
            }
        }
        else
        {
            if (advancedSearch.getObjectIDs().size() == 1)
            {
                pageTitle =
                        advancedSearch.getObjectIDs().size() + " User in \"" + advancedSearch.getName() + "\"";
            }
            else
            {
                pageTitle =
                        advancedSearch.getObjectIDs().size() + " Users in \"" + advancedSearch.getName() + "\"";
            }
        }

        UserSearchResult userSearchResult = new UserSearchResult(user);
        userSearchResult.init(
                UserHelper.getUsers(advancedSearch.getObjectIDs()),
                pageTitle,
                advancedSearch.getDisplayFields());

        request.setAttribute("userSearchResult", userSearchResult);
        // The results reach users.html through their uuid, and the edit object is dropped from the
        // request.
        request.removeAttribute("object");

        try
        {
            response.sendRedirect("users.html?uuid=" + userSearchResult.getUuid());
        } catch (Exception ignored)
        {
        }
        // A failed redirect is ignored, and REDIRECT_ALREADY_SENT is returned either way.
        return REDIRECT_ALREADY_SENT;
    }
}
