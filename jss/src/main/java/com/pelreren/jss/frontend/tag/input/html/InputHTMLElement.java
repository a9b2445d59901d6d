/*
 * Renders HTML elements for input tags. When the owning tag support reports that it is disabled,
 * input and select elements get a disabled attribute.
 */
package com.pelreren.jss.frontend.tag.input.html;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport;
import com.pelreren.jss.frontend.tag.html.HTMLElement;
import com.pelreren.jss.frontend.tag.html.HTMLElementType;
import com.pelreren.jss.utils.ArrayUtils;

public class InputHTMLElement extends HTMLElement<JAMFInputTagSupport> {

	/**
	 * Only element names listed here get the disabled attribute. Any other name renders unchanged
	 * even when the tag is disabled.
	 */
	private String[] disableables = {"input", "select"};

	public InputHTMLElement(JAMFInputTagSupport tagSupport, String name, HTMLElementType type, Object[][] attributes, HTMLElement<?>... elements) {
		super(tagSupport, name, type, attributes, elements);
	}

	@Override
	protected HTMLElement<JAMFInputTagSupport> createElement(String name, HTMLElementType type, Object[][] attributes, HTMLElement<?>... elements) {
		// Elements built through this factory share the same tag support, so they also get the
		// disabled handling in toHTML.
		return new InputHTMLElement(getTagSupport(), name, type, attributes, elements);
	}

	@Override
	public String toHTML() {
		// The attribute is set before delegating, so the superclass output includes it.
		if (getTagSupport().isDisabled() && ArrayUtils.contains(disableables, getName())) {
			setAttribute("disabled");
		}

		return super.toHTML();
	}

}
