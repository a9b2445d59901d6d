/*
 * Serves the categories web page. It fills the list view from CategoryHelper's cache, and the edit
 * view reads the name and priority from request parameters. castObject narrows the generic
 * targetObject into the category field, which readObjectChangesFromRequest then edits in place.
 * getPriorityOptions supplies the priority dropdown choices.
 */
package com.pelreren.jss.objects.category;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CategoryHTMLResponse extends HTMLResponse<Category> {

	private static Logger jamfLog = Logger.getLogger(CategoryHTMLResponse.class);

	public static final String FIELD_DISPLAY_NAME = "name";

	public static final String FIELD_CATEGORY_PRIORITY = "FIELD_CATEGORY_PRIORITY";


	/**
	 * Set by castObject. It must run before readObjectChangesFromRequest uses this field.
	 */
	Category category;

	public CategoryHTMLResponse() {
		// specify, 1-to-1, the response URI and the redirect URIs
		respondToURI = "categories.html";
		redirectParentURI = "categories.html";
		includePageListObjects = "categories.jsp";
		includePageCRUDForObject = "category.jsp";
		targetObject = new Category();
		// set parameter for navigation bar highlighting
		parentTabURI = "view/settings/all";
	}

	@Override
	protected void castObject() {
		category = (Category) targetObject;
	}

	@Override
	protected int prepareListView() {
		listHeadings.add("Name");
		listHeadings.add("Priority");
		// Sets the priority as a display column on the cached Category objects themselves, so each
		// listing clears what an earlier one added to the shared instance.
		for (Category category : CategoryHelper.getCategories()) {
			listObjects.add(category);
			category.getDisplayFieldValues().clear();
			category.getDisplayFieldValues().add(String.valueOf(category.getPriority()));
		}
		return INCLUDE_PAGE_STANDARD_LIST_OBJECTS;
	}

	@Override
	protected int prepareObjectView() {
		return INCLUDE_PAGE_CRUD_FOR_OBJECT;
	}

	@Override
	protected boolean readObjectChangesFromRequest() {
		jamfLog.debug("Updating category from request...");
		boolean ok = true;
		String name = request.getParameter(FIELD_DISPLAY_NAME);
		// A blank name records an error with an empty message and does not set the name. The
		// category keeps its earlier name, and the duplicate check below still runs against that
		// name.
		if (StringUtils.isBlank(name)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "");
		} else if ("Unknown".equalsIgnoreCase(name)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "Unknown cannot be used as a category name");
		} else {
			category.setName(name.trim());
		}
		// This runs even when the name was rejected above. nameExists skips a match with the same
		// ID, so resaving a category under its own name passes.
		if (CategoryHelper.nameExists(category)) {
			ok = false;
			addErrorToRequest(FIELD_DISPLAY_NAME, "Duplicate");
		}
        // Falls back to 5 when the parameter is missing or not numeric. Integer.parseInt(null)
        // also throws NumberFormatException, so a missing parameter ends up here too.
        int selectedPriority = 5;
        try{
            selectedPriority = Integer.parseInt( request.getParameter( FIELD_CATEGORY_PRIORITY ));
        } catch ( Exception e ){
            jamfLog.error( "Error parsing category value", e );
        }
        category.setPriority( selectedPriority );
		return ok;
	}

	public static InputField.SelectOptions getPriorityOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		// The loop runs from 1 up to 20 inclusive, using each number as both the value and the
		// label.
		for (int i = 1; i < 21; i++) {
			options.addOption(i, String.valueOf(i));
		}
		return options;
	}
}
