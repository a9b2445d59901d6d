package com.pelreren.jss.objects.advancedsearch;

/**
 * Exists only as a distinct target type for the user assistants.
 */
public class UserSearchAction extends SearchAction {
	// Users adds nothing to the SearchAction
}
