/*
 * Serves the pages for advanced user content searches. The constructor sets the URIs, the JSP
 * includes and a blank target search. The list view shows every saved user content search, and the
 * object view prepares the edit form. readObjectChangesFromRequest copies the posted form into the
 * search and records each error it finds. processViewButton runs the search, stores the result on
 * the request and redirects to the user content page with the result's uuid. The other methods
 * work on advancedSearch, the typed view that castObject takes from targetObject.
 */
package com.pelreren.jss.objects.advancedsearch;

import com.pelreren.jss.frontend.TopNavigationTab;
import com.pelreren.jss.objects.inventory.ReconFieldHelper;
import com.pelreren.jss.objects.site.SiteHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.users.UserContent;
import com.pelreren.jss.objects.users.UserContentHelper;
import com.pelreren.jss.objects.users.UserContentSearchResult;
import com.pelreren.jss.utils.CrudObjectLinkGenerator;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.log4j.Logger;

public class AdvancedUserContentSearchHTMLResponse extends AdvancedSearchHTMLResponse<AdvancedUserContentSearch>{
	private static Logger jamfLog = Logger.getLogger(AdvancedUserContentSearchHTMLResponse.class);
	
	public AdvancedUserContentSearchHTMLResponse() {
		super();
		
		respondToURI 				= "advancedUserContentSearches.html";
		redirectParentURI   		= "users.html";
		includePageListObjects		= "userContentSearchResults.jsp";
		includePageCRUDForObject 	= "advancedUserContentSearch.jsp";	
		// Starts from a fresh search whose constructor has already set the USER_CONTENT type.
		targetObject                = new AdvancedUserContentSearch();
		
		parentTabURI				= "users.html";
	}
	
	@Override
	protected void castObject() {
		// Narrows the generic targetObject into advancedSearch. It must be run again whenever
		// targetObject is replaced, or advancedSearch will still point at the old object.
		advancedSearch 				= (AdvancedUserContentSearch) targetObject;
	}
	
	@Override
	protected int prepareListView() {
		listHeadings.add("Name");
		// The list has a single Name column and holds every saved search of the user content type.
		listObjects.addAll(GenericAdvancedSearchHelper.getSearches(AdvancedSearch.AdvancedSearchType.USER_CONTENT));

		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}
	
	@Override
	protected int prepareObjectView() {
		request.setAttribute("disableSaveButtonOnSubmit", true);

		// An id of -1 marks a search that has not been saved. For it, the save button reads
		// "Search" and the display columns start with the user's default user content headings.
		if (advancedSearch.getID() == -1) {
			castObject();
			request.setAttribute("saveButtonLabel", "Search");
			advancedSearch.getDisplayFields().addAll(user.getDefaultUserContentHeadings());
		}
				
		// The View button is offered only when the operation is 'r'.
		if (operation == 'r')
			request.setAttribute("VIEW_BUTTON_ENABLED", true);
		
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		jamfLog.debug("Updating advanced user content search object from request...");
        String value;
        boolean ok = true;

        value = request.getParameter("FIELD_DISPLAY_NAME");
        // A blank name records an error but does not return, so every field is checked and all
        // errors are shown in one pass.
        if (StringUtils.isBlank(value)) {
            ok = false;
            addErrorToRequest("FIELD_DISPLAY_NAME", "", "TAB_SEARCH", null, null, null);
        } else
            advancedSearch.setName(value.trim());
        
        // check if search with duplicate name exists
        if(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER_CONTENT).nameExists(advancedSearch)) {
        	ok = false;
        	addErrorToRequest("FIELD_DISPLAY_NAME", "Duplicate", "TAB_SEARCH", null, null, null);
        }
        
                
        //Check if site aware and if user has full privileges 
        if(SiteHelper.isSiteAware() && user.getAccessLevel() == Account.FULL_ACCESS) {
        	// The site changes only when sites are enabled, the user has full access and a
        	// non-blank site is posted. Otherwise the search keeps its current site.
        	if(StringUtils.isNotBlank(request.getParameter("FIELD_ADVANCED_SEARCH_SITE"))) {
        		advancedSearch.setSiteForEdit(request.getParameter("FIELD_ADVANCED_SEARCH_SITE"));
        	}
        } 
        
        // always store the search as a user content search
        advancedSearch.setSearchType(AdvancedSearch.AdvancedSearchType.USER_CONTENT);

		// readCritieria is called first so the criteria are always parsed. If ok came first and
		// was false, && would skip reading them.
		ok = readCritieria(request) && ok;

        // Update display fields
		String[] fields = request.getParameterValues("FIELD_DISPLAY");
		// Display fields are rebuilt from scratch, so a form that posts no FIELD_DISPLAY values
		// leaves the search with no columns.
		advancedSearch.clearDisplayFields();
		if(fields != null) {
			for(String field : fields)
				advancedSearch.addDisplayField(ReconFieldHelper.getField(field, ReconFieldHelper.ReconFieldType.USER_CONTENT));
		}

		return ok;
	}
	
	@Override
	protected int processViewButton() {
		jamfLog.debug("Responding to View Request... ");
		
		// The matching object ids come from running the search's own SQL text.
		advancedSearch.setObjectIDs(GenericAdvancedSearchHelper.getInstance(GenericAdvancedSearchHelper.SearchType.USER_CONTENT).lookupMemberships(advancedSearch.getSqlText()));
		
		// The title is the match count plus the type's display name, with the quoted search name
		// added when there is one. For example, 3 matches for the search Free Apps give 3, then
		// the display name, then in "Free Apps".
		if (advancedSearch.getName().equals("")) {
			if(advancedSearch.getObjectIDs().size() == 1)
				pageTitle = advancedSearch.getObjectIDs().size() + " " + AdvancedSearch.AdvancedSearchType.USER_CONTENT.getDisplayName();
			else
				pageTitle = advancedSearch.getObjectIDs().size() + " " + AdvancedSearch.AdvancedSearchType.USER_CONTENT.getDisplayName();
		}
		else {
			if(advancedSearch.getObjectIDs().size() == 1)
				pageTitle = advancedSearch.getObjectIDs().size() + " " + AdvancedSearch.AdvancedSearchType.USER_CONTENT.getDisplayName() + " in \"" + advancedSearch.getName() + "\"";
			else
				pageTitle = advancedSearch.getObjectIDs().size() + " " + AdvancedSearch.AdvancedSearchType.USER_CONTENT.getDisplayName() + " in \"" + advancedSearch.getName() + "\"";
		}
		
		UserContentSearchResult searchResult = new UserContentSearchResult(user);
		// The result holds the user contents for the matched ids, the page title and the chosen
		// columns. It is stored on the request, and the single object attribute is removed.
		searchResult.init(UserContentHelper.getUserContents(advancedSearch.getObjectIDs()), pageTitle, advancedSearch.getDisplayFields());
		
		request.setAttribute("searchResult", searchResult);
		request.removeAttribute("object");
		
		try {
			// The redirect goes to the UserContent page and carries the result's uuid and the nav
			// parameter resolved from the request.
			TopNavigationTab tnt = TopNavigationTab.fromValue(request.getParameter("nav"));
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", searchResult.getUuid()));
			params.add(new BasicNameValuePair("nav", tnt.getNavParameter()));
			
			String url = CrudObjectLinkGenerator.getPathForCrudObject(UserContent.class, params);
			response.sendRedirect(url);
		} catch (Exception e) {}
		
		return HttpServletResponse.SC_TEMPORARY_REDIRECT;
	}
}
