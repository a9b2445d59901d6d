/*
 * Drives the VPP content search pages: the landing page, the result list and the link used to
 * create a search. prepareListView runs a simple search when queryType is present, or otherwise
 * takes a search result stored on the user under the uuid parameter. It shows the list page when
 * either gives a result. If neither does, it shows the landing page, which lists the saved
 * user-content advanced searches when the user may read them. A simple search also saves the
 * chosen query type on the user and as a stored default.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.objects.advancedsearch.AdvancedSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserContentSearch;
import com.pelreren.jss.objects.advancedsearch.AdvancedUserContentSearchHTMLResponse;
import com.pelreren.jss.objects.advancedsearch.GenericAdvancedSearchHelper;
import com.pelreren.jss.objects.advancedsearch.SearchResult;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.userpreferences.DefaultsCommand;
import com.pelreren.jss.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class UserContentHTMLResponse extends HTMLResponse<UserContent> {

    public static final String PARAM_CONTENT_ID_FILTER = "contentId";

    /**
     * Filter for simple searches; each id is the value sent as queryType and stored as the user's
     * default search type.
     */
    public enum QueryType {
        ALL(0, "All VPP Content"),
        MOBILE_APP(1, "Mobile Device Apps"),
        OSX_APP(2, "Mac App Store Apps"),
        EBOOK(3, "eBooks");

        int id;
        String displayName;

        private QueryType(int id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        public int getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Maps a queryType id back to its constant and falls back to ALL for any id outside 0 to
         * 3, e.g. get(7) returns ALL.
         */
        public static QueryType get(int id) {
            for (QueryType type : values()) {
                if (type.getId() == id) {
                    return type;
                }
            }
            return ALL;
        }

    }

    public UserContentHTMLResponse() {
        respondToURI = "userContents.html";
        redirectParentURI = "userContents.html";
        includePageObjectLandingPage = "userContentSearch.jsp";
        includePageListObjects = "userContentSearchResults.jsp";
        includePageCRUDForObject = "userContent.jsp";
        targetObject = new UserContent();
        parentTabURI = "users.html";
    }

    @Override
    protected void castObject() {
        // no need to construct anything
    }

    @Override
    protected int prepareListView() {
        SearchResult<UserContent> contentResult = null;
        if( request.getParameter("queryType") != null ) {
            contentResult = performSimpleSearch();
        }
        else if( request.getParameter("uuid") != null ) {
              // The stored result is cast unchecked to SearchResult<UserContent>; if the lookup
              // yields null, control falls through to the landing page.
              contentResult = (SearchResult<UserContent>)user.getSearchResult( AdvancedSearch.AdvancedSearchType.USER_CONTENT,  request.getParameter("uuid") );
        }

        // A simple search with no matches also returns null, so it ends on the landing page rather
        // than on an empty list.
        if (contentResult != null) {
            request.setAttribute("searchResult", contentResult);
            pageTitle = contentResult.getTitle();
            return INCLUDE_PAGE_LIST_OBJECTS;
        }
        else if ( user.isPrivileged( new AdvancedUserContentSearch().getPrivilegeRead() )) {
            request.setAttribute("isPrivilegedForAdvancedSearchRead", true);
            listHeadings.add("Name");
            for( AdvancedSearch list : GenericAdvancedSearchHelper.getSearches( AdvancedSearch.AdvancedSearchType.USER_CONTENT ) ) {
                listObjects.add(list);
            }
            pageTitle = new AdvancedUserContentSearch().getHumanReadableName();
            targetObject = new AdvancedUserContentSearch();           
        }

        return INCLUDE_PAGE_OBJECT_LANDING_PAGE;
    }

    private SearchResult<UserContent> performSimpleSearch() {
        UserContentSearchResult searchResult = null;
        // Integer.parseInt throws NumberFormatException for a non-numeric queryType, while a
        // numeric but unknown id becomes ALL.
        QueryType queryType = QueryType.get((Integer.parseInt(request.getParameter("queryType"))));

        user.setSearchTypeUserContent(String.valueOf(queryType.getId()));
        DefaultsCommand.defaultsWrite(user, "searchTypeUserContents", String.valueOf(queryType.getId()));

        // Terms are split on commas using the user's search method for this query type; an empty
        // term list makes the helper list every row of the type.
        List<String> searchTerms = StringUtils.getSearchTerms(request.getParameter("query"), ',', user.getUserContentSearchMethod(queryType));
        List<UserContent> useContents = UserContentHelper.getUserContentsBySimpleSearch(currentSite, searchTerms, queryType);

        if (!useContents.isEmpty()) {
            // With no terms the title counts all matches, e.g. All VPP Content (12); otherwise 3
            // matches for query maps give 3 VPP Content matching "maps".
            if( searchTerms.isEmpty() )
                pageTitle = "All VPP Content (" + useContents.size() + ")";
            else 
                pageTitle = useContents.size() + " VPP Content matching \"" + request.getParameter("query") + "\"";

            searchResult = new UserContentSearchResult(user);

            // These column names are resolved to USER_CONTENT recon fields, which become the
            // result's display columns.
            List<String> fields = new ArrayList<String>();
            fields.add("Account");
            fields.add("Type");
            fields.add("Total");
            fields.add("Used");
            fields.add("Assignments");

            searchResult.init(useContents, pageTitle, ReconFieldHelper.getFields(fields, ReconFieldHelper.ReconFieldType.USER_CONTENT));
        }
        return searchResult;
    }

    @Override
    protected int prepareObjectView() {
        // no need to do anything in the prepareObjectView
        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }

    /**
     * Without a query parameter the create link points at the advanced search page, and with one
     * it points back at this page; both ask for id -1 with o=c.
     */
    @Override
    protected void createDynamicURLs() {
        if( request.getParameter("query") == null )
            createURL = new AdvancedUserContentSearchHTMLResponse().getRespondToURI() + "?id=-1&o=c";
        else
            createURL = getRespondToURI() + "?id=-1&o=c";
    }
}
