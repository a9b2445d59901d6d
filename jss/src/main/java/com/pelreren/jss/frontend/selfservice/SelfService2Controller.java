/*
 * Serves the Self Service 2 web pages and hands resource, PUT and DELETE traffic to a shared
 * SelfService2Servlet. GET and POST requests whose URI contains "ssresource" go to that servlet;
 * all other GET and POST requests go through processRequest. processRequest stores the client's
 * version in the session, adds a trailing slash to a bare "selfservice2" URI, and runs
 * VerifyRequester2. The number that call returns picks the JSP to include: no access, login,
 * index, or notifications.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.objects.appleconnect.AppleConnectHelper;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.utils.CollectionUtils;
import com.pelreren.jss.utils.ControllerUtils;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Renders the Self Service 2 pages. Requests for "ssresource" URIs, as well as
 * PUT and DELETE requests, are handed to a SelfService2Servlet.
 */
public class SelfService2Controller extends HttpServlet {


	private static final Logger jamfLog = Logger.getLogger(SelfService2Controller.class);

	private static final long serialVersionUID = 8722423685658127267L;

	/**
	 * Request parameters copied into the session when authentication is required.
	 */
	protected static final String[] selfServiceParams = {"en0", "en1", "uuid", "day", "clientHour",
			"clientMinute", "networkRequirements", "ssVersion"};

	/**
	 * Lazily created servlet that handles resource, PUT and DELETE requests
	 */
	private static SelfService2Servlet servlet = null;

	/**
	 * GET requests take one of two routes: resource requests go to the shared servlet and page
	 * requests go to processRequest.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (isServletRequest(request)) {
			servlet().doGet(request, response);
		} else {
			processRequest(request, response);
		}
	}


	/**
	 * POST requests use the same split as doGet, so a POST to a page URI renders a page.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		if (isServletRequest(request)) {
			servlet().doPost(request, response);
		} else {
			processRequest(request, response);
		}
	}

	/**
	 * PUT is forwarded without the "ssresource" check, so every PUT goes to the shared servlet
	 * whatever its URI.
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		servlet().doPut(request, response);
	}

	/**
	 * DELETE is forwarded unconditionally too, like doPut.
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		servlet().doDelete(request, response);
	}

	/**
	 * Entry point for page requests. Verifies the requester and includes the
	 * no access, login, index or notifications page depending on the result.
	 */
	public void processRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		HttpSession session = request.getSession();

		// The session keeps ssVersion only when the parameter is non-blank, so a later request
		// without it keeps the earlier value. This runs before the redirect below, so the value
		// survives that round trip.
		if (StringUtils.isNotBlank(request.getParameter("ssVersion"))) {
			session.setAttribute("ssVersion", request.getParameter("ssVersion"));
		}

		/**
		 * A URI ending in "selfservice2" is redirected to the same URI with a
		 * trailing slash.
		 */
		String uri = request.getRequestURI();
		// The match ignores case but the redirect keeps the original URI, so "/SelfService2" goes
		// to "/SelfService2/". The return stops the request here, so verification runs on the
		// redirected request.
		if (uri.toLowerCase().endsWith("selfservice2")) {
			jamfLog.debug("Forwarding to: " + request.getRequestURI() + "/");
			response.sendRedirect(request.getRequestURI() + "/");
			return;
		}

		if (request.getParameter("logout") != null) {
			deleteAppleConnectCookie(request, response);
		}

		// Reset to an empty string before verification, so a value from an earlier request in the
		// same session does not stay in place for the pages included below.
		session.setAttribute("lastError", "");

		int requesterResponse = new VerifyRequester2().verifyRequester(request, response);

		/**
		 * Pass the notification action parameters on to the included pages.
		 */
		if (request.getParameter("notificationActionId") != null && request.getParameter("notificationActionType") != null) {
			request.setAttribute("notificationActionId", request.getParameter("notificationActionId"));
			request.setAttribute("notificationActionType", request.getParameter("notificationActionType"));
		}

		request.setAttribute("notificationsEnabled", SelfServiceHelper.getSelfService().isNotificationsEnabled());

		// Each result code includes one page. A code other than 0 to 3 includes nothing and leaves
		// the response empty.
		if (requesterResponse == 2) {

			jamfLog.debug("Forwarding to NoAccessPage");
			request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/noAccess.jsp").include(request, response);
		} else if (requesterResponse == 0) {
			// Only parameters that are present are written to the session, so values stored by
			// earlier requests are not cleared by a request that omits them.
			String paramValue = null;
			for (String paramName : selfServiceParams) {
				paramValue = request.getParameter(paramName);
				if (paramValue != null) {
					session.setAttribute(paramName, request.getParameter(paramName));
				}
			}
			if (AppleConnectHelper.isEnabled()) {
				final AccountHelper.UserLoginType userLoginType;
				// COMPUTER maps to the OSXSelfService login type. Every other device type,
				// including an unrecognised one, falls through to IOSSelfService.
				switch (ControllerUtils.lookupDeviceType(request)) {
					case COMPUTER:
						userLoginType = AccountHelper.UserLoginType.OSXSelfService;
						break;
					default:
						userLoginType = AccountHelper.UserLoginType.IOSSelfService;
						break;
				}
				// When login returns false, execution reaches the end of the method without
				// including a page.
				if (AppleConnectHelper.login(request, response, userLoginType)) {
					return;
				}
			} else {

				jamfLog.debug("Forwarding to LoginPage");
				request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/login.jsp").include(request, response);
			}

		} else if (requesterResponse == 1) {
			request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/index.jsp").include(request, response);
		} else if (requesterResponse == 3) {

			// With notifications pending for this requester the notification list is shown;
			// otherwise a page for the empty case is shown.
			if (checkInScopeNotificationsExist(request)) {
				request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/notifications.jsp").include(request, response);
			} else {
				request.getRequestDispatcher("/WEB-INF/frontend/osxselfservice/noNotifications.jsp").include(request, response);
			}
		}
	}

	/**
	 * Looks up the entities in scope for the request, encodes them, and asks for their
	 * notification instances that are not deleted for the request's target. It returns true when
	 * that collection is non-empty.
	 */
	private boolean checkInScopeNotificationsExist(HttpServletRequest request) {
		SelfServiceRequest ssr = new SelfServiceRequest(request);

		List<? extends SelfServiceObject> ssos = LookupAvailableEntities.encodeEntities(LookupAvailableEntities.lookupInScopeEntities(ssr));

		return !CollectionUtils.isEmpty(SelfServiceNotificationHelper.getNotDeletedNotificationInstances(ssos, ssr.getTarget()));

	}


	/**
	 * Creates the servlet on first use and calls its no-argument init. The field is static, so
	 * every instance of this controller then shares one instance.
	 */
	private static SelfService2Servlet servlet() throws ServletException {

		if (servlet == null) {
			servlet = new SelfService2Servlet();
			servlet.init();
		}
		return servlet;
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		// GenericServlet.init(config) stores the config so getServletConfig works, then calls the
		// no-argument init.
		super.init(config);

	}

	/**
	 * The match is a case-insensitive substring test, so "/SSResource/icon" and "/a/ssresourcex"
	 * both count.
	 */
	private boolean isServletRequest(HttpServletRequest request) {
		return request.getRequestURI().toLowerCase().contains("ssresource");
	}

	private void deleteAppleConnectCookie(HttpServletRequest request, HttpServletResponse response) {
	}
}
