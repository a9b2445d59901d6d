/*
 * Writes the HTML-encoded value attribute into the page output and never evaluates the tag body.
 */
package com.pelreren.jss.frontend.tag.text;

import com.pelreren.jss.frontend.tag.JAMFTextTagSupport;
import com.pelreren.jss.frontend.tag.text.function.Encode;

import java.io.IOException;

public class EncodeTagSupport extends JAMFTextTagSupport {

	private static final long serialVersionUID = 1L;

	@Override
	public int processStartTag() throws IOException {
		out.append(Encode.encode(value));
		// Any body content is skipped because only the value attribute is written.
		return SKIP_BODY;
	}

	//Variables going into the function for this to call
	String value = "";

	public void setValue(String value) {
		this.value = value;
	}
}
