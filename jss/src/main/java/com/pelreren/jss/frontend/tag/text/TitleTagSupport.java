/*
 * Writes the title of one input field. The field is looked up by identifier on the object stored
 * in the request attribute named object.
 */
package com.pelreren.jss.frontend.tag.text;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.tag.JAMFTextTagSupport;
import com.pelreren.jss.objects.CRUDObject;

import java.io.IOException;

public class TitleTagSupport extends JAMFTextTagSupport {
	private static final long serialVersionUID = 1L;

	@Override
	public int processStartTag() throws IOException {
		// A non-null attribute that is not a CRUDObject makes this cast throw ClassCastException.
		CRUDObject object = (CRUDObject) request.getAttribute("object");
		InputField.Field field = new InputField().getField(object, identifier, request);
		out.append(field.getTitle());

		return SKIP_BODY;
	}

	//Variables going into the function for this to call
	String identifier = "";

	public void setIdentifier(String identifier) {
		this.identifier = identifier;

	}
}
