/*
 * Ends a local session and renders a logout page by including a JSP in the response. A request
 * whose URI contains the self service logout path only loses the username and selfServiceUser
 * session attributes and gets the self service page. Every other request invalidates the whole
 * session and gets the main logout page.
 */
package com.pelreren.jss.objects.system.sso;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class LocalLogout implements SsoAction
{
    private final HttpServletRequest request;
    private final HttpServletResponse response;
    private static final String JSS_LOGOUT_ENDPOINT = "/WEB-INF/frontend/logout.jsp";
    private static final String SELF_SERVICE_LOGOUT_ENDPOINT = "/WEB-INF/frontend/osxselfservice/logout.jsp";

    public LocalLogout(HttpServletRequest request, HttpServletResponse response)
    {
        this.request = request;
        this.response = response;
    }

    @Override
    public void execute() throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        // Self service logout keeps the session, so its other attributes survive; the early return
        // skips the invalidate below.
        if (request.getRequestURI().contains("/selfservice2/logout.html"))
        {
            session.removeAttribute("username");
            session.removeAttribute("selfServiceUser");
            dispatchSelfServiceLogout(request, response);
            return;
        }
        // The session must not be used after invalidate; the JSP include that follows relies only
        // on the request and response.
        session.invalidate();
        dispatchJssLogout(request, response);
    }

    private void dispatchJssLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.getRequestDispatcher(JSS_LOGOUT_ENDPOINT).include(request, response);
    }

    private void dispatchSelfServiceLogout(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        request.getRequestDispatcher(SELF_SERVICE_LOGOUT_ENDPOINT).include(request, response);
    }
}
