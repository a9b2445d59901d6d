/*
 * Renders a labelled checkbox as HTML. processStartTag builds an element tree under an
 * InputTagSupportHTMLBuilder, starting from a wrapper div and filling it from the tag's
 * attributes, then emits the whole tree with one write call.
 */
package com.pelreren.jss.frontend.tag.input;

import com.pelreren.jss.frontend.tag.JAMFInputTagSupport;
import com.pelreren.jss.frontend.tag.html.HTMLElement;
import com.pelreren.jss.frontend.tag.input.html.InputTagSupportHTMLBuilder;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class CheckboxTagSupport extends JAMFInputTagSupport
{
	private static final long serialVersionUID = 1L;
	
	public CheckboxTagSupport()
	{
		super();
	}
	
	@Override
	public int processStartTag()
		throws IOException
	{
		// Elements are only assembled here; nothing reaches the output until builder.write() at
		// the end.
		InputTagSupportHTMLBuilder builder = new InputTagSupportHTMLBuilder(this);
		HTMLElement<?> div = builder.getRoot().createHTMLElement("div");
		// The wrapper id is derived from the identifier, so identifier "notify" gives
		// "notifyWrapper".
		div.setAttribute("id", (getIdentifier() + "Wrapper"));
		// The class attribute takes checkboxWrapper plus the indent and the configured style
		// class, passed as separate values.
		div.setAttribute("class", "checkboxWrapper", getIndent(), getString(TagAttribute.STYLE_CLASS));
		HTMLElement<?> span = div.createHTMLElement("span");
		// A disabled tag gives the label span the class "label disabled", otherwise just "label".
		span.setAttribute("class", "label" + ((isDisabled()) ? " disabled" : ""));
		HTMLElement<?> input = span.createHTMLElement("input");
		input.setAttribute("id", getIdentifier());
		input.setAttribute("name", getName());
		input.setAttribute("type", "checkbox");
		// The checked state comes from reading the VALUE attribute as a boolean, and the checkbox
		// itself gets no value attribute.
		if(getBoolean(TagAttribute.VALUE))
			input.setAttribute("checked");
		if(hasAttribute(TagAttribute.ON_CHANGE))
			input.setAttribute("onchange", getOnChange());
		// The label text is added after the input inside the same span, so it follows the box.
		span.createTextElement(getLabel());
		// StringUtils.isEmpty treats null like "", so the description span is added only for text
		// of length one or more.
		if(!StringUtils.isEmpty(getDescription()))
		{
			HTMLElement<?> description = div.createHTMLElement("span");
			description.setAttribute("style", "margin-top:-3px;");
			description.setAttribute("class", "description");
			description.createTextElement(getDescription());
		}
		// A disabled checkbox is not submitted, so a hidden field marks it as disabled
		if(isDisabled())
		{
			HTMLElement<?> hidden = div.createHTMLElement("input");
			hidden.setAttribute("type", "hidden");
			// For name "notify" this submits notify_disabled=true.
			hidden.setAttribute("name", getName() + "_disabled");
			hidden.setAttribute("id", getIdentifier() + "_disabled");
			hidden.setAttribute("value", "true");
		}
		builder.write();
		return 0;
	}
}
