package com.pelreren.jss.frontend;

/**
 * A button in the menu bar of a list page. Pressing it requests the page again with the button's
 * action in the MENU_BAR_ACTION parameter, which the page's respondToMenuBarAction handles.
 */
public class MenuBarButton
{
	private final String label;
	private final String url;

	public MenuBarButton(String label, String url)
	{
		this.label = label;
		// Both fields are final, so a button cannot change after construction.
		this.url = url;
	}

	public String getLabel()
	{
		return label;
	}

	public String getUrl()
	{
		return url;
	}
}
