/*
 * HTML handler for the template list page and for choosing a template. The list view fills a
 * categorized list from the helper's category map under a single Name heading. The object view
 * loads the chosen template's attribute, sets its ID to -1 and stores it in the session under its
 * own session identifier. It then redirects to the user extension attribute page with id=-1.
 * Creating templates through this handler is turned off.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.frontend.HTMLResponse;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class UserExtensionAttributeTemplateHTMLResponse extends HTMLResponse<UserExtensionAttributeTemplate> {

    private static Logger jamfLog = Logger.getLogger(UserExtensionAttributeTemplateHTMLResponse.class);
    UserExtensionAttributeTemplate userExtensionAttributeTemplate;

    public UserExtensionAttributeTemplateHTMLResponse() {
        super();
        respondToURI = "userExtensionAttributeTemplates.html";
        redirectParentURI = "userExtensionAttributes.html";
        includePageListObjects = "";
        includePageCRUDForObject = "";
        targetObject = new UserExtensionAttributeTemplate();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        // prepareObjectView reads the template through this typed field.
        userExtensionAttributeTemplate = (UserExtensionAttributeTemplate) targetObject;
    }

    @Override
    protected int prepareListView() {
        listHeadings.add("Name");
        categorizedListObjects.putAll(UserExtensionAttributeTemplateHelper.getUserExtensionAttributeTemplates());
        return INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {

        jamfLog.debug("Adding Licensed Software from Template: " + userExtensionAttributeTemplate.getName());

        UserExtensionAttribute cea = userExtensionAttributeTemplate.getUserExtensionAttribute();
        // The ID is forced to -1 before the copy is stored, matching the id=-1 passed in the
        // redirect below.
        cea.setID(-1);
        session.setAttribute(cea.getSessionIdentifier(), cea);

        try {
           response.sendRedirect(  (new UserExtensionAttributeHTMLResponse()).getRespondToURI() + "?id=-1&o=u&rfs" );
        } catch (Exception e) {
        }

        // This status is returned whether or not sendRedirect succeeded.
        return HttpServletResponse.SC_TEMPORARY_REDIRECT;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        return false;
    }

    @Override
    public boolean isCreateable() {
        return false;
    }

}
