package com.pelreren.jss.frontend;

/**
 * An error message for an input field, shown next to the field by the page.
 */
public class UIInputError
{
	private final String text;

	public UIInputError(String text)
	{
		// The text is stored once and shown as given.
		this.text = text;
	}

	public String getText()
	{
		return text;
	}
}
