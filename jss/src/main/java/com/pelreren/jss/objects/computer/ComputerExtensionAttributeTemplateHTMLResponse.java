/*
 * Serves the template page. The list view shows template names grouped by category, taken from the
 * helper's shared map. Opening one parses its file into a new extension attribute, stores it in
 * the session with id -1, and redirects to the attribute editor for that id. Nothing can be
 * created or changed from this page.
 */
package com.pelreren.jss.objects.computer;

import com.pelreren.jss.frontend.HTMLResponse;

import org.apache.log4j.Logger;

public class ComputerExtensionAttributeTemplateHTMLResponse extends HTMLResponse<ComputerExtensionAttributeTemplate> {
    private static Logger jamfLog = Logger.getLogger(ComputerExtensionAttributeTemplateHTMLResponse.class);

    ComputerExtensionAttributeTemplate computerExtensionAttributeTemplate;

    public ComputerExtensionAttributeTemplateHTMLResponse() {
        respondToURI = "computerExtensionAttributeTemplates.html";
        redirectParentURI = "computerExtensionAttributes.html";
        includePageListObjects = "";
        includePageCRUDForObject = "";
        targetObject = new ComputerExtensionAttributeTemplate();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject() {
        computerExtensionAttributeTemplate = (ComputerExtensionAttributeTemplate) targetObject;
    }

    @Override
    protected int prepareListView() {

        listHeadings.add("Name");

        // Keys are template categories and each value holds that category's templates, already
        // sorted by the helper.
        categorizedListObjects.putAll(ComputerExtensionAttributeTemplateHelper.getComputerExtensionAttributeTemplates());

        return INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS;
    }

    @Override
    protected int prepareObjectView() {
        jamfLog.debug("Adding Licensed Software from Template: " + computerExtensionAttributeTemplate.getName());
        ComputerExtensionAttribute cea = computerExtensionAttributeTemplate.getComputerExtensionAttribute();
        // Id -1 marks the attribute as unsaved, and the redirect below asks the editor for that
        // same id.
        cea.setID(-1);
        session.setAttribute(cea.getSessionIdentifier(), cea);
        try {
            // A failure to redirect is ignored, and REDIRECT_ALREADY_SENT is returned either way.
            response.sendRedirect(new ComputerExtensionAttributeHTMLResponse().getRespondToURI() + "?id=-1" + "&o=u" + "&rfs");
        } catch (Exception ignore) {
        }
        return REDIRECT_ALREADY_SENT;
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
