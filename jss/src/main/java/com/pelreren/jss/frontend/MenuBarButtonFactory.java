package com.pelreren.jss.frontend;

import com.pelreren.jss.utils.HTMLEncoding;

import javax.servlet.http.HttpServletRequest;

/**
 * Builds the menu bar buttons of list pages.
 */
public class MenuBarButtonFactory
{
	/**
	 * One shared instance is enough because the factory holds no state.
	 */
	private static final MenuBarButtonFactory instance = new MenuBarButtonFactory();

	/**
	 * The actions a menu bar button can ask for; the request action is the MENU_BAR_ACTION value.
	 */
	public enum MenuBarAction
	{
		IMPORT("import", "Import");

		private final String requestAction;
		private final String label;

		MenuBarAction(String requestAction, String label)
		{
			this.requestAction = requestAction;
			this.label = label;
		}

		public String getRequestAction()
		{
			return requestAction;
		}

		public String getLabel()
		{
			return label;
		}
	}

	public static MenuBarButtonFactory getInstance()
	{
		return instance;
	}

	/**
	 * A button that requests the current page with the given action.
	 */
	public MenuBarButton create(HttpServletRequest request, MenuBarAction action)
	{
		// getRequestURI leaves out the query string, so earlier parameters of the page are
		// dropped. Only the URL-encoded action is sent.
		String url = request.getRequestURI() + "?" + HTMLResponse.MENU_BAR_ACTION + "=" + HTMLEncoding.encodeURL(action.getRequestAction());
		return new MenuBarButton(action.getLabel(), url);
	}
}
