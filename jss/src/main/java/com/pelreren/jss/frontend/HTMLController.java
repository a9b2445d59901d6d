package com.pelreren.jss.frontend;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.system.activationcode.ActivationCode;
import com.pelreren.jss.objects.system.activationcode.ActivationCodeHelper;
import com.pelreren.jss.objects.system.limitedaccess.LimitedAccessSettings;
import com.pelreren.jss.objects.system.limitedaccess.LimitedAccessSettingsHelper;
import com.pelreren.jss.objects.system.sso.LocalLogout;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.server.initialization.InitializationFunctions;
import com.pelreren.jss.server.initialization.InitializeServerThread;
import com.pelreren.jss.utils.ControllerUtils;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Controller for every request for a *.html page of the web interface.
 * 
 * While the server starts, or when it could not start, every page gets the matching startup
 * page. Otherwise the user must be logged in (the login page is shown until then), must change
 * an expired password first, and must have a valid activation code; then the page is handed to
 * the HTMLResponse or Assistant registered for its name, and the include page, redirect or
 * error that it returns is sent.
 */
public class HTMLController extends HttpServlet
{
	private static final long serialVersionUID = 1L;
	private static final Logger jamfLog = Logger.getLogger(HTMLController.class);

	/**
	 * Page name to responder, filled by InitializeServerThread. Each request gets a new instance
	 * of the responder's class.
	 */
	public static Map<String, HTMLResponse<? extends CRUDObject>> htmlResponders = new HashMap<String, HTMLResponse<? extends CRUDObject>>();

	/**
	 * Page name to assistant class, filled by InitializeServerThread.
	 */
	public static Map<String, Class<? extends Assistant>> htmlAssistants = new HashMap<String, Class<? extends Assistant>>();

	/**
	 * Paths under WEB-INF cannot be requested directly, so these pages are only reached through
	 * this controller's include calls.
	 */
	public static final String WRAPPER_PAGE = "/WEB-INF/frontend/wrapper.jsp";
	public static final String ASSISTANT_WRAPPER_PAGE = "/WEB-INF/frontend/assistantWrapper.jsp";
	public static final String LOGIN_PAGE = "/WEB-INF/frontend/login.jsp";
	public static final String CHANGE_PASSWORD_PAGE = "/WEB-INF/frontend/changePassword.jsp";
	public static final String RESET_PASSWORD_PAGE = "/WEB-INF/frontend/resetPassword.jsp";
	public static final String ERROR_PAGE = "/WEB-INF/frontend/error.jsp";

	/**
	 * Include pages for the return codes that every responder shares.
	 */
	public static final String STANDARD_LIST_PAGE = "standardList.jsp";
	public static final String STANDARD_CATEGORIZED_LIST_PAGE = "standardCategorizedList.jsp";
	public static final String OBJECT_XML_PAGE = "objectXML.jsp";
	public static final String OBJECT_HISTORY_PAGE = "objectHistory.jsp";

	/** The request attribute that names the page the wrapper includes. */
	public static final String INCLUDE_PAGE_VARIABLE = "INCLUDE_PAGE_VARIABLE";
	/**
	 * Set before the login, reset-password or error page is included, to carry the message shown
	 * there.
	 */
	public static final String ERROR_ATTRIBUTE = "error";

	/**
	 * Compared with the last path segment only, so they match under any directory.
	 */
	public static final String PAGE_LOGOUT = "logout.html";
	public static final String PAGE_RESET_PASSWORD = "resetPassword.html";
	public static final String PAGE_ACTIVATION_CODE = "activationCode.html";
	public static final String PAGE_INDEX = "index.html";
	/**
	 * Served before the limited-access and login checks, so it needs no session.
	 */
	public static final String MONITOR_STARTUP = "monitorStartup.ajax";

	public static final String FIELD_USERNAME = "username";
	public static final String FIELD_PASSWORD = "password";
	public static final String FIELD_NEW_PASSWORD = "newPassword";
	public static final String FIELD_RESET_TOKEN = "token";

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		processRequest(request, response);
	}

	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		response.addHeader("Expires", "0");
		response.addHeader("Cache-Control", "no-store, no-cache, must-revalidate");
		response.addHeader("Pragma", "no-cache");
		// The pages are included, and an included page cannot set the content type itself
		response.setContentType("text/html;charset=UTF-8");
		// Must run before any parameter is read, including by ControllerUtils below, or parameters
		// are decoded in the container's default encoding.
		request.setCharacterEncoding("utf-8");

		String path = request.getRequestURI().substring(request.getContextPath().length());
		// The welcome path "/" stands for the welcome page
		String page = StringUtils.defaultIfEmpty(path.substring(path.lastIndexOf("/") + 1), PAGE_INDEX);
		jamfLog.debug("Full Request: " + path + ControllerUtils.getRequestParameters(request));

		// Startup states come first, ahead of logout, login and the limited-access check.
		if (processServerState(request, response, path))
		{
			return;
		}
		if (page.equals(MONITOR_STARTUP))
		{
			InitializationFunctions.ajaxProgress(request, response);
			return;
		}

		// Checked before logout, reset and login, so in limited access mode not even the login
		// page is served.
		if (!isWebInterfaceAvailable())
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "The web interface is turned off on this web application (limited access).");
			return;
		}

		// Logout and reset password work without a logged-in account, so they come before the
		// session check.
		if (page.equals(PAGE_LOGOUT))
		{
			new LocalLogout(request, response).execute();
			return;
		}
		if (page.equals(PAGE_RESET_PASSWORD))
		{
			processResetPassword(request, response);
			return;
		}

		// No account under the JSSLogin key means not logged in; every page below this needs one.
		Account user = (Account) request.getSession().getAttribute(AccountHelper.UserLoginType.JSSLogin.toString());
		if (user == null)
		{
			processLogin(request, response);
			return;
		}

		// Checked once per session: the flag is set as soon as no password change is due, so later
		// requests skip this block. Directory accounts never get the change-password page.
		if (!user.isLoginChecksCompleted())
		{
			if (!user.isDirectoryUser() && (user.isChangePasswordAtNextLogin() || user.isPasswordExpired()))
			{
				processChangePassword(request, response, user);
				return;
			}
			user.setLoginChecksCompleted(true);
		}

		// The licence check: with no valid activation code only the activation code page is served
		if (ActivationCodeHelper.isTrialExpired() && !page.equals(PAGE_ACTIVATION_CODE))
		{
			// Only accounts allowed to update the activation code are sent to its page; others get
			// 403 on every other page until a code is entered.
			if (user.isPrivileged(new ActivationCode().getPrivilegeUpdate()))
			{
				response.sendRedirect(PAGE_ACTIVATION_CODE);
			}
			else
			{
				sendError(request, response, HttpServletResponse.SC_FORBIDDEN, "The activation code is missing or has expired. A JSS administrator must enter a valid activation code.");
			}
			return;
		}

		dispatch(request, response, page, user);
	}

	/**
	 * Answers the request with the startup page that matches the server's state, in the order
	 * the startup progress reports them: errors of the start, a failed start, a start in
	 * progress, and a server without accounts yet (setup assistant).
	 * 
	 * @return true when the request was answered
	 */
	private boolean processServerState(HttpServletRequest request, HttpServletResponse response, String path) throws ServletException
	{
		// The first flag found wins, so an error flag hides the in-progress flag. Only the
		// presence of each attribute is tested, never its value.
		ServletContext context = getServletContext();
		if (context.getAttribute(InitializeServerThread.DATABASE_ERROR) != null)
		{
			InitializeServerThread.processDatabaseConnectionErrorResponse(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.MEMCACHED_ERROR) != null)
		{
			InitializeServerThread.processMemcachedErrorResponse(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.EHCACHE_ERROR) != null)
		{
			InitializeServerThread.processEhcacheErrorResponse(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.CACHE_CONFIGURATION_ERROR) != null)
		{
			InitializeServerThread.processCacheConfigurationErrorResponse(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.CHILD_NODE_STARTUP_ERROR) != null)
		{
			InitializeServerThread.processChildNodeStartupErrorResponse(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZATION_FAILED) != null)
		{
			InitializeServerThread.processInitializationFailure(request, response);
		}
		else if (context.getAttribute(InitializeServerThread.FLAG_INITIALIZING_IN_PROGRESS) != null)
		{
			InitializeServerThread.processRequestDuringStartup(request, response, path);
		}
		else if (context.getAttribute(InitializeServerThread.FLAG_SETUP_ASSISTANT_NECESSARY) != null && !path.endsWith(MONITOR_STARTUP))
		{
			InitializeServerThread.processSetupAssistant(request, response, path);
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * A web application whose limited access mode is anything but FULL serves devices only.
	 */
	private boolean isWebInterfaceAvailable()
	{
		// No settings at all counts as full access.
		LimitedAccessSettings settings = LimitedAccessSettingsHelper.getCurrentLimitedAccessSettings();
		return settings == null || settings.getLimitedAccessMode() == LimitedAccessMode.FULL;
	}

	/**
	 * Logs the user in with the posted credentials and sends the browser back to the page it
	 * asked for; without credentials, or when they are wrong, the login page is shown.
	 */
	private void processLogin(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// Both fields must be present; a plain visit shows the login form without an error.
		if (request.getParameter(FIELD_USERNAME) != null && request.getParameter(FIELD_PASSWORD) != null)
		{
			Account user = null;
			try
			{
				user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.JSSLogin, true);
			}
			catch (InvalidLoginParameters e)
			{
				jamfLog.debug("Invalid login parameters", e);
			}
			if (user != null)
			{
				// The redirect turns the POST into a GET of the requested URI, which now finds the
				// account in the session.
				response.sendRedirect(request.getRequestURI());
				return;
			}
			request.setAttribute(ERROR_ATTRIBUTE, "The username or password you entered is incorrect, or the account is locked.");
			// Only the username is handed back to the login page, never the password.
			request.setAttribute(FIELD_USERNAME, request.getParameter(FIELD_USERNAME));
		}
		request.getRequestDispatcher(LOGIN_PAGE).include(request, response);
	}

	/**
	 * The account must set a new password before anything else is served. A posted new password
	 * is checked against the verify field and the password policy, stored, and the user goes on
	 * to the home page.
	 */
	private void processChangePassword(HttpServletRequest request, HttpServletResponse response, Account user) throws ServletException, IOException
	{
		String newPassword = request.getParameter(FIELD_NEW_PASSWORD);
		if (newPassword != null)
		{
			// The posted token must equal the account's session token; a missing parameter fails
			// too, since equals(null) is false.
			if (!user.getSessionToken().equals(request.getParameter(HTMLResponse.CSRF_PREVENTION_TOKEN)))
			{
				jamfLog.warn("CSRF risk found. Denying request.");
				sendError(request, response, HttpServletResponse.SC_BAD_REQUEST, "Bad Request");
				return;
			}
			// On a mismatch the form is shown again and the password policy is not checked.
			if (!newPassword.equals(request.getParameter(FIELD_NEW_PASSWORD + "Verify")))
			{
				request.setAttribute(FIELD_NEW_PASSWORD + "Error", "Did not match");
			}
			else if (new PasswordValidator<Account>(request, user, HTMLResponse.ACTION_SAVE).validatePassword(newPassword, FIELD_NEW_PASSWORD, null, null)
					&& AccountHelper.updatePassword(user, newPassword))
			{
				// Set only after the new password is stored; a failed check or update leaves the
				// form due on the next request.
				user.setLoginChecksCompleted(true);
				response.sendRedirect(PAGE_INDEX);
				return;
			}
		}
		request.getRequestDispatcher(CHANGE_PASSWORD_PAGE).include(request, response);
	}

	/**
	 * A forgotten password: a posted username is sent a reset link by email; the link's token
	 * opens the form for a new password, valid for fifteen minutes. The page never tells whether
	 * an account exists.
	 */
	private void processResetPassword(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// No token means the request-a-link form; a token means the new-password form.
		String token = request.getParameter(FIELD_RESET_TOKEN);
		if (token == null)
		{
			String username = request.getParameter(FIELD_USERNAME);
			if (username != null)
			{
				AccountHelper.sendResetPasswordNotification(username);
				request.setAttribute("resetRequested", true);
			}
		}
		else
		{
			// Any token that gives no account gets the same message.
			Account account = AccountHelper.lookupUserByResetToken(token);
			if (account == null)
			{
				request.setAttribute(ERROR_ATTRIBUTE, "The password reset link is invalid or has expired.");
			}
			else
			{
				// Handed back so the new-password form posts it again with the password.
				request.setAttribute(FIELD_RESET_TOKEN, token);
				String newPassword = request.getParameter(FIELD_NEW_PASSWORD);
				if (newPassword != null)
				{
					if (!newPassword.equals(request.getParameter(FIELD_NEW_PASSWORD + "Verify")))
					{
						request.setAttribute(FIELD_NEW_PASSWORD + "Error", "Did not match");
					}
					else if (new PasswordValidator<Account>(request, account, HTMLResponse.ACTION_SAVE).validatePassword(newPassword, FIELD_NEW_PASSWORD, null, null)
							&& AccountHelper.updatePassword(account, newPassword))
					{
						response.sendRedirect(PAGE_INDEX);
						return;
					}
				}
			}
		}
		request.getRequestDispatcher(RESET_PASSWORD_PAGE).include(request, response);
	}

	/**
	 * Hands the page to its responder or assistant; a page with neither is not found.
	 */
	void dispatch(HttpServletRequest request, HttpServletResponse response, String page, Account user) throws ServletException, IOException
	{
		try
		{
			if (htmlResponders.containsKey(page))
			{
				// A new instance is made from the registered one's class, so no state carries over
				// between requests. The class needs an accessible no-argument constructor, or the
				// catch below answers 500.
				HTMLResponse<? extends CRUDObject> responder = htmlResponders.get(page).getClass().newInstance();
				// A disabled responder answers 404, the same as an unknown page.
				if (!responder.isEnabled())
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				responder.init(request);
				int result = responder.process(request, response, user);
				respond(request, response, responder, result);
			}
			else if (htmlAssistants.containsKey(page))
			{
				// Assistants are registered by class and are also built fresh per request.
				Assistant<?> assistant = htmlAssistants.get(page).newInstance();
				assistant.init(request);
				int result = assistant.process(request, response, user);
				respond(request, response, assistant, result);
			}
			else
			{
				jamfLog.debug("No responder found for " + page);
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			jamfLog.error("Unable to create the responder for " + page, e);
			sendError(request, response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Internal Server Error");
		}
	}

	/**
	 * The include page for each return code of a responder.
	 */
	static String getIncludePage(HTMLResponse<? extends CRUDObject> responder, int result)
	{
		// Returns null for a code that names no include page; respond sends that code as an error.
		switch (result)
		{
			case HTMLResponse.INCLUDE_PAGE_LIST_OBJECTS:
				return responder.getIncludePageListObjects();
			case HTMLResponse.INCLUDE_PAGE_STANDARD_LIST_OBJECTS:
				return STANDARD_LIST_PAGE;
			case HTMLResponse.INCLUDE_PAGE_CRUD_FOR_OBJECT:
				return responder.getIncludePageCRUDForObject();
			case HTMLResponse.INCLUDE_PAGE_OBJECT_LANDING_PAGE:
				return responder.getIncludePageObjectLandingPage();
			case HTMLResponse.INCLUDE_PAGE_OBJECT_DASHBOARD_LIST:
				return responder.getIncludePageObjectDashboardList();
			case HTMLResponse.INCLUDE_PAGE_OBJECT_LOGS:
				return responder.getIncludePageObjectLogs();
			case HTMLResponse.INCLUDE_PAGE_OBJECT_XML:
				return OBJECT_XML_PAGE;
			case HTMLResponse.INCLUDE_PAGE_OBJECT_CONTENTS:
				return responder.getIncludePageObjectContents();
			case HTMLResponse.INCLUDE_PAGE_STANDARD_CATEGORIZED_LIST_OBJECTS:
				return STANDARD_CATEGORIZED_LIST_PAGE;
			case HTMLResponse.INCLUDE_PAGE_CRUD_OBJECT_DISABLED:
				return responder.getIncludePageCRUDObjectDisabled();
			case HTMLResponse.INCLUDE_PAGE_CRUD_OBJECT_HISTORY:
				return OBJECT_HISTORY_PAGE;
			default:
				return null;
		}
	}

	private void respond(HttpServletRequest request, HttpServletResponse response, HTMLResponse<? extends CRUDObject> responder, int result) throws ServletException, IOException
	{
		// A responder may have sent its own redirect and still return REDIRECT_TO_PARENT_URI
		if (result == HTMLResponse.REDIRECT_ALREADY_SENT || result == HTMLResponse.REDIRECT_TO_PARENT_URI && response.isCommitted())
		{
			return;
		}
		if (result == HTMLResponse.REDIRECT_TO_PARENT_URI)
		{
			// Without a parent URI the browser goes to the home page.
			response.sendRedirect(responder.getRedirectParentURI() != null ? responder.getRedirectParentURI() : PAGE_INDEX);
			return;
		}
		String includePage = getIncludePage(responder, result);
		if (includePage == null)
		{
			sendResultError(request, response, result);
			return;
		}
		// An empty name would include the requested page itself again: the page is missing
		if (includePage.isEmpty())
		{
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// The wrapper includes the page named by INCLUDE_PAGE_VARIABLE; the responder and title
		// travel as request attributes.
		request.setAttribute(HTMLResponse.RESPONDER, responder);
		request.setAttribute(INCLUDE_PAGE_VARIABLE, includePage);
		request.setAttribute("pageTitle", responder.getPageTitle());
		request.getRequestDispatcher(WRAPPER_PAGE).include(request, response);
	}

	private void respond(HttpServletRequest request, HttpServletResponse response, Assistant<?> assistant, int result) throws ServletException, IOException
	{
		// Any code but these three is treated as an error code.
		switch (result)
		{
			case Assistant.REQUEST_PROCESSED_SUCCESSFULLY:
				// A step without a page would include the requested page itself again: the page is missing
				if (StringUtils.isEmpty(assistant.getIncludePage()))
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					break;
				}
				request.setAttribute("assistant", assistant);
				request.setAttribute(INCLUDE_PAGE_VARIABLE, assistant.getIncludePage());
				request.setAttribute("pageTitle", assistant.getPageTitle());
				request.getRequestDispatcher(ASSISTANT_WRAPPER_PAGE).include(request, response);
				break;
			case Assistant.REDIRECT_TO_PARENT_URI:
				response.sendRedirect(assistant.getRedirectParentURI() != null ? assistant.getRedirectParentURI() : PAGE_INDEX);
				break;
			case Assistant.REDIRECT_ALREADY_SENT:
				break;
			default:
				sendResultError(request, response, result);
		}
	}

	/**
	 * The HTTP status and message for an error code of a responder or assistant. Access denied
	 * (401) is sent as 403, since the user is logged in; an unknown code is a server error.
	 */
	static int getErrorStatus(int result)
	{
		switch (result)
		{
			case HTMLResponse.BAD_REQUEST:
				return HttpServletResponse.SC_BAD_REQUEST;
			case HTMLResponse.ACCESS_DENIED_OUT_OF_SCOPE:
			case HTMLResponse.ACCESS_DENIED_PRODUCT:
			case HTMLResponse.ACCESS_DENIED_DISABLED:
				return HttpServletResponse.SC_FORBIDDEN;
			case HTMLResponse.OBJECT_NOT_FOUND:
				return HttpServletResponse.SC_NOT_FOUND;
			case HTMLResponse.NOT_IMPLEMENTED:
				return HttpServletResponse.SC_NOT_IMPLEMENTED;
			default:
				return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
		}
	}

	/**
	 * ERROR_SAVING_OBJECT has a message here but no case in getErrorStatus, so it goes out with
	 * status 500 and is logged.
	 */
	static String getErrorMessage(int result)
	{
		switch (result)
		{
			case HTMLResponse.BAD_REQUEST:
				return "Bad Request";
			case HTMLResponse.ACCESS_DENIED_OUT_OF_SCOPE:
				return "Access Denied";
			case HTMLResponse.ACCESS_DENIED_PRODUCT:
				return "Access Denied (Product)";
			case HTMLResponse.ACCESS_DENIED_DISABLED:
				return "Forbidden";
			case HTMLResponse.OBJECT_NOT_FOUND:
				return "Object Not Found";
			case HTMLResponse.NOT_IMPLEMENTED:
				return "Not Implemented";
			case HTMLResponse.ERROR_SAVING_OBJECT:
				return "The object could not be saved";
			default:
				return "Internal Server Error";
		}
	}

	private void sendResultError(HttpServletRequest request, HttpServletResponse response, int result) throws ServletException, IOException
	{
		// Only codes that map to 500 are logged, with the URI and the raw code.
		if (getErrorStatus(result) == HttpServletResponse.SC_INTERNAL_SERVER_ERROR)
		{
			jamfLog.error("Responder for " + request.getRequestURI() + " returned " + result);
		}
		sendError(request, response, getErrorStatus(result), getErrorMessage(result));
	}

	private void sendError(HttpServletRequest request, HttpServletResponse response, int status, String message) throws ServletException, IOException
	{
		// The status is set before the include, since an included page cannot change the status.
		response.setStatus(status);
		request.setAttribute(ERROR_ATTRIBUTE, message);
		request.getRequestDispatcher(ERROR_PAGE).include(request, response);
	}

	/**
	 * Replaces the session with a new one that holds the same attributes, so a session ID known
	 * before the login is worthless after it.
	 * 
	 * @return the new session
	 */
	public static HttpSession preventSessionFixation(HttpServletRequest request)
	{
		// getSession creates a session if none exists, so there is always one to copy.
		HttpSession session = request.getSession();
		Map<String, Object> attributes = new HashMap<String, Object>();
		Enumeration<?> names = session.getAttributeNames();
		while (names.hasMoreElements())
		{
			String name = (String) names.nextElement();
			attributes.put(name, session.getAttribute(name));
		}
		// Read before invalidate, since reading an invalidated session throws
		// IllegalStateException.
		int maxInactiveInterval = session.getMaxInactiveInterval();
		session.invalidate();

		// The new session has a new ID; the copied attributes, a logged-in account included, move
		// across.
		HttpSession newSession = request.getSession(true);
		// Keeps the old session's timeout rather than the container default.
		newSession.setMaxInactiveInterval(maxInactiveInterval);
		for (Map.Entry<String, Object> attribute : attributes.entrySet())
		{
			newSession.setAttribute(attribute.getKey(), attribute.getValue());
		}
		return newSession;
	}
}
