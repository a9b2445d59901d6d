package com.pelreren.jss.frontend.tag.input.html;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport;
import com.pelreren.jss.frontend.tag.html.HTMLElement;
import com.pelreren.jss.frontend.tag.html.HTMLElementType;
import com.pelreren.jss.frontend.tag.html.TagSupportHTMLBuilder;

public class InputTagSupportHTMLBuilder extends TagSupportHTMLBuilder<JAMFInputTagSupport, InputHTMLElement> {

	/**
	 * Create a new HTMLBuilder for a specified tag support.
	 *
	 *
	 * @param tagSupport The tag support to build the HTML for
	 */
	public InputTagSupportHTMLBuilder(JAMFInputTagSupport tagSupport) {
		// The root is an empty element with no name, attributes or children. It acts as the
		// container that the builder's added elements hang under.
		super(tagSupport, new InputHTMLElement(tagSupport, "", HTMLElementType.EMPTY, (Object[][]) null, (HTMLElement[]) null));
	}
}
