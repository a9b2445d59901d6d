/*
 * Names the request parameters and actions used by the extension attribute pages. Each constant's
 * value equals its own name, so a form field and any validation error raised against it share one
 * key. The validator, for instance, reports name problems under FIELD_DISPLAY_NAME, and the AJAX_
 * keys name the pop-up choice edit and delete requests.
 */
package com.pelreren.jss.objects.extensionattribute;

import com.pelreren.jss.frontend.HTMLResponse;

public abstract class ExtensionAttributeHTMLResponse<T extends ExtensionAttribute> extends HTMLResponse<T>
{
	public static final String FIELD_DISPLAY_NAME = "FIELD_DISPLAY_NAME";
	public static final String FIELD_DESCRIPTION = "FIELD_DESCRIPTION";
	public static final String FIELD_DATA_TYPE = "FIELD_DATA_TYPE";
	public static final String FIELD_DISPLAY_IN_SECTION = "FIELD_DISPLAY_IN_SECTION";

	public static final String FIELD_INPUT_TYPE = "FIELD_INPUT_TYPE";
	public static final String FIELD_LDAP_ATTRIBUTE_MAPPING = "FIELD_LDAP_ATTRIBUTE_MAPPING";

	// pop-up menu
	public static final String FIELD_FIND_REPLACE_VALUE = "FIELD_FIND_REPLACE_VALUE";
	public static final String AJAX_EDIT_CHOICE = "AJAX_EDIT_CHOICE";
	public static final String AJAX_DELETE_CHOICE = "AJAX_DELETE_CHOICE";
	public static final String FIELD_ARRAY_INDEX = "FIELD_ARRAY_INDEX";
	public static final String FIELD_CHOICE = "FIELD_CHOICE";
}
